/*
 * Exposes one static routine of DataComponentTypes as a fastutil Int2ObjectFunction, so it can be
 * handed to code that maps ints to objects. Every lookup lands in get(int), which gives the int
 * unchanged to DataComponentTypes._lambda$static$101 and returns what it yields. There are no
 * fields, so instances need no setup or call order and are all equivalent. Each other method
 * passes this instance to the matching helper on Int2ObjectFunction$_CC. Through those helpers the
 * read and chaining methods end in get(int), and the mutating ones refuse changes.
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

// Int-keyed lookup backed by DataComponentTypes; every other member uses the interface defaults.
public final class ComponentTypeLookup101 implements Int2ObjectFunction {

    /**
     * Produces a function that applies get(int) to the key and then hands that object to the given
     * function to obtain a byte. The andThen methods below vary only in the type they produce.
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
     * Fastutil defines apply(int) as a call to get(int), so apply(4) returns the same object as
     * get(4).
     */
    @Override
    public Object apply(int input) {
        return Int2ObjectFunction$_CC.$default$apply(this, input);
    }

    /**
     * Runs the given function first and uses its output as the key for this lookup, so that output
     * must be an Integer.
     */
    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * Accepts byte keys, converts each to an int with the given function, then looks the int up
     * through get(int). The remaining compose methods repeat this for other key types.
     */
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
     * The interface default returns true for any int, so every key counts as present regardless of
     * the routine's answer.
     */
    @Override
    public boolean containsKey(int k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    /**
     * A null key gives false. Any other key is unboxed and passed to containsKey(int), which
     * answers true.
     */
    @Override
    public boolean containsKey(Object k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    /**
     * No default value is kept in this class, so the interface's null is returned, and
     * getOrDefault measures results against it.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    /**
     * Changing the default is refused with UnsupportedOperationException by the interface default,
     * as there is no field here to hold it.
     */
    @Override
    public void defaultReturnValue(Object defaultValue) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, defaultValue);
    }

    /**
     * Performs the single real lookup: the key reaches DataComponentTypes unchanged, with no
     * caching, so repeat calls rerun the routine. Unknown keys and null results are left to that
     * routine.
     */
    @Override
    public final Object get(final int input) {
        return DataComponentTypes._lambda$static$101(input);
    }

    /**
     * An Integer key is unboxed and, because containsKey(int) is true, returned through get(int).
     * A null key gives null, and a key of another type fails the cast.
     */
    @Override
    public Object get(Object k) {
        return Int2ObjectFunction$_CC.$default$get(this, k);
    }

    /**
     * Worked case: getOrDefault(9, d) calls get(9) and returns it if non-null. If it is null,
     * containsKey(9) is still true, so the caller gets null rather than d.
     */
    @Override
    public Object getOrDefault(int k, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, k, defaultValue);
    }

    /**
     * Goes through get(Object) and containsKey(Object). For a null key both fail, so
     * getOrDefault(null, d) gives d; Integer keys behave as in the int form.
     */
    @Override
    public Object getOrDefault(Object k, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, k, defaultValue);
    }

    /**
     * No pair is ever stored: the interface default throws UnsupportedOperationException. The
     * boxed overloads below reach the same outcome.
     */
    @Override
    public Object put(int k, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    @Override
    public Object put(Integer k, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    @Override
    public Object put(Object k, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, k, v);
    }

    /**
     * Keys cannot be removed either: the interface default throws UnsupportedOperationException.
     * The Object overload below matches it.
     */
    @Override
    public Object remove(int k) {
        return Int2ObjectFunction$_CC.$default$remove(this, k);
    }

    @Override
    public Object remove(Object k) {
        return Int2ObjectFunction$_CC.$default$remove(this, k);
    }
}
