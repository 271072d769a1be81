/*
 * Adapts a single static function of DataComponentTypes to fastutil's Int2ObjectFunction, letting
 * code written against that interface turn an int key into an object. get(int) is the only method
 * with its own logic; every other one forwards this instance to the same-named static helper in
 * Int2ObjectFunction$_CC, whose lookup helpers call back into get(int). With no fields there is no
 * state to guard, so a single instance can serve all callers in any order.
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

// get(int) delegates to a static lambda in DataComponentTypes; everything else uses the interface defaults.
public final class DataComponentTypeFunction72 implements Int2ObjectFunction {
    @Override public Int2ByteFunction andThenByte(Object2ByteFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
    }

    /**
     * The composed function looks the key up first and converts the object with the given
     * Object2CharFunction, once per call and only when called.
     */
    @Override public Int2CharFunction andThenChar(Object2CharFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
    }

    @Override public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
    }

    @Override public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
    }

    @Override public Int2IntFunction andThenInt(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
    }

    /**
     * Same chaining as andThenChar with a long result; get(int) still runs once each time the
     * returned function is used.
     */
    @Override public Int2LongFunction andThenLong(Object2LongFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
    }

    @Override public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
    }

    @Override public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
    }

    @Override public Int2ShortFunction andThenShort(Object2ShortFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
    }

    /**
     * IntFunction view of the lookup; the helper routes it to get(int), so both paths give the
     * same object for the same key.
     */
    @Override public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    /**
     * The result feeds the output of the given function to this lookup as an Integer key, so the
     * given function runs before get.
     */
    @Override public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    @Override public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, function);
    }

    @Override public Char2ObjectFunction composeChar(Char2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, function);
    }

    @Override public Double2ObjectFunction composeDouble(Double2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
    }

    @Override public Float2ObjectFunction composeFloat(Float2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
    }

    /**
     * Each key first goes through the given Int2IntFunction and its int result is passed straight
     * to get(int), without boxing.
     */
    @Override public Int2ObjectFunction composeInt(Int2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, function);
    }

    @Override public Long2ObjectFunction composeLong(Long2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, function);
    }

    @Override public Object2ObjectFunction composeObject(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, function);
    }

    @Override public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, function);
    }

    /**
     * Yields a short-keyed function that widens each key through the given Short2IntFunction
     * before calling get(int).
     */
    @Override public Short2ObjectFunction composeShort(Short2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, function);
    }

    /**
     * The default ignores the lookup and reports true for any k, so a true here says nothing about
     * what get(int) would return.
     */
    @Override public boolean containsKey(int k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    @Override public boolean containsKey(Object k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    /**
     * Nothing here stores this value, so the interface default provides it; getOrDefault tests
     * lookup results against it.
     */
    @Override public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * The default helper throws UnsupportedOperationException because this object keeps no field
     * to hold rv.
     */
    @Override public void defaultReturnValue(Object rv) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, rv);
    }

    /**
     * k reaches the static method as given, with no bounds check here, so what happens for an
     * unknown or negative key depends only on that method.
     */
    @Override public final Object get(int k) {
        return DataComponentTypes._lambda$static$123(k);
    }

    /**
     * Generic-signature lookup: an Integer key is unboxed by the helper and answered by get(int).
     */
    @Override public Object get(Object k) {
        return Int2ObjectFunction$_CC.$default$get(this, k);
    }

    /**
     * defaultValue is returned only when get(key) matches the default return value and
     * containsKey(key) is false; containsKey(int) is always true here, so the get(int) result is
     * returned unchanged, null or not.
     */
    @Override public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * Storing is not supported: the default helper throws UnsupportedOperationException, and
     * get(int) keeps returning what the static method gives.
     */
    @Override public Object put(int k, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    @Override public Object put(Integer ok, Object ov) {
        return Int2ObjectFunction$_CC.$default$put(this, ok, ov);
    }

    @Override public Object put(Object k, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    @Override public Object remove(int k) {
        return Int2ObjectFunction$_CC.$default$remove(this, k);
    }

    /**
     * Like remove(int), this throws UnsupportedOperationException through the default helper, so
     * the set of answerable keys is fixed.
     */
    @Override public Object remove(Object k) {
        return Int2ObjectFunction$_CC.$default$remove(this, k);
    }
}
