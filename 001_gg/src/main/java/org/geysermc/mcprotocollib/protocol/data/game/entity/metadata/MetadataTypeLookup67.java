/*
 * Presents the static method MetadataTypes._lambda$static$6 as a fastutil Int2ObjectFunction, so
 * it can be handed to code expecting an int-keyed object function. Each lookup enters through
 * get(int), which forwards the int key to that method unchanged and returns its result. The other
 * interface methods each delegate to the same-named static in Int2ObjectFunction$_CC, supplying
 * this instance. There are no fields, so calls never share state and every instance answers alike.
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
 * The class is final and holds nothing; only get(int) has logic of its own, and the rest delegates
 * to Int2ObjectFunction$_CC.
 */
public final class MetadataTypeLookup67 implements Int2ObjectFunction {
    /**
     * Each andThen variant puts a converter after this lookup, turning the object found for an int
     * key into a byte, char, long, short or other value. The chained function keeps this instance
     * as its first step.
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
     * apply(int) reaches the lookup only through Int2ObjectFunction$_CC.$default$apply, which
     * receives this instance.
     */
    @Override
    public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    /**
     * The given function is applied first, per java.util.function.Function composition, and its
     * output is the key for this lookup.
     */
    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * Every primitive compose variant converts its key to an int before the lookup. Given
     * composeLong with a function mapping 10 to 2, the resulting function's get(10) equals get(2)
     * here.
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
     * Key presence is never tracked by this class, so both containsKey overloads depend on
     * Int2ObjectFunction$_CC for their answer.
     */
    @Override
    public boolean containsKey(int i) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, i);
    }

    @Override
    public boolean containsKey(Object o) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, o);
    }

    /**
     * There is no stored default return value here; both accessors delegate to
     * Int2ObjectFunction$_CC.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object o) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, o);
    }

    /**
     * No bounds check precedes the call, so what happens for negative or unknown keys is up to
     * MetadataTypes._lambda$static$6.
     */
    @Override
    public final Object get(int i) {
        Object objApply;
        // Its return value, null included, passes through untouched, and any exception it raises
        // propagates to the caller.
        objApply = MetadataTypes._lambda$static$6(i);
        return objApply;
    }

    @Override
    public Object get(Object o) {
        return Int2ObjectFunction$_CC.$default$get(this, o);
    }

    /**
     * The fallback argument is not examined here; both getOrDefault overloads forward to
     * Int2ObjectFunction$_CC.
     */
    @Override
    public Object getOrDefault(int i, Object o) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, i, o);
    }

    @Override
    public Object getOrDefault(Object o, Object o1) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, o, o1);
    }

    /**
     * Whether the key arrives as int, Integer or Object, put stores nothing in this field-free
     * class, and the result depends on Int2ObjectFunction$_CC.
     */
    @Override
    public Object put(int i, Object o) {
        return Int2ObjectFunction$_CC.$default$put(this, i, o);
    }

    @Override
    public Object put(Integer integer, Object o) {
        return Int2ObjectFunction$_CC.$default$put(this, integer, o);
    }

    @Override
    public Object put(Object o, Object o1) {
        return Int2ObjectFunction$_CC.$default$put(this, o, o1);
    }

    /**
     * Neither remove overload alters anything here; each passes this instance on to
     * Int2ObjectFunction$_CC.
     */
    @Override
    public Object remove(int i) {
        return Int2ObjectFunction$_CC.$default$remove(this, i);
    }

    @Override
    public Object remove(Object o) {
        return Int2ObjectFunction$_CC.$default$remove(this, o);
    }
}
