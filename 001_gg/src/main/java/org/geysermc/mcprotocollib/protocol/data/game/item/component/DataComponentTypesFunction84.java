/*
 * Wraps the static method DataComponentTypes._lambda$static$84 as a fastutil Int2ObjectFunction,
 * so it can be stored or passed wherever an int-keyed function is expected. get(int) forwards the
 * key to that method unchanged. All other members use the interface's default implementations, and
 * the lookup-style ones among them (apply, get(Object), getOrDefault, compose and andThen) end up
 * calling get(int). With no fields, the result depends only on the key and on what the static
 * method returns.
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
 * Holds no state, so a single instance serves every caller the same way.
 */
public final class DataComponentTypesFunction84 implements Int2ObjectFunction {
    /**
     * Takes no arguments, since the only dependency is the fixed static target used in get(int).
     */
    public DataComponentTypesFunction84() {
    }

    /**
     * The andThen variants chain a mapper after this function: a key n produces mapper(get(n)),
     * with get(n) coming from DataComponentTypes._lambda$static$84.
     */
    public Int2ByteFunction andThenByte(Object2ByteFunction object2ByteFunction) {
        return Int2ObjectFunction.super.andThenByte(object2ByteFunction);
    }

    public Int2CharFunction andThenChar(Object2CharFunction object2CharFunction) {
        return Int2ObjectFunction.super.andThenChar(object2CharFunction);
    }

    public Int2DoubleFunction andThenDouble(Object2DoubleFunction object2DoubleFunction) {
        return Int2ObjectFunction.super.andThenDouble(object2DoubleFunction);
    }

    public Int2FloatFunction andThenFloat(Object2FloatFunction object2FloatFunction) {
        return Int2ObjectFunction.super.andThenFloat(object2FloatFunction);
    }

    public Int2IntFunction andThenInt(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction.super.andThenInt(object2IntFunction);
    }

    public Int2LongFunction andThenLong(Object2LongFunction object2LongFunction) {
        return Int2ObjectFunction.super.andThenLong(object2LongFunction);
    }

    /**
     * With an object mapper g, the returned function's get(2) is
     * g.get(DataComponentTypes._lambda$static$84(2)).
     */
    public Int2ObjectFunction andThenObject(Object2ObjectFunction object2ObjectFunction) {
        return Int2ObjectFunction.super.andThenObject(object2ObjectFunction);
    }

    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction object2ReferenceFunction) {
        return Int2ObjectFunction.super.andThenReference(object2ReferenceFunction);
    }

    public Int2ShortFunction andThenShort(Object2ShortFunction object2ShortFunction) {
        return Int2ObjectFunction.super.andThenShort(object2ShortFunction);
    }

    /**
     * IntFunction callers land here, and the interface default sends the call to get(int), so both
     * paths give one answer.
     */
    public Object apply(int n) {
        return Int2ObjectFunction.super.apply(n);
    }

    public Function compose(Function function) {
        return Int2ObjectFunction.super.compose(function);
    }

    /**
     * The compose variants turn a byte, char, double, float, long, object, reference or short key
     * into an int, then look it up with get(int).
     */
    public Byte2ObjectFunction composeByte(Byte2IntFunction byte2IntFunction) {
        return Int2ObjectFunction.super.composeByte(byte2IntFunction);
    }

    public Char2ObjectFunction composeChar(Char2IntFunction char2IntFunction) {
        return Int2ObjectFunction.super.composeChar(char2IntFunction);
    }

    public Double2ObjectFunction composeDouble(Double2IntFunction double2IntFunction) {
        return Int2ObjectFunction.super.composeDouble(double2IntFunction);
    }

    public Float2ObjectFunction composeFloat(Float2IntFunction float2IntFunction) {
        return Int2ObjectFunction.super.composeFloat(float2IntFunction);
    }

    /**
     * If the given Int2IntFunction maps 10 to 4, the composed function returns
     * DataComponentTypes._lambda$static$84(4) for key 10.
     */
    public Int2ObjectFunction composeInt(Int2IntFunction int2IntFunction) {
        return Int2ObjectFunction.super.composeInt(int2IntFunction);
    }

    public Long2ObjectFunction composeLong(Long2IntFunction long2IntFunction) {
        return Int2ObjectFunction.super.composeLong(long2IntFunction);
    }

    public Object2ObjectFunction composeObject(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction.super.composeObject(object2IntFunction);
    }

    public Reference2ObjectFunction composeReference(Reference2IntFunction reference2IntFunction) {
        return Int2ObjectFunction.super.composeReference(reference2IntFunction);
    }

    public Short2ObjectFunction composeShort(Short2IntFunction short2IntFunction) {
        return Int2ObjectFunction.super.composeShort(short2IntFunction);
    }

    /**
     * The interface default returns true without calling get(int), so it cannot show whether a key
     * has a meaningful value.
     */
    public boolean containsKey(int n) {
        return Int2ObjectFunction.super.containsKey(n);
    }

    public boolean containsKey(Object object) {
        return Int2ObjectFunction.super.containsKey(object);
    }

    /**
     * The inherited default is null, which getOrDefault treats as the "no value" marker.
     */
    public Object defaultReturnValue() {
        return Int2ObjectFunction.super.defaultReturnValue();
    }

    /**
     * The inherited setter throws UnsupportedOperationException, so this fallback is fixed.
     */
    public void defaultReturnValue(Object object) {
        Int2ObjectFunction.super.defaultReturnValue(object);
    }

    /**
     * Every lookup ends here: n goes unchanged to DataComponentTypes._lambda$static$84, and its
     * result, null or not, comes straight back.
     */
    public final Object get(int n) {
        return DataComponentTypes._lambda$static$84(n);
    }

    /**
     * The boxed overload is left to the default, which unboxes an Integer key before calling
     * get(int).
     */
    public Object get(Object object) {
        return Int2ObjectFunction.super.get(object);
    }

    /**
     * With containsKey(int) always true, the default returns get(n) even when it is null, so the
     * given default value is never chosen.
     */
    public Object getOrDefault(int n, Object object) {
        return Int2ObjectFunction.super.getOrDefault(n, object);
    }

    public Object getOrDefault(Object object, Object object2) {
        return Int2ObjectFunction.super.getOrDefault(object, object2);
    }

    /**
     * Each put overload inherits a default that throws UnsupportedOperationException, so the
     * mapping is read-only from this side.
     */
    public Object put(int n, Object object) {
        return Int2ObjectFunction.super.put(n, object);
    }

    public Object put(Integer n, Object object) {
        return Int2ObjectFunction.super.put(n, object);
    }

    public Object put(Object object, Object object2) {
        return Int2ObjectFunction.super.put(object, object2);
    }

    /**
     * Removal is likewise refused by the inherited default.
     */
    public Object remove(int n) {
        return Int2ObjectFunction.super.remove(n);
    }

    public Object remove(Object object) {
        return Int2ObjectFunction.super.remove(object);
    }
}
