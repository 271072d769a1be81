/*
 * Supplies an int-keyed function object whose one real behaviour is get(int), which passes the key
 * to DataComponentTypes._lambda$static$3 and returns its result unchanged. Every other member adds
 * this instance as the first argument and forwards the call to the same-named $default$ helper on
 * Int2ObjectFunction$_CC, so those results come from that helper and not from this class. The
 * class declares no fields, so an instance carries no state between calls and any two instances
 * behave alike.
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
 * The raw Int2ObjectFunction type is implemented, so every value comes back typed as Object and
 * callers must cast it to the type they expect.
 */
public final class DataComponentTypesStatic3Function implements Int2ObjectFunction {
    /**
     * The argument turns a byte into an int key, and the returned Byte2ObjectFunction maps bytes
     * to objects; the helper receives both this function and the key mapper and does the joining.
     * The composeChar through composeShort members below follow the same shape for their own key
     * types.
     */
    public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, function);
    }

    public Char2ObjectFunction composeChar(Char2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, function);
    }

    public Double2ObjectFunction composeDouble(Double2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
    }

    public Float2ObjectFunction composeFloat(Float2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
    }

    public Int2ObjectFunction composeInt(Int2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, function);
    }

    public Long2ObjectFunction composeLong(Long2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, function);
    }

    public Object2ObjectFunction composeObject(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, function);
    }

    public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, function);
    }

    public Short2ObjectFunction composeShort(Short2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, function);
    }

    /**
     * Boxed-key overload: get(5) with an int binds to get(int) and reaches the static method
     * directly, while get(Integer.valueOf(5)) binds here and goes through the helper instead.
     */
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * No entries are held here, so nothing in this class changes; any result or exception comes
     * from the helper.
     */
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    /**
     * Unlike the typed compose variants, this one works with the raw java.util.function.Function
     * type.
     */
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * Each andThen variant pairs this function with one that maps its Object result onto another
     * type, and the return type shows the outcome, e.g. andThenInt yields an Int2IntFunction; the
     * helper does the joining.
     */
    public Int2ByteFunction andThenByte(Object2ByteFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
    }

    public Int2CharFunction andThenChar(Object2CharFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
    }

    public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
    }

    public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
    }

    public Int2IntFunction andThenInt(Object2IntFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
    }

    public Int2LongFunction andThenLong(Object2LongFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
    }

    public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
    }

    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
    }

    public Int2ShortFunction andThenShort(Object2ShortFunction function) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
    }

    /**
     * Forwards to the helper rather than calling get(int) directly, so whether apply and get agree
     * for a key is decided there.
     */
    public Object apply(int key) {
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    /**
     * No field backs the default return value; the getter and the setter below only hand over to
     * the helper.
     */
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    public void defaultReturnValue(Object value) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
    }

    /**
     * The choice between a found value and defaultValue is made by the helper; this class checks
     * no key itself.
     */
    public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * There is no field to keep an entry in, so the value is only passed to the helper.
     */
    public Object put(int key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    /**
     * The key goes unchanged to DataComponentTypes._lambda$static$3 with no range check, so
     * negative or large keys reach it as given, and whatever it returns, null included, is
     * returned as is.
     */
    public final Object get(int k) {
        return DataComponentTypes._lambda$static$3(k);
    }

    public Object remove(int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    public Object getOrDefault(Object objectA, Object objectB) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, objectA, objectB);
    }

    /**
     * An Integer key binds to put(Integer, Object) as the more specific overload and an int key
     * binds to put(int, Object), so only other key types arrive here.
     */
    public Object put(Object objectA, Object objectB) {
        return Int2ObjectFunction$_CC.$default$put(this, objectA, objectB);
    }

    public Object put(Integer integer, Object objectA) {
        return Int2ObjectFunction$_CC.$default$put(this, integer, objectA);
    }

    /**
     * containsKey(5) with an int binds to containsKey(int) instead; only boxed or other keys
     * arrive here.
     */
    public boolean containsKey(Object o) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, o);
    }
}
