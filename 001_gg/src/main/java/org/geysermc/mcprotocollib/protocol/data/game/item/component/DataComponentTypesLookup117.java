/*
 * Adapts the static lookup DataComponentTypes._lambda$static$40 to fastutil's Int2ObjectFunction,
 * so it can be passed wherever an int-keyed function is expected. get(int) is the only member with
 * its own logic. Every other override hands straight to the interface default, and those defaults
 * reach the lookup by calling get(int) again. The class has no fields, so a single instance can be
 * shared. Reads and composition work through the lookup, while the mutating members keep the
 * library's unsupported behaviour.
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
 * Results depend only on the int passed in and on what DataComponentTypes._lambda$static$40
 * returns for it; nothing is cached or stored here.
 */
public final class DataComponentTypesLookup117 implements Int2ObjectFunction {
    /**
     * Each andThen variant returns a function that first calls get(int) for the key and then
     * passes the object found to the supplied function, so andThenInt, for example, turns a key
     * into an int in two steps.
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction function) {
        return Int2ObjectFunction.super.andThenByte(function);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction function) {
        return Int2ObjectFunction.super.andThenChar(function);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
        return Int2ObjectFunction.super.andThenDouble(function);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
        return Int2ObjectFunction.super.andThenFloat(function);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction function) {
        return Int2ObjectFunction.super.andThenInt(function);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction function) {
        return Int2ObjectFunction.super.andThenLong(function);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
        return Int2ObjectFunction.super.andThenObject(function);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
        return Int2ObjectFunction.super.andThenReference(function);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction function) {
        return Int2ObjectFunction.super.andThenShort(function);
    }

    /**
     * The interface default for apply(int) calls get(int), so java.util.function callers reach the
     * same lookup.
     */
    @Override
    public Object apply(int i) {
        return Int2ObjectFunction.super.apply(i);
    }

    /**
     * compose takes a function that yields an Integer key, which is then unboxed and looked up
     * here.
     */
    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction.super.compose(function);
    }

    /**
     * Each typed compose variant converts its own key type to an int first; composeByte, for
     * example, runs the Byte2IntFunction and passes the resulting int to get(int).
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
        return Int2ObjectFunction.super.composeByte(function);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction function) {
        return Int2ObjectFunction.super.composeChar(function);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction function) {
        return Int2ObjectFunction.super.composeDouble(function);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction function) {
        return Int2ObjectFunction.super.composeFloat(function);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction function) {
        return Int2ObjectFunction.super.composeInt(function);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction function) {
        return Int2ObjectFunction.super.composeLong(function);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction function) {
        return Int2ObjectFunction.super.composeObject(function);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
        return Int2ObjectFunction.super.composeReference(function);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction function) {
        return Int2ObjectFunction.super.composeShort(function);
    }

    /**
     * The library default answers true for every int, so this object claims to contain every key,
     * whatever get(int) returns for it.
     */
    @Override
    public boolean containsKey(int i) {
        return Int2ObjectFunction.super.containsKey(i);
    }

    /**
     * A null key gives false; any other key is unboxed as an Integer and checked with
     * containsKey(int).
     */
    @Override
    public boolean containsKey(Object object) {
        return Int2ObjectFunction.super.containsKey(object);
    }

    /**
     * No default return value is stored, so the library's null applies, and the setter below
     * throws UnsupportedOperationException as the library does.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction.super.defaultReturnValue();
    }

    @Override
    public void defaultReturnValue(Object object) {
        Int2ObjectFunction.super.defaultReturnValue(object);
    }

    /**
     * The int key goes straight to DataComponentTypes._lambda$static$40 and its result is returned
     * unchanged; this class does no range check of its own.
     */
    @Override
    public final Object get(int i) {
        return DataComponentTypes._lambda$static$40(i);
    }

    /**
     * A null key yields null without reaching the lookup; any other key is unboxed and resolved
     * through get(int).
     */
    @Override
    public Object get(Object object) {
        return Int2ObjectFunction.super.get(object);
    }

    /**
     * The fallback is used only when get(int) returns the default return value and containsKey is
     * false; because containsKey is true for every int, the result is always what get(int)
     * returned.
     */
    @Override
    public Object getOrDefault(int i, Object object) {
        return Int2ObjectFunction.super.getOrDefault(i, object);
    }

    @Override
    public Object getOrDefault(Object object, Object object1) {
        return Int2ObjectFunction.super.getOrDefault(object, object1);
    }

    /**
     * put and remove keep the library defaults, which throw UnsupportedOperationException, so this
     * function cannot be changed after it is built.
     */
    @Override
    public Object put(int i, Object object) {
        return Int2ObjectFunction.super.put(i, object);
    }

    @Override
    public Object put(Integer integer, Object object) {
        return Int2ObjectFunction.super.put(integer, object);
    }

    @Override
    public Object remove(int i) {
        return Int2ObjectFunction.super.remove(i);
    }

    @Override
    public Object remove(Object object) {
        return Int2ObjectFunction.super.remove(object);
    }
}
