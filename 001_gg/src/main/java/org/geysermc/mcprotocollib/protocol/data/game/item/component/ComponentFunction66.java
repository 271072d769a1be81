/*
 * Wraps a single static lookup in DataComponentTypes as a fastutil Int2ObjectFunction, so that an
 * int key can be turned into an object anywhere that interface is expected. get(int) passes its
 * key to DataComponentTypes._lambda$static$66 and returns the result unchanged. Every other
 * override passes this object and its own arguments to the static method of the same name in
 * Int2ObjectFunction$_CC and returns whatever that method gives back. The class declares no
 * fields, so instances share no state and need no particular order of calls.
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
 * Implements the interface in raw form. Keys are primitive ints, but values come back as plain
 * Object, so callers must cast what get or apply return. Because the class is final and has no
 * fields, every instance behaves the same as any other.
 */
public final class ComponentFunction66 implements Int2ObjectFunction {
    /**
     * By the fastutil contract, each andThen overload gives a function that runs this lookup and
     * then applies the given function to the object it produces. The overloads differ only in the
     * primitive type of the final result, from byte through short, and the work is left to
     * Int2ObjectFunction$_CC.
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
     * apply(int) is the java.util.function.IntFunction entry point that fastutil's interface also
     * carries. Here it does not call get(int) directly; it goes through Int2ObjectFunction$_CC
     * like the other defaults.
     */
    @Override
    public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    /**
     * compose takes a plain java.util.function.Function, whose result must be an Integer key. The
     * composeByte through composeShort overloads take a fastutil function that first maps a key of
     * another type to an int, for example a Long2IntFunction for composeLong, before this lookup
     * runs.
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
     * There are two overloads. By Java's rules, an int argument selects containsKey(int), and a
     * boxed Integer selects containsKey(Object), because that needs no unboxing.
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
     * The getter and the setter both defer to Int2ObjectFunction$_CC. This class has no field of
     * its own in which to keep a default value.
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
     * This is the one method here with its own behaviour. The key goes straight to
     * DataComponentTypes._lambda$static$66, with no range check, caching or null test in between.
     * Any key, including a negative one, reaches that method, and whatever it returns or throws
     * reaches the caller as is.
     */
    @Override
    public final Object get(int i) {
        return DataComponentTypes._lambda$static$66(i);
    }

    /**
     * Overload choice matters here. get(5) binds to get(int) above, while get(Integer.valueOf(5))
     * binds to this method, because passing an Integer as an Object needs no unboxing.
     */
    @Override
    public Object get(Object o) {
        return Int2ObjectFunction$_CC.$default$get(this, o);
    }

    @Override
    public Object getOrDefault(int i, Object o) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, i, o);
    }

    @Override
    public Object getOrDefault(Object o, Object o1) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, o, o1);
    }

    /**
     * There are three put overloads. An int key selects put(int, Object), an Integer key selects
     * put(Integer, Object), and any other reference selects put(Object, Object). None of them can
     * keep an entry in this object, since it has no fields.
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
     * As with put, an int key selects remove(int), and a boxed key selects remove(Object). Both
     * defer to Int2ObjectFunction$_CC.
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
