/*
 * Exposes one static lookup in DataComponentTypes as a fastutil Int2ObjectFunction keyed by int.
 * get(int) is the only member with its own logic: it sends the key unchanged to
 * DataComponentTypes._lambda$static$79 and returns whatever comes back. All remaining members pass
 * this, plus their arguments, to the like-named static helper in Int2ObjectFunction$_CC and return
 * its result, so their behaviour is set there rather than here. No fields are declared, so there
 * is no shared state and no required call order.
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
 * The class is final and stateless, so instances are interchangeable and a single one can serve
 * every lookup.
 */
public final class DataComponentTypes$$ExternalSyntheticLambda151 implements Int2ObjectFunction {
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction function) {
        // The andThen methods all follow one pattern: this and the follow-up function go to the
        // helper, and its composed result comes back untouched. Only the follow-up's output type
        // differs from one variant to the next.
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
        // This is the one andThen form whose result is itself an Int2ObjectFunction, which allows
        // further chaining with these same methods.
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

    @Override
    public Object apply(int key) {
        // apply(int) has no direct link to get(int) in this class. The helper receives this and
        // the key, and whether it calls get(int) is its own choice.
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    @Override
    public Function compose(Function function) {
        // Raw Function types are used for both the argument and the result, so the compiler checks
        // no type arguments here.
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
        // The compose variants take a function that produces an int key from another key type, for
        // example Char2IntFunction for composeChar. The helper builds the result with this as the
        // int-keyed part.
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
        // With an Int2IntFunction, the key type stays int, so the result is again an
        // Int2ObjectFunction.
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

    @Override
    public boolean containsKey(int key) {
        // Key membership is decided by the helper for both overloads. This class holds no list of
        // keys that _lambda$static$79 accepts.
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    @Override
    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    @Override
    public Object defaultReturnValue() {
        // Without a field for it, the default return value cannot be held by this class; the
        // getter asks the helper.
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object returnValue) {
        // Setting a default goes to the helper and returns nothing. Nothing in this object
        // changes, because it has no field to write.
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, returnValue);
    }

    // Delegates to the matching static lambda body in DataComponentTypes
    @Override
    public final Object get(int key) {
        // Each call reruns _lambda$static$79 with the same key and no caching; for example, get(0)
        // twice means two calls. Rejecting an invalid key, if that happens at all, is up to that
        // method.
        return DataComponentTypes._lambda$static$79(key);
    }

    @Override
    public Object get(Object key) {
        // A key given as an Object is handled by the helper rather than passed straight to
        // get(int). It reaches _lambda$static$79 only if the helper converts it and calls
        // get(int).
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    @Override
    public Object getOrDefault(int key, Object defaultValue) {
        // Neither getOrDefault form checks the result of get(int) here; choosing between that
        // result and the given default happens in the helper.
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public Object put(int key, Object value) {
        // The put overloads take an int, an Integer or an Object key, and all three forward to the
        // helper. This class stores no entries of its own for them to update.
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

    @Override
    public Object remove(int key) {
        // Removal in both forms is likewise left to the helper, since this object keeps no map of
        // its own.
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }
}
