/*
 * Presents one static lookup on DataComponentTypes through the fastutil Int2ObjectFunction
 * interface, so callers holding that interface can map an int key to an object. The mapping itself
 * is get(int), which forwards the key to DataComponentTypes._lambda$static$104 and returns the
 * result. Every other member hands this instance and its arguments to the matching static helper
 * in Int2ObjectFunction$_CC. That keeps the interface's default behavior for composition, boxed
 * lookups and map-style calls, and those defaults route back through get(int). No fields are
 * declared, so an instance keeps no state.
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
 * Only the implicit no-argument constructor exists, and because no per-instance data is stored,
 * every instance behaves the same.
 */
public final class DataComponentTypesLookup3 implements Int2ObjectFunction {
    /**
     * The boxed get, apply and getOrDefault defaults all end here, so this one call determines
     * every result. The value from _lambda$static$104 reaches the caller unchanged, null included,
     * and nothing here catches an exception it throws.
     */
    public final Object get(final int integer) {
        return DataComponentTypes._lambda$static$104(integer);
    }

    /**
     * Each andThen variant makes a new function that looks the key up with get(int) and passes the
     * resulting object to the given function. Building it does not call the given function; that
     * happens only when the new function is used.
     */
    public Int2ByteFunction andThenByte(final Object2ByteFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
    }

    public Int2ShortFunction andThenShort(final Object2ShortFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
    }

    public Int2IntFunction andThenInt(final Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
    }

    public Int2LongFunction andThenLong(final Object2LongFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
    }

    public Int2CharFunction andThenChar(final Object2CharFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
    }

    public Int2FloatFunction andThenFloat(final Object2FloatFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
    }

    public Int2DoubleFunction andThenDouble(final Object2DoubleFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
    }

    public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
    }

    public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
    }

    /**
     * The given function is applied first and its result is looked up here, so this lookup is
     * always the second step.
     */
    public Function compose(final Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * Each compose variant first converts a key of another type to an int with the given function
     * and then looks that int up here. For example, composeLong with l -> (int) (l % 10) sends
     * long 23 to key 3.
     */
    public Byte2ObjectFunction composeByte(final Byte2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, function);
    }

    public Short2ObjectFunction composeShort(final Short2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, function);
    }

    public Int2ObjectFunction composeInt(final Int2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, function);
    }

    public Long2ObjectFunction composeLong(final Long2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, function);
    }

    public Char2ObjectFunction composeChar(final Char2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, function);
    }

    public Float2ObjectFunction composeFloat(final Float2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
    }

    public Double2ObjectFunction composeDouble(final Double2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
    }

    public Object2ObjectFunction composeObject(final Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, function);
    }

    public Reference2ObjectFunction composeReference(final Reference2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, function);
    }

    /**
     * The class has no field for a default value, so the call is left to the interface default,
     * which in fastutil throws UnsupportedOperationException.
     */
    public void defaultReturnValue(final Object rv) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, rv);
    }

    /**
     * The value returned here is whatever the interface default provides, since this class never
     * sets one, so code that tests results against it relies on that default.
     */
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * The write is left to the interface default, which in fastutil throws
     * UnsupportedOperationException, so get(int) keeps answering from _lambda$static$104 alone.
     */
    public Object put(final int k, final Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    public Object remove(final Object ok) {
        return Int2ObjectFunction$_CC.$default$remove(this, ok);
    }

    /**
     * The default unboxes the Integer key and calls get(int), so a boxed 12 gives the same object
     * as a primitive 12.
     */
    public Object get(final Object ok) {
        return Int2ObjectFunction$_CC.$default$get(this, ok);
    }

    /**
     * Both this and get(int) reach the same lookup, so apply(2) and get(2) return the same object.
     */
    public Object apply(final int operand) {
        return Int2ObjectFunction$_CC.$default$apply(this, operand);
    }

    public Object put(final Integer ok, final Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, ok, v);
    }

    public Object put(final Object ok, final Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, ok, v);
    }

    public boolean containsKey(final Object ok) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, ok);
    }

    public Object remove(final int k) {
        return Int2ObjectFunction$_CC.$default$remove(this, k);
    }

    public Object getOrDefault(final Object key, final Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    public Object getOrDefault(final int key, final Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * The default treats every key as present, since no key set exists. As a result getOrDefault
     * returns whatever get(int) gives, even null, and never the fallback it was passed.
     */
    public boolean containsKey(final int k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }
}
