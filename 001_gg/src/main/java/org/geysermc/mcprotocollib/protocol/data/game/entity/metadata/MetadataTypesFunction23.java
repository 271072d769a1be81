/*
 * Turns an int key into an object through MetadataTypes._lambda$static$23, and get(int) is the
 * only member with logic of its own. All remaining Int2ObjectFunction members pass this, plus
 * their arguments, to the like-named static $default$ method of Int2ObjectFunction$_CC. As a
 * result, any helper path that looks a key up on the instance by int reaches that same lambda.
 * There are no fields and no declared constructor, so the class keeps no state, every instance is
 * interchangeable, and calls may come in any order.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

import it.unimi.dsi.fastutil.bytes.Byte2IntFunction;
import it.unimi.dsi.fastutil.bytes.Byte2ObjectFunction;
import it.unimi.dsi.fastutil.chars.Char2IntFunction;
import it.unimi.dsi.fastutil.chars.Char2ObjectFunction;
import it.unimi.dsi.fastutil.doubles.Double2IntFunction;
import it.unimi.dsi.fastutil.doubles.Double2ObjectFunction;
import it.unimi.dsi.fastutil.floats.Float2IntFunction;
import it.unimi.dsi.fastutil.floats.Float2ObjectFunction;
import it.unimi.dsi.fastutil.ints.Int2ByteFunction;
import it.unimi.dsi.fastutil.ints.Int2CharFunction;
import it.unimi.dsi.fastutil.ints.Int2DoubleFunction;
import it.unimi.dsi.fastutil.ints.Int2FloatFunction;
import it.unimi.dsi.fastutil.ints.Int2IntFunction;
import it.unimi.dsi.fastutil.ints.Int2LongFunction;
import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;
import it.unimi.dsi.fastutil.ints.Int2ObjectFunction$_CC;
import it.unimi.dsi.fastutil.ints.Int2ReferenceFunction;
import it.unimi.dsi.fastutil.ints.Int2ShortFunction;
import it.unimi.dsi.fastutil.longs.Long2IntFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.objects.Object2ByteFunction;
import it.unimi.dsi.fastutil.objects.Object2CharFunction;
import it.unimi.dsi.fastutil.objects.Object2DoubleFunction;
import it.unimi.dsi.fastutil.objects.Object2FloatFunction;
import it.unimi.dsi.fastutil.objects.Object2IntFunction;
import it.unimi.dsi.fastutil.objects.Object2LongFunction;
import it.unimi.dsi.fastutil.objects.Object2ObjectFunction;
import it.unimi.dsi.fastutil.objects.Object2ReferenceFunction;
import it.unimi.dsi.fastutil.objects.Object2ShortFunction;
import it.unimi.dsi.fastutil.objects.Reference2IntFunction;
import it.unimi.dsi.fastutil.objects.Reference2ObjectFunction;
import it.unimi.dsi.fastutil.shorts.Short2IntFunction;
import it.unimi.dsi.fastutil.shorts.Short2ObjectFunction;

import java.util.function.Function;

// Int lookup backed by a MetadataTypes static lambda; all other members forward to the desugared interface defaults.
public final class MetadataTypesFunction23 implements Int2ObjectFunction {
    /**
     * Since the helper gets this, the Int2ByteFunction it returns looks each key up here first and
     * then applies the given Object2ByteFunction to the result; the andThen members below repeat
     * this for their own result types.
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
    }

    /**
     * fastutil's default maps apply(9) to get(9) on this instance, so it ends in the same lambda
     * call.
     */
    @Override
    public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    /**
     * The function returned applies the given Function first, then looks the key it yields up on
     * this instance.
     */
    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * The given Byte2IntFunction maps a byte to an int key that is then looked up here; the Char,
     * Double, Float, Int, Long, Object, Reference and Short variants below work the same way for
     * their key types.
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, function);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, function);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, function);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, function);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, function);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, function);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, function);
    }

    /**
     * There is no field tracking keys, so this result comes from the helper acting on this
     * instance and cannot reflect an earlier put.
     */
    @Override
    public boolean containsKey(int i) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, i);
    }

    /**
     * Boxed-key overload reached through the Map-style interface; the helper receives this and the
     * key unchanged.
     */
    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * This class stores no default return value, so the answer comes from the helper alone.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * No field exists to keep value, so this class itself does not retain it.
     */
    @Override
    public void defaultReturnValue(Object value) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
    }

    /**
     * The key goes untouched to MetadataTypes._lambda$static$23 and that result is returned
     * directly; get(0) returns exactly what _lambda$static$23(0) returns. It is final on top of
     * the class being final.
     */
    @Override
    public final Object get(int i) {
        return MetadataTypes._lambda$static$23(i);
    }

    /**
     * Boxed lookup; an Integer key that the helper unboxes and looks up on this lands in get(int)
     * above.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * The helper chooses between defaultValue and the looked-up object by querying this instance,
     * so get(int) and containsKey(int) drive the outcome.
     */
    @Override
    public Object getOrDefault(int i, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, i, defaultValue);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * put has no field to write into, so the value passed is not held by this object.
     */
    @Override
    public Object put(int i, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, i, value);
    }

    /**
     * Java chooses this overload for a key whose static type is Integer; an int argument picks
     * put(int, Object) and an Object-typed key picks put(Object, Object).
     */
    @Override
    public Object put(Integer key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * Most general overload, taken when the key is typed as Object; it forwards straight to the
     * helper.
     */
    @Override
    public Object put(Object key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * No entries live in this class, so remove cannot clear any state here; its result is whatever
     * the helper returns.
     */
    @Override
    public Object remove(int i) {
        return Int2ObjectFunction$_CC.$default$remove(this, i);
    }

    /**
     * Object-keyed form of remove(int), forwarded in the same way.
     */
    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }
}
