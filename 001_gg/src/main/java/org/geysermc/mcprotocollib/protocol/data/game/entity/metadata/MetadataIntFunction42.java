/*
 * Exposes one static lookup in MetadataTypes as a fastutil Int2ObjectFunction, so it can be used
 * wherever an int-keyed object function is expected. The only behavior of its own sits in
 * get(int), which passes the key to MetadataTypes._lambda$static$42 and returns that result. Each
 * remaining member passes its arguments and this instance to the matching static method on
 * Int2ObjectFunction$_CC and returns that method's answer unchanged. No fields are declared, so
 * instances are stateless and no order of calls matters.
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

// Int lookup backed by a static lambda in MetadataTypes; all other members use the interface defaults.
public final class MetadataIntFunction42 implements Int2ObjectFunction {
    /**
     * No bounds check happens before the call, so every int, including a negative one, is passed
     * through, and the returned Object, possibly null, is handed back unchanged; get(3), for
     * example, yields whatever _lambda$static$42(3) yields.
     */
    @Override
    public final Object get(int key) {
        return MetadataTypes._lambda$static$42(key);
    }

    /**
     * The Object key stays boxed here, so unboxing, and any handling of null or a non-Integer
     * value, is up to the helper, which also receives this instance.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * No field in this class stores the value, so nothing written through any put overload is kept
     * by this instance or seen by get(int).
     */
    @Override
    public Object put(int key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * With an Integer argument, overload resolution picks this method rather than the Object form;
     * both forward identically.
     */
    @Override
    public Object put(Integer key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * There is no local entry to delete; the helper's return value is passed straight back.
     */
    @Override
    public Object remove(int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    /**
     * The helper decides membership for a boxed key; this class does not consult get(int) itself.
     */
    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * defaultValue is forwarded untouched, and the helper chooses between it and a looked-up
     * result.
     */
    @Override
    public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public void defaultReturnValue(Object returnValue) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, returnValue);
    }

    /**
     * With no field in this class, the value reported here comes from the helper rather than from
     * anything this instance keeps.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * apply(int) is routed through the helper, not to get(int) directly, just like the other
     * non-get members.
     */
    @Override
    public Object apply(int key) {
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    /**
     * Each of the nine composeX overloads receives a function that maps some other key type to an
     * int and passes it, with this, to the helper; a null before is not rejected here.
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, before);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, before);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, before);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, before);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, before);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, before);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, before);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, before);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, before);
    }

    /**
     * Overload for a raw java.util.function.Function; before is passed on unchecked, so this class
     * does not verify that it produces an int.
     */
    @Override
    public Function compose(Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

    /**
     * Each of the nine andThenX variants chains an after function that turns the Object result
     * into another type; the helper builds the returned function.
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, after);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, after);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, after);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, after);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, after);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, after);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, after);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, after);
    }

    /**
     * The final forwarder, which passes after on as given without a null check in this class.
     */
    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, after);
    }
}
