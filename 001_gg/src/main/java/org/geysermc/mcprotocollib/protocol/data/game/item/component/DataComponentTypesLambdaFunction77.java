/*
 * Adapts the static method DataComponentTypes._lambda$static$77 to fastutil's Int2ObjectFunction,
 * letting an int key be mapped to an object wherever that interface is required. Only get(int) has
 * logic here, and it passes the key on to that static method. Each remaining method hands this
 * object and its arguments to the helper of the same name prefixed $default$ in
 * Int2ObjectFunction$_CC. The class holds no fields, so no state is shared between calls or
 * instances on this side. The mapping itself, and any state behind it, lives in
 * DataComponentTypes.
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

public final class DataComponentTypesLambdaFunction77 implements Int2ObjectFunction
{

    // Reads the component value through the static lambda in DataComponentTypes
    public final Object get(int i) {
        // The key reaches DataComponentTypes unchanged and its result is returned as is. No check
        // of the key's range and no replacement of a null result happens at this point.
        return DataComponentTypes._lambda$static$77(i);
    }


    /**
     * Unboxing the key, and dealing with a null or non-Integer key, is left to the helper, since
     * the key is passed on still boxed.
     */
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    /**
     * The helper alone chooses between defaultValue and the looked-up value; no condition is
     * tested in this method.
     */
    public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * put, remove and the defaultReturnValue setter have no field in this class to change. Their
     * whole effect comes from the helper, and they cannot alter what get(int) returns here.
     */
    public Object put(int key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    public Object put(Integer key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    public Object put(Object key, Object value) {
        return Int2ObjectFunction$_CC.$default$put(this, key, value);
    }

    public Object remove(int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    /**
     * No key set is kept in this object, so containsKey reports whatever the helper computes.
     */
    public boolean containsKey(int key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    public boolean containsKey(Object key) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, key);
    }

    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    public void defaultReturnValue(Object value) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
    }

    /**
     * The Function overloads let the object serve as a java.util.function.Function; compose
     * receives the function to run first.
     */
    public Function compose(Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

    public Object apply(int key) {
        return Int2ObjectFunction$_CC.$default$apply(this, key);
    }

    /**
     * Each andThen variant takes a function from Object, the output type here, and returns an
     * int-keyed function of the type in its name. For example, andThenLong returns an
     * Int2LongFunction.
     */
    public Int2ByteFunction andThenByte(Object2ByteFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, after);
    }

    public Int2ShortFunction andThenShort(Object2ShortFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, after);
    }

    public Int2IntFunction andThenInt(Object2IntFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, after);
    }

    public Int2CharFunction andThenChar(Object2CharFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, after);
    }

    public Int2LongFunction andThenLong(Object2LongFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, after);
    }

    public Int2FloatFunction andThenFloat(Object2FloatFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, after);
    }

    public Int2DoubleFunction andThenDouble(Object2DoubleFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, after);
    }

    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, after);
    }

    public Int2ObjectFunction andThenObject(Object2ObjectFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, after);
    }

    /**
     * Each compose variant takes a function from another key type to int, whose result can key
     * this function. The returned function is keyed by that other type, as composeChar returns a
     * Char2ObjectFunction.
     */
    public Byte2ObjectFunction composeByte(Byte2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, before);
    }

    public Short2ObjectFunction composeShort(Short2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, before);
    }

    public Int2ObjectFunction composeInt(Int2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, before);
    }

    public Char2ObjectFunction composeChar(Char2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, before);
    }

    public Long2ObjectFunction composeLong(Long2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, before);
    }

    public Float2ObjectFunction composeFloat(Float2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, before);
    }

    public Double2ObjectFunction composeDouble(Double2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, before);
    }

    public Reference2ObjectFunction composeReference(Reference2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, before);
    }

    /**
     * composeObject turns an Object2IntFunction into an Object2ObjectFunction, so objects map to
     * objects through an int key.
     */
    public Object2ObjectFunction composeObject(Object2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, before);
    }
}
