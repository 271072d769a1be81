/*
 * Wraps DataComponentTypes._lambda$static$52 as a fastutil Int2ObjectFunction so that int-keyed
 * lookup can be used through that interface. get(int) is the only method with its own logic and
 * passes the key straight through. All other methods forward this instance and their arguments to
 * the matching static helper on Int2ObjectFunction$_CC and return its result. It differs from the
 * neighbouring classes only in which DataComponentTypes method get(int) calls, and it keeps no
 * fields.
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
 * Marked final, so the lookup target in get(int) cannot be swapped by subclassing.
 */
public final class DataComponentTypes$$ExternalSyntheticLambda131 implements Int2ObjectFunction {
    /**
     * Every andThen variant gives this and after to the Int2ObjectFunction$_CC helper. The
     * parameter type lets after turn an object key into the named primitive, reference or object
     * value, and the return type keeps an int key.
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

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, after);
    }

    /**
     * apply(int) does not call get(int) directly but goes through the helper, so it follows a
     * change in get(int) only if that helper consults this instance.
     */
    @Override
    public Object apply(int key) {
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    /**
     * For each compose variant, before converts a source key (byte, char, double, float, int,
     * long, object, reference or short) into an int, and the result takes the source key. The
     * Function overload works with java.util.function types.
     */
    @Override
    public Function compose(Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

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
     * The containsKey overloads take their answer entirely from the helper; this class holds no
     * key set of its own to check an int or boxed key against.
     */
    @Override
    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * Without a backing field, the setter below cannot keep a value in this object, and the getter
     * reports only what the helper returns.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object value) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
    }

    /**
     * The int key reaches DataComponentTypes._lambda$static$52 unaltered, and no bounds or sign
     * check happens here, so any int, negative ones included, is judged only by that method. Every
     * lookup through an instance depends on this one call.
     */
    @Override
    public final Object get(final int key) {
        return DataComponentTypes._lambda$static$52(key);
    }

    /**
     * The Object-key form reaches DataComponentTypes only through the helper, which receives this
     * instance and the key untouched, even when the key is null.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * In both getOrDefault forms, the default supplied by the caller travels to the helper
     * together with the key; this class never checks it against a lookup result.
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
     * All three put forms, keyed by int, Integer or Object, are helper calls, because this object
     * has no field that could hold an inserted value.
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
     * remove has no stored entry to take out here; each overload simply returns the helper's
     * result.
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
