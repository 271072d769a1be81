/*
 * Maps an int key to an object by passing every get(int) call to
 * DataComponentTypes._lambda$static$108, and keeps the fastutil Int2ObjectFunction defaults for
 * everything else, each called explicitly through Int2ObjectFunction.super. The class is final and
 * has no fields, so one instance can be shared and its methods need no call order. The library
 * defaults for apply, getOrDefault and the andThen and compose wrappers look values up through
 * get(int), so editing that one line changes every lookup path.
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
 * Results depend only on the arguments and the static helper; no instance holds a mapping of its
 * own.
 */
public final class ComponentIntFunction186 implements Int2ObjectFunction {
   /**
    * Each andThen variant returns a new function that first calls get(int) here and then passes
    * the object to the given function; for example andThenInt(g).get(3) yields g.getInt(get(3)).
    */
   public Int2ByteFunction andThenByte(final Object2ByteFunction function) {
      return Int2ObjectFunction.super.andThenByte(function);
   }

   public Int2CharFunction andThenChar(final Object2CharFunction function) {
      return Int2ObjectFunction.super.andThenChar(function);
   }

   public Int2DoubleFunction andThenDouble(final Object2DoubleFunction function) {
      return Int2ObjectFunction.super.andThenDouble(function);
   }

   public Int2FloatFunction andThenFloat(final Object2FloatFunction function) {
      return Int2ObjectFunction.super.andThenFloat(function);
   }

   public Int2IntFunction andThenInt(final Object2IntFunction function) {
      return Int2ObjectFunction.super.andThenInt(function);
   }

   public Int2LongFunction andThenLong(final Object2LongFunction function) {
      return Int2ObjectFunction.super.andThenLong(function);
   }

   public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
      return Int2ObjectFunction.super.andThenObject(function);
   }

   public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
      return Int2ObjectFunction.super.andThenReference(function);
   }

   public Int2ShortFunction andThenShort(final Object2ShortFunction function) {
      return Int2ObjectFunction.super.andThenShort(function);
   }

   /**
    * The IntFunction entry point; the inherited default answers with get(key), so it returns
    * exactly what the helper returns.
    */
   public Object apply(final int key) {
      return Int2ObjectFunction.super.apply(key);
   }

   /**
    * Each compose variant runs the given function first to produce an int key, then looks that key
    * up here; composeInt(h).get(3) yields get(h.get(3)).
    */
   public Function compose(final Function function) {
      return Int2ObjectFunction.super.compose(function);
   }

   public Byte2ObjectFunction composeByte(final Byte2IntFunction function) {
      return Int2ObjectFunction.super.composeByte(function);
   }

   public Char2ObjectFunction composeChar(final Char2IntFunction function) {
      return Int2ObjectFunction.super.composeChar(function);
   }

   public Double2ObjectFunction composeDouble(final Double2IntFunction function) {
      return Int2ObjectFunction.super.composeDouble(function);
   }

   public Float2ObjectFunction composeFloat(final Float2IntFunction function) {
      return Int2ObjectFunction.super.composeFloat(function);
   }

   public Int2ObjectFunction composeInt(final Int2IntFunction function) {
      return Int2ObjectFunction.super.composeInt(function);
   }

   public Long2ObjectFunction composeLong(final Long2IntFunction function) {
      return Int2ObjectFunction.super.composeLong(function);
   }

   public Object2ObjectFunction composeObject(final Object2IntFunction function) {
      return Int2ObjectFunction.super.composeObject(function);
   }

   public Reference2ObjectFunction composeReference(final Reference2IntFunction function) {
      return Int2ObjectFunction.super.composeReference(function);
   }

   public Short2ObjectFunction composeShort(final Short2IntFunction function) {
      return Int2ObjectFunction.super.composeShort(function);
   }

   /**
    * The library default reports true for every int key, whatever the helper would return for it.
    */
   public boolean containsKey(final int key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   public boolean containsKey(final Object key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * With no override this stays at the library default of null, and the setter below throws
    * UnsupportedOperationException, so it cannot be changed.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction.super.defaultReturnValue();
   }

   public void defaultReturnValue(final Object value) {
      Int2ObjectFunction.super.defaultReturnValue(value);
   }

   /**
    * The only method with its own logic: the key goes unchanged to
    * DataComponentTypes._lambda$static$108, and its result is returned as is, with no caching or
    * range check here.
    */
   public final Object get(final int key) {
      return DataComponentTypes._lambda$static$108(key);
   }

   public Object get(final Object key) {
      return Int2ObjectFunction.super.get(key);
   }

   /**
    * Because containsKey is true for every key, there is no fallback: getOrDefault(5, d) returns
    * get(5) even when that is null or equals the default return value.
    */
   public Object getOrDefault(final int key, final Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   public Object getOrDefault(final Object key, final Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * The helper fixes the mapping; the library default for put throws
    * UnsupportedOperationException, and the boxed overloads end up in the same place.
    */
   public Object put(final int key, final Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   public Object put(final Integer key, final Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   public Object put(final Object key, final Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * remove keeps the library default, which throws UnsupportedOperationException rather than
    * dropping a key.
    */
   public Object remove(final int key) {
      return Int2ObjectFunction.super.remove(key);
   }

   public Object remove(final Object key) {
      return Int2ObjectFunction.super.remove(key);
   }
}
