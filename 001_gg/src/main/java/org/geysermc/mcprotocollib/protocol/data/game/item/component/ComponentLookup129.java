/*
 * Provides an int-keyed lookup whose single piece of its own logic is get(int), which passes the
 * key to DataComponentTypes._lambda$static$129 and returns that method's result. Every other
 * Int2ObjectFunction method is a one-line forward to the same-named $default$ helper on
 * Int2ObjectFunction$_CC, with this as the first argument so the helper operates on this instance.
 * There are no fields, so the lookup keeps no state and no call here depends on an earlier one.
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
 * Final with no fields, so the answer to a call depends only on its arguments and on
 * DataComponentTypes, never on which instance is used.
 */
public final class ComponentLookup129 implements Int2ObjectFunction {
    /**
     * The andThen forwards attach a follow-up function to this lookup; the nine variants differ
     * only in the type the follow-up produces and pass this as the first stage.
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
     * apply(int) contributes no logic here; its result is whatever the helper computes for this
     * instance and key.
     */
    @Override
    public Object apply(int key) {
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    /**
     * The compose forwards put a key-producing function in front of this lookup, one variant for
     * each input type that can be mapped to the int key.
     */
    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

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
     * Membership is not tracked in this class: neither containsKey overload checks anything here,
     * and get(int) accepts any int unchecked.
     */
    @Override
    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * No field exists to hold rv, so keeping, ignoring or refusing the value is the helper's
     * decision.
     */
    @Override
    public void defaultReturnValue(Object rv) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, rv);
    }

    /**
     * Hands the int key unchanged to DataComponentTypes._lambda$static$129 and returns its result
     * directly, with no cache, null check or bounds test in this class. What counts as a valid
     * key, and what an unknown key returns, is decided only by that static method. For example,
     * get(3) returns exactly _lambda$static$129(3).
     */
    @Override
    public final Object get(int k) {
        return DataComponentTypes._lambda$static$129(k);
    }

    /**
     * The Object-key overload leaves the conversion of the key to an int, and any null or
     * non-Integer key, to the helper.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * In both getOrDefault overloads, the helper picks the looked-up value or defaultValue.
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
     * All three put overloads forward. This class holds no entries, so a put cannot alter what
     * get(int) later returns through this class.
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
     * Neither remove overload has stored entries to delete in this class; the outcome comes from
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
