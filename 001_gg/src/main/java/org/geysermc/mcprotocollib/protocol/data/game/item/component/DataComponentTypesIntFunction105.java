/*
 * Wraps the static method DataComponentTypes._lambda$static$105 as a fastutil Int2ObjectFunction
 * object, so callers that take an int-keyed function can use it. An int key enters through
 * get(int), which passes it straight to that method and returns its result without any check,
 * cache or conversion of its own. Each other member passes its arguments, together with this
 * instance, to a same-named static helper in Int2ObjectFunction$_CC and returns what comes back.
 * The class declares no fields, so an instance carries no state and its methods need no call
 * order.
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

// Int2ObjectFunction backed by DataComponentTypes._lambda$static$105; all other members use the interface defaults.
public final class DataComponentTypesIntFunction105 implements Int2ObjectFunction {
    /**
     * The only member that names DataComponentTypes. Every int key, negative or zero included, is
     * passed through as given, so range handling rests with _lambda$static$105.
     */
    public final Object get(final int key) {
        return DataComponentTypes._lambda$static$105(key);
    }

    /**
     * The class has no field to hold a default, so the helper gets only this instance to work
     * from.
     */
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * The argument is forwarded unchanged. Nothing in this class stores it, so a later
     * defaultReturnValue() call reads only what the helper produces.
     */
    public void defaultReturnValue(final Object returnValue) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, returnValue);
    }

    /**
     * Overload resolution picks this method when the key's static type is Integer. put(Object,
     * Object) and put(int, Object) are separate entry points that forward in the same way.
     */
    public Object put(final Integer key, final Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * A key typed as Object lands here rather than in containsKey(int), so a boxed Integer reaches
     * the helper without this class unboxing it.
     */
    public boolean containsKey(final Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    public Object put(final Object key, final Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * Unlike get(int), this overload never calls DataComponentTypes directly. Any lookup for a
     * boxed key happens inside the helper, through the `this` it receives.
     */
    public Object get(final Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * Takes a raw java.util.function.Function, so no generic type check applies to before or to
     * the composed result.
     */
    public Function compose(final Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

    public Object getOrDefault(final Object key, final Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    public Byte2ObjectFunction composeByte(final Byte2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, before);
    }

    /**
     * apply(int) does not call get(int) here. Whether the two return the same value for one key
     * depends on the helper.
     */
    public Object apply(final int operand) {
        return Int2ObjectFunction$_CC.$default$apply(this, operand);
    }

    public Char2ObjectFunction composeChar(final Char2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, before);
    }

    public Double2ObjectFunction composeDouble(final Double2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, before);
    }

    public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, after);
    }

    public Float2ObjectFunction composeFloat(final Float2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, before);
    }

    public Int2LongFunction andThenLong(final Object2LongFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, after);
    }

    public Int2ObjectFunction composeInt(final Int2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, before);
    }

    /**
     * The primitive key and the fallback both reach the helper untouched, and this class adds no
     * null check on defaultValue.
     */
    public Object getOrDefault(final int key, final Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    public Int2DoubleFunction andThenDouble(final Object2DoubleFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, after);
    }

    public Long2ObjectFunction composeLong(final Long2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, before);
    }

    /**
     * The primitive-key put. This class has no storage, so nothing written here can be read back
     * by get(int), which goes to DataComponentTypes on every call.
     */
    public Object put(final int key, final Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    /**
     * Answered by the helper alone, since this class keeps no key set to consult.
     */
    public boolean containsKey(final int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    public Object2ObjectFunction composeObject(final Object2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, before);
    }

    public Int2FloatFunction andThenFloat(final Object2FloatFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, after);
    }

    public Reference2ObjectFunction composeReference(final Reference2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, before);
    }

    public Int2CharFunction andThenChar(final Object2CharFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, after);
    }

    /**
     * There is no table here to remove from. get(int) still calls _lambda$static$105 after any
     * remove.
     */
    public Object remove(final Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    public Short2ObjectFunction composeShort(final Short2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, before);
    }

    public Int2ByteFunction andThenByte(final Object2ByteFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, after);
    }

    public Int2IntFunction andThenInt(final Object2IntFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, after);
    }


    /**
     * The after function goes to the helper as given. The lookup it follows is reached only
     * through the `this` passed alongside.
     */
    public Int2ObjectFunction andThenObject(final Object2ObjectFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, after);
    }

    public Object remove(final int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    /**
     * Returns the Int2ShortFunction the helper builds. No narrowing to short happens in this
     * class.
     */
    public Int2ShortFunction andThenShort(final Object2ShortFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, after);
    }
}
