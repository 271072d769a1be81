/*
 * Provides an int-keyed lookup whose only logic of its own is get(int), which passes the key to
 * the static MetadataTypes.lambdaStatic36 and returns whatever comes back. Every other member
 * forwards to the Int2ObjectFunction interface default, so apply, the andThen and compose chains,
 * and getOrDefault all end up calling that one get(int). The class holds no fields, so instances
 * share no state and need no setup or call order. The interface is used raw, so results are typed
 * as Object and callers must cast them.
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
 * Final and stateless, so any instance behaves the same as any other; the static call in get(int)
 * is the only behaviour beyond the interface defaults.
 */
public final class MetadataTypeLookupOne implements Int2ObjectFunction {
    /**
     * Each andThen override through andThenShort returns the interface's default chain: it runs
     * get(int) on this object, then feeds the Object result to after. For example,
     * andThenInt(f).get(5) gives f applied to get(5).
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction after) {
        return Int2ObjectFunction.super.andThenByte(after);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction after) {
        return Int2ObjectFunction.super.andThenChar(after);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction after) {
        return Int2ObjectFunction.super.andThenDouble(after);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction after) {
        return Int2ObjectFunction.super.andThenFloat(after);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction after) {
        return Int2ObjectFunction.super.andThenInt(after);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction after) {
        return Int2ObjectFunction.super.andThenLong(after);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction after) {
        return Int2ObjectFunction.super.andThenObject(after);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction after) {
        return Int2ObjectFunction.super.andThenReference(after);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction after) {
        return Int2ObjectFunction.super.andThenShort(after);
    }

    /**
     * The default apply routes to get(int), so apply(7) and get(7) return the same value.
     */
    @Override
    public Object apply(int operand) {
        return Int2ObjectFunction.super.apply(operand);
    }

    @Override
    public Function compose(Function before) {
        return Int2ObjectFunction.super.compose(before);
    }

    /**
     * Each primitive compose override through composeShort first maps its own key to an int with
     * before, then looks that int up. For example, composeShort(s -> s * 2).get((short) 3) asks
     * get(6).
     */
    @Override
    public Byte2ObjectFunction<Object> composeByte(Byte2IntFunction before) {
        return Int2ObjectFunction.super.composeByte(before);
    }

    @Override
    public Char2ObjectFunction<Object> composeChar(Char2IntFunction before) {
        return Int2ObjectFunction.super.composeChar(before);
    }

    @Override
    public Double2ObjectFunction<Object> composeDouble(Double2IntFunction before) {
        return Int2ObjectFunction.super.composeDouble(before);
    }

    @Override
    public Float2ObjectFunction<Object> composeFloat(Float2IntFunction before) {
        return Int2ObjectFunction.super.composeFloat(before);
    }

    @Override
    public Int2ObjectFunction<Object> composeInt(Int2IntFunction before) {
        return Int2ObjectFunction.super.composeInt(before);
    }

    @Override
    public Long2ObjectFunction<Object> composeLong(Long2IntFunction before) {
        return Int2ObjectFunction.super.composeLong(before);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction before) {
        return Int2ObjectFunction.super.composeObject(before);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction before) {
        return Int2ObjectFunction.super.composeReference(before);
    }

    @Override
    public Short2ObjectFunction<Object> composeShort(Short2IntFunction before) {
        return Int2ObjectFunction.super.composeShort(before);
    }

    /**
     * The default reports every int key as present, whether or not lambdaStatic36 has anything
     * meaningful for it; getOrDefault relies on this.
     */
    @Override
    public boolean containsKey(int k) {
        return Int2ObjectFunction.super.containsKey(k);
    }

    /**
     * A null key gives false; any other key is cast to Integer and passed to containsKey(int), so
     * a non-Integer key throws ClassCastException.
     */
    @Override
    public boolean containsKey(Object k) {
        return Int2ObjectFunction.super.containsKey(k);
    }

    /**
     * There is no field to hold a value, so this stays at the interface default, null.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction.super.defaultReturnValue();
    }

    /**
     * The interface default rejects any change by throwing UnsupportedOperationException.
     */
    @Override
    public void defaultReturnValue(Object rv) {
        Int2ObjectFunction.super.defaultReturnValue(rv);
    }

    /**
     * Any int, including a negative one, goes straight to MetadataTypes.lambdaStatic36 with no
     * check here, so any range rule or failure comes from that method.
     */
    @Override
    public final Object get(int key) {
        return MetadataTypes.lambdaStatic36(key);
    }

    /**
     * A null key returns null; otherwise the Integer is unboxed and the result of get(int) is
     * returned.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction.super.get(key);
    }

    /**
     * Because containsKey(int) is true for every key, this returns get(k) even when get(k) is
     * null, so defaultValue is never chosen.
     */
    @Override
    public Object getOrDefault(int k, Object defaultValue) {
        return Int2ObjectFunction.super.getOrDefault(k, defaultValue);
    }

    @Override
    public Object getOrDefault(Object k, Object defaultValue) {
        return Int2ObjectFunction.super.getOrDefault(k, defaultValue);
    }

    /**
     * The lookup is read-only: put(int) throws UnsupportedOperationException, and the boxed
     * overloads also end in an exception instead of storing anything.
     */
    @Override
    public Object put(int key, Object value) {
        return Int2ObjectFunction.super.put(key, value);
    }

    @Override
    public Object put(Integer key, Object value) {
        return Int2ObjectFunction.super.put(key, value);
    }

    @Override
    public Object put(Object key, Object value) {
        return Int2ObjectFunction.super.put(key, value);
    }

    /**
     * remove(int) throws UnsupportedOperationException, and the boxed overload forwards a non-null
     * Integer key to it.
     */
    @Override
    public Object remove(int key) {
        return Int2ObjectFunction.super.remove(key);
    }

    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction.super.remove(key);
    }
}
