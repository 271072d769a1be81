/*
 * Resolves an int key to an object through a single static method of MetadataTypes and offers the
 * result through the fastutil Int2ObjectFunction interface. The class holds no state, so all
 * instances are alike and can be shared freely. The map-style and composition members all fall
 * back to default bodies in Int2ObjectFunction$_CC; the lookup paths among them end in get(int),
 * and no value is cached between calls.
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

// Int-keyed lookup that delegates get(int) to MetadataTypes; all other members use the interface defaults.
public final class MetadataTypes$$ExternalSyntheticLambda48 implements Int2ObjectFunction {
    /**
     * The composed Function applies before to its input and then looks up the boxed Integer it
     * yields here.
     */
    @Override
    public Function compose(Function before) {
        return Int2ObjectFunction$_CC.$default$compose(this, before);
    }

    /**
     * The andThen variants below chain an after-function onto the looked-up object; the combined
     * function calls MetadataTypes again on every use instead of once when it is built.
     */
    @Override
    public Int2DoubleFunction andThenDouble(Object2DoubleFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenDouble(this, after);
    }

    @Override
    public Int2FloatFunction andThenFloat(Object2FloatFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenFloat(this, after);
    }

    @Override
    public Int2LongFunction andThenLong(Object2LongFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenLong(this, after);
    }

    @Override
    public Int2CharFunction andThenChar(Object2CharFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenChar(this, after);
    }

    @Override
    public Int2ShortFunction andThenShort(Object2ShortFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenShort(this, after);
    }

    @Override
    public Int2IntFunction andThenInt(Object2IntFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenInt(this, after);
    }

    @Override
    public Int2ObjectFunction andThenObject(Object2ObjectFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenObject(this, after);
    }

    @Override
    public Int2ReferenceFunction andThenReference(Object2ReferenceFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenReference(this, after);
    }

    @Override
    public Int2ByteFunction andThenByte(Object2ByteFunction after) {
        return Int2ObjectFunction$_CC.$default$andThenByte(this, after);
    }

    /**
     * The compose variants below put a key conversion in front of this lookup. For example, a
     * Short2IntFunction that doubles its input makes short key 5 resolve through get(10).
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeByte(this, before);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeShort(this, before);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeChar(this, before);
    }

    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeInt(this, before);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeFloat(this, before);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeLong(this, before);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeDouble(this, before);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeObject(this, before);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction before) {
        return Int2ObjectFunction$_CC.$default$composeReference(this, before);
    }

    /**
     * The default apply hands rawKey to get(int), so treating this object as a plain int-to-object
     * function gives the same result as calling get directly.
     */
    @Override
    public Object apply(int rawKey) {
        return Int2ObjectFunction$_CC.$default$apply(this, rawKey);
    }

    /**
     * This class has nowhere to keep a default return value, so both defaultReturnValue forms rely
     * only on the interface.
     */
    @Override
    public Object defaultReturnValue() {
        return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
    }

    @Override
    public void defaultReturnValue(Object rv) {
        Int2ObjectFunction$_CC.$default$defaultReturnValue(this, rv);
    }

    /**
     * Boxed-key overloads such as get(Object), getOrDefault and the Object or Integer forms of
     * put, remove and containsKey are handled by the interface defaults, not by code in this
     * class.
     */
    @Override
    public Object get(Object key) {
        return Int2ObjectFunction$_CC.$default$get(this, key);
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    @Override
    public Object getOrDefault(int key, Object defaultValue) {
        return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
    }

    /**
     * No put form can store anything here, so results from get(int) are unaffected by it.
     */
    @Override
    public Object put(Integer key, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, key, v);
    }

    @Override
    public Object put(int key, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, key, v);
    }

    @Override
    public Object put(Object key, Object v) {
        return Int2ObjectFunction$_CC.$default$put(this, key, v);
    }

    @Override
    public Object remove(Object key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    @Override
    public Object remove(int key) {
        return Int2ObjectFunction$_CC.$default$remove(this, key);
    }

    @Override
    public boolean containsKey(Object k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    /**
     * This class does not route containsKey to MetadataTypes; it is answered by the default alone.
     */
    @Override
    public boolean containsKey(int k) {
        return Int2ObjectFunction$_CC.$default$containsKey(this, k);
    }

    /**
     * The key is passed unchanged to MetadataTypes._lambda$static$29, and that result is returned
     * directly; any handling of unexpected keys belongs to that method.
     */
    @Override
    public final Object get(int k) {
        return MetadataTypes._lambda$static$29(k);
    }
}
