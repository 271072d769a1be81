/*
 * Resolves an int key to an object by handing it to MetadataTypes._lambda$static$32. The class
 * declares no fields and therefore carries no state, so all instances behave the same. Every other
 * method forwards this instance to the matching static method of Int2ObjectFunction$_CC. Those
 * library routines call back into get(int), so composed, boxed and direct lookups all pass through
 * that one static call. Write operations end in library code that rejects them, keeping the
 * mapping read-only.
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

/* Int2ObjectFunction backed by a static lambda in MetadataTypes; all other members use the interface defaults. */
public final class MetadataValueFunction32 implements Int2ObjectFunction {
    /**
     * The key is forwarded unchanged, so any treatment of unknown or out-of-range keys happens
     * inside the called method. Changing this target alters the results of the composed and boxed
     * methods too.
     */
    @Override
    public final Object get(int i) {
        return MetadataTypes._lambda$static$32(i);
    }

    /**
     * Each andThen variant returns a function that runs get(int) first and passes the object on to
     * the supplied converter: andThenInt(f).get(7) gives f.getInt(get(7)).
     */
    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction object2ByteFunction) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, object2ByteFunction);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction object2CharFunction) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, object2CharFunction);
    }

    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction object2DoubleFunction) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, object2DoubleFunction);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction object2FloatFunction) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, object2FloatFunction);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, object2IntFunction);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction object2LongFunction) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, object2LongFunction);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction object2ObjectFunction) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, object2ObjectFunction);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction object2ReferenceFunction) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, object2ReferenceFunction);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction object2ShortFunction) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, object2ShortFunction);
    }

    /**
     * apply(int) is the java.util.function.IntFunction entry point and resolves to get(int), so
     * generic functional code obtains the same values.
     */
    @Override
    public Object apply(int i) {
        return Int2ObjectFunction$_CC.$default$apply(this, i);
    }

    @Override
    public Function compose(Function function) {
        return Int2ObjectFunction$_CC.$default$compose(this, function);
    }

    /**
     * Each compose variant evaluates the supplied key function first and looks up its int result
     * here; composeInt with k -> k + 1 makes the composed get(5) return get(6).
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction byte2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, byte2IntFunction);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction char2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, char2IntFunction);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction double2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, double2IntFunction);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction float2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, float2IntFunction);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction int2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, int2IntFunction);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction long2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, long2IntFunction);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction object2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, object2IntFunction);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction reference2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, reference2IntFunction);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction short2IntFunction) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, short2IntFunction);
    }

    /**
     * The library default reports true for any int key, because a plain function has no key set,
     * so this gives no hint of which keys the static lambda handles.
     */
    @Override
    public boolean containsKey(int i) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, i);
    }

    /**
     * A null boxed key yields false; any other key is unboxed and checked by the int form, which
     * yields true.
     */
    @Override
    public boolean containsKey(Object object) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, object);
    }

    /**
     * No field keeps a default return value, so the getter gives the library default of null and
     * the setter below cannot retain one; under fastutil's defaults the setter throws
     * UnsupportedOperationException.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object object) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, object);
    }

    /**
     * A null key returns null. Any other key is cast to Integer, so a non-Integer key throws
     * ClassCastException, and it is then unboxed into get(int). As containsKey is always true, an
     * Integer key returns exactly what get(int) does, null included.
     */
    @Override
    public Object get(Object object) {
        return Int2ObjectFunction$_CC.$default$get(this, object);
    }

    /**
     * The fallback is chosen only when the looked-up value is the same object as the default
     * return value and containsKey is false. containsKey is always true here, so getOrDefault(3,
     * x) returns get(3) even when that is null.
     */
    @Override
    public Object getOrDefault(int i, Object object) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, i, object);
    }

    @Override
    public Object getOrDefault(Object object, Object object2) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, object, object2);
    }

    /**
     * All put and remove overloads end in the library's primitive put or remove, which throw
     * UnsupportedOperationException, so no entry can be added, replaced or removed.
     */
    @Override
    public Object put(int i, Object object) {
        return Int2ObjectFunction$_CC.$default$put(this, i, object);
    }

    @Override
    public Object put(Integer num, Object object) {
        return Int2ObjectFunction$_CC.$default$put(this, num, object);
    }

    @Override
    public Object put(Object object, Object object2) {
        return Int2ObjectFunction$_CC.$default$put(this, object, object2);
    }

    @Override
    public Object remove(int i) {
        return Int2ObjectFunction$_CC.$default$remove(this, i);
    }

    @Override
    public Object remove(Object object) {
        return Int2ObjectFunction$_CC.$default$remove(this, object);
    }
}
