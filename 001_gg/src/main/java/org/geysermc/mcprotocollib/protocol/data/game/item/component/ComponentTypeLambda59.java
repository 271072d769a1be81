/*
 * Adapts the static method DataComponentTypes._lambda$static$59 into a fastutil
 * Int2ObjectFunction, so code that expects an int-keyed function object can call it. Only get(int)
 * has its own body. Every other member forwards to the interface default through
 * Int2ObjectFunction.super, and the defaults for apply and the andThen and compose forms lead back
 * into get(int). The class holds no fields, so every result comes from the static method.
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
 * Unchecked warnings are suppressed because the interface is used as a raw type, so the forwarding
 * calls below take and return plain Object and raw function types.
 */
@SuppressWarnings("unchecked")
public final class ComponentTypeLambda59 implements Int2ObjectFunction {

    // Delegates the lookup to the matching static lambda in DataComponentTypes.
    @Override
    public final Object get(int value) {
        // The key is passed on unchanged, with no range check and no caching. Any value, null or
        // exception from the static method goes straight back to the caller.
        return DataComponentTypes._lambda$static$59(value);
    }

    /**
     * Both containsKey forms keep the interface default rather than asking the static method, so
     * they say nothing about which keys that method really handles.
     */
    @Override public boolean containsKey(int key) {return Int2ObjectFunction.super.containsKey(key);}
    @Override public boolean containsKey(Object key) {return Int2ObjectFunction.super.containsKey(key);}
    /**
     * Reading and setting the default return value both fall through to the interface, since no
     * field here could store a replacement.
     */
    @Override public Object defaultReturnValue() {return Int2ObjectFunction.super.defaultReturnValue();}
    @Override public void defaultReturnValue(Object rv) {Int2ObjectFunction.super.defaultReturnValue(rv);}
    /**
     * The put and remove overloads, boxed forms included, keep the fastutil defaults, which reject
     * changes with UnsupportedOperationException. That leaves the static method as the only source
     * of mappings.
     */
    @Override public Object put(int key, Object value) {return Int2ObjectFunction.super.put(key, value);}
    @Override public Object get(Object key) {return Int2ObjectFunction.super.get(key);}
    @Override public Object getOrDefault(int key, Object defaultValue) {return Int2ObjectFunction.super.getOrDefault(key, defaultValue);}
    @Override public Object remove(int key) {return Int2ObjectFunction.super.remove(key);}
    @Override public Object put(Integer key, Object value) {return Int2ObjectFunction.super.put(key, value);}
    @Override public Object getOrDefault(Object key, Object defaultValue) {return Int2ObjectFunction.super.getOrDefault(key, defaultValue);}
    @Override public Object remove(Object key) {return Int2ObjectFunction.super.remove(key);}
    @Override public Object put(Object key, Object value) {return Int2ObjectFunction.super.put(key, value);}
    /**
     * The fastutil default for this IntFunction entry point calls get(int), so it yields the same
     * value as a direct lookup.
     */
    @Override public Object apply(int k) {return Int2ObjectFunction.super.apply(k);}
    /**
     * Each andThen variant returns a new function that calls get(int) here and then passes the
     * result to s, producing the named primitive or reference type. This object is left unchanged.
     */
    @Override public Int2ByteFunction andThenByte(Object2ByteFunction s) {return Int2ObjectFunction.super.andThenByte(s);}
    @Override public Int2ShortFunction andThenShort(Object2ShortFunction s) {return Int2ObjectFunction.super.andThenShort(s);}
    @Override public Int2IntFunction andThenInt(Object2IntFunction s) {return Int2ObjectFunction.super.andThenInt(s);}
    @Override public Int2LongFunction andThenLong(Object2LongFunction s) {return Int2ObjectFunction.super.andThenLong(s);}
    @Override public Int2CharFunction andThenChar(Object2CharFunction s) {return Int2ObjectFunction.super.andThenChar(s);}
    @Override public Int2FloatFunction andThenFloat(Object2FloatFunction s) {return Int2ObjectFunction.super.andThenFloat(s);}
    @Override public Int2DoubleFunction andThenDouble(Object2DoubleFunction s) {return Int2ObjectFunction.super.andThenDouble(s);}
    @Override public Int2ObjectFunction andThenObject(Object2ObjectFunction s) {return Int2ObjectFunction.super.andThenObject(s);}
    @Override public Int2ReferenceFunction andThenReference(Object2ReferenceFunction s) {return Int2ObjectFunction.super.andThenReference(s);}

    /**
     * Returns a function that applies s first and feeds its result to this one.
     */
    @Override
    public Function compose(Function s) {
        return Int2ObjectFunction.super.compose(s);
    }

    /**
     * Puts an int-to-int step in front of the lookup. For example, if s maps 3 to 7, the returned
     * function's get(3) gives DataComponentTypes._lambda$static$59(7).
     */
    @Override
    public Int2ObjectFunction composeInt(Int2IntFunction s) {
        return Int2ObjectFunction.super.composeInt(s);
    }

    /**
     * This and the compose variants below do the same for byte, short, float, char, double, long,
     * object and reference keys. Each one turns its key into an int through s before the lookup
     * here.
     */
    @Override
    public Byte2ObjectFunction composeByte(Byte2IntFunction s) {
        return Int2ObjectFunction.super.composeByte(s);
    }

    @Override
    public Short2ObjectFunction composeShort(Short2IntFunction s) {
        return Int2ObjectFunction.super.composeShort(s);
    }

    @Override
    public Float2ObjectFunction composeFloat(Float2IntFunction s) {
        return Int2ObjectFunction.super.composeFloat(s);
    }

    @Override
    public Char2ObjectFunction composeChar(Char2IntFunction s) {
        return Int2ObjectFunction.super.composeChar(s);
    }

    @Override
    public Double2ObjectFunction composeDouble(Double2IntFunction s) {
        return Int2ObjectFunction.super.composeDouble(s);
    }

    @Override
    public Long2ObjectFunction composeLong(Long2IntFunction s) {
        return Int2ObjectFunction.super.composeLong(s);
    }

    @Override
    public Object2ObjectFunction composeObject(Object2IntFunction s) {
        return Int2ObjectFunction.super.composeObject(s);
    }

    @Override
    public Reference2ObjectFunction composeReference(Reference2IntFunction s) {
        return Int2ObjectFunction.super.composeReference(s);
    }
}
