/*
 * Supplies a stateless int-keyed function whose lookups are answered by a static method of
 * DataComponentTypes. get(int) is the one method with its own logic: it forwards the key unchanged
 * and returns whatever that method yields. Every other member passes this instance and its
 * arguments to the shared helper Int2ObjectFunction$_CC, so the composed functions and boxed
 * lookups built there call back into get(int). With no fields, instances need no setup and no call
 * order before use.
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
 * Declared final with no fields, so the only thing that can make results differ between calls is
 * the static method behind get(int).
 */
public final class ComponentTypeFunction168 implements Int2ObjectFunction {
    /**
     * Each andThen variant returns a function that first maps the int key through this instance
     * and then feeds the result to the given object-keyed function; the nine variants differ only
     * in the type of that final result.
     */
    public Int2ByteFunction andThenByte(Object2ByteFunction object2ByteFunction) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, object2ByteFunction);
    }

    public Int2CharFunction andThenChar(Object2CharFunction object2CharFunction) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, object2CharFunction);
    }

    public Int2DoubleFunction andThenDouble(Object2DoubleFunction object2DoubleFunction) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, object2DoubleFunction);
    }

    public Int2FloatFunction andThenFloat(Object2FloatFunction object2FloatFunction) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, object2FloatFunction);
    }

    public Int2IntFunction andThenInt(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, object2IntFunction);
    }

    public Int2LongFunction andThenLong(Object2LongFunction object2LongFunction) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, object2LongFunction);
    }

    public Int2ObjectFunction andThenObject(Object2ObjectFunction object2ObjectFunction) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, object2ObjectFunction);
    }

    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction object2ReferenceFunction) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, object2ReferenceFunction);
    }

    public Int2ShortFunction andThenShort(Object2ShortFunction object2ShortFunction) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, object2ShortFunction);
    }

    /**
     * In this library the helper resolves apply to get(int), so apply and get return the same
     * value for the same key.
     */
    public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    /**
     * The Function given here produces boxed Integer keys; the returned Function applies it first
     * and then looks the result up through this instance.
     */
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * The nine typed compose variants first turn a byte, char, double, float, int, long, object,
     * reference or short key into an int. For example, composeInt(k -> k * 2) asked for 3 looks up
     * 6 here.
     */
    public Byte2ObjectFunction composeByte(Byte2IntFunction byte2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, byte2IntFunction);
    }

    public Char2ObjectFunction composeChar(Char2IntFunction char2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, char2IntFunction);
    }

    public Double2ObjectFunction composeDouble(Double2IntFunction double2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, double2IntFunction);
    }

    public Float2ObjectFunction composeFloat(Float2IntFunction float2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, float2IntFunction);
    }

    public Int2ObjectFunction composeInt(Int2IntFunction int2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, int2IntFunction);
    }

    public Long2ObjectFunction composeLong(Long2IntFunction long2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, long2IntFunction);
    }

    public Object2ObjectFunction composeObject(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, object2IntFunction);
    }

    public Reference2ObjectFunction composeReference(Reference2IntFunction reference2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, reference2IntFunction);
    }

    public Short2ObjectFunction composeShort(Short2IntFunction short2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, short2IntFunction);
    }

    /**
     * No key set exists in this class, so for both the int and the boxed form the helper's default
     * alone decides membership.
     */
    public boolean containsKey(int i) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, i);
    }

    public boolean containsKey(Object obj) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, obj);
    }

    /**
     * No field holds a default return value, so both this getter and the setter below leave the
     * value entirely to the helper.
     */
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    public void defaultReturnValue(Object obj) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, obj);
    }

    // Maps the id to its value via the static lambda in DataComponentTypes.
    public final Object get(int i) {
        // The key goes through as is, with no range check, so an id that the static method does
        // not handle gets whatever result that method gives it.
        return DataComponentTypes._lambda$static$92(i);
    }

    /**
     * The boxed get and the two getOrDefault forms below are resolved by the helper with this
     * instance as the target, so their lookups end in the get(int) above. The fallback value is
     * chosen by the helper, since this class keeps no record of which ids exist.
     */
    public Object get(Object obj) {
        return Int2ObjectFunction$_CC.$default$get(this, obj);
    }

    public Object getOrDefault(int i, Object obj) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, i, obj);
    }

    public Object getOrDefault(Object obj, Object obj2) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, obj, obj2);
    }

    /**
     * With no backing storage, the three put overloads depend only on the helper's default.
     * Nothing put here changes what get(int) returns.
     */
    public Object put(int i, Object obj) {
        return Int2ObjectFunction$_CC.$default$put(this, i, obj);
    }

    public Object put(Integer num, Object obj) {
        return Int2ObjectFunction$_CC.$default$put(this, num, obj);
    }

    public Object put(Object obj, Object obj2) {
        return Int2ObjectFunction$_CC.$default$put(this, obj, obj2);
    }

    /**
     * Removal cannot affect later lookups either, because get(int) asks the static method afresh
     * on every call instead of reading a stored mapping.
     */
    public Object remove(int i) {
        return Int2ObjectFunction$_CC.$default$remove(this, i);
    }

    public Object remove(Object obj) {
        return Int2ObjectFunction$_CC.$default$remove(this, obj);
    }
}
