/*
 * Wraps the static lookup DataComponentTypes._lambda$static$81 as a fastutil Int2ObjectFunction,
 * so it can be used anywhere an int-keyed object function is accepted. get(int) is the only method
 * with its own logic, and it passes the int key directly to that static method. All remaining
 * interface methods forward to the corresponding static helper on Int2ObjectFunction$_CC with this
 * as the first argument. Any callback the helper makes on the receiver therefore reaches this
 * class's get(int). With no fields declared, instances hold no state and any one serves as well as
 * another.
 */
package org.geysermc.mcprotocollib.protocol.data.game.item.component;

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

/**
 * Final, so none of the routing below can be overridden. Behaviour changes belong here or in
 * DataComponentTypes.
 */
public final class DataComponentLookup81 implements Int2ObjectFunction {
    /**
     * Produces a function that still takes int keys but returns bytes: this lookup is applied
     * first, and other converts the resulting object to a byte. The andThen methods that follow
     * vary only in the produced value type.
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, other);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, other);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, other);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, other);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, other);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, other);
    }

    /**
     * The result is again an Int2ObjectFunction, which lets object mappings be chained while the
     * key remains an int.
     */
    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, other);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, other);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction other) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, other);
    }

    /**
     * Does not reach DataComponentTypes directly. The helper is given this and the input, and any
     * lookup it makes goes through the get(int) override below.
     */
    @Override
    public Object apply(int input) {
        return Int2ObjectFunction$_CC.$default$apply(this, input);
    }

    /**
     * Follows java.util.function.Function composition: before is applied to the input to produce
     * the key, and this lookup then runs on it.
     */
    @Override
    public Function compose(Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

    /**
     * The reverse of andThen: other converts a byte into the int key ahead of the lookup, which
     * yields a byte-keyed function. The following composeX methods apply the same idea to their
     * own key types.
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, other);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, other);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, other);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, other);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, other);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, other);
    }

    /**
     * other maps arbitrary objects to int keys, so an Object2ObjectFunction is returned.
     * composeReference does likewise with a reference-keyed mapping.
     */
    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, other);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, other);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction other) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, other);
    }

    /**
     * No key set is held by this class, so it has no data of its own to check, and the answer is
     * produced wholly by the helper.
     */
    @Override
    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * Overload for boxed or arbitrary keys. The helper decides what happens with a key that is not
     * an Integer.
     */
    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * There is no field for a default return value, so neither this getter nor the setter below
     * can keep one in this class. Both are left to the helper.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object rv) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, rv);
    }

    /**
     * The single real lookup: the key is passed unchanged to DataComponentTypes._lambda$static$81,
     * and whatever it returns or throws, null included, reaches the caller directly. Checks on the
     * key's range, and handling of keys with no entry, are done in that static method rather than
     * here.
     */
    @Override
    public final Object get(int key) {
        return DataComponentTypes._lambda$static$81(key);
    }

    /**
     * Boxed-key variant. Unboxing or any other treatment of the key is performed by the helper.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * The fallback logic sits in the helper, not in this class. The Object-keyed overload below is
     * the same.
     */
    @Override
    public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * No storage backs this class, so a put cannot be kept here. The caller gets whatever the
     * helper returns or throws, and the two boxed overloads below behave identically.
     */
    @Override
    public Object put(int key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    @Override
    public Object put(Integer key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * As with put, there is nothing local to delete, and both remove overloads simply forward to
     * the helper.
     */
    @Override
    public Object remove(int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }
}
