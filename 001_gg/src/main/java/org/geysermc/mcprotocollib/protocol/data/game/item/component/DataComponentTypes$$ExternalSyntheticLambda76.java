/*
 * Turns DataComponentTypes._lambda$static$127 into a fastutil Int2ObjectFunction object that other
 * code can accept as an int-keyed lookup. get(int) is where the work happens. Every other method
 * forwards to an interface default, and the read-side defaults call back into get(int). Without
 * fields the class shares no state between instances or calls, and the mutating defaults throw
 * UnsupportedOperationException.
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
 * Uses the raw Int2ObjectFunction type, so every lookup result is declared as plain Object.
 */
public final class DataComponentTypes$$ExternalSyntheticLambda76 implements Int2ObjectFunction {

   // Looks the value up through the matching static lambda in DataComponentTypes
   public final Object get(int key) {
      // Each call goes straight to the static method with the caller's key; repeated calls with
      // one key run it again rather than reusing a result.
      return DataComponentTypes._lambda$static$127(key);
   }

   /**
    * andThenByte(f).getByte(k) evaluates get(k) here and then f.getByte on that value; the other
    * andThen methods build chains the same way.
    */
   public Int2ByteFunction andThenByte(Object2ByteFunction function) {
      return Int2ObjectFunction.super.andThenByte(function);
   }

   public Int2CharFunction andThenChar(Object2CharFunction function) {
      return Int2ObjectFunction.super.andThenChar(function);
   }

   public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
      return Int2ObjectFunction.super.andThenDouble(function);
   }

   public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
      return Int2ObjectFunction.super.andThenFloat(function);
   }

   public Int2IntFunction andThenInt(Object2IntFunction function) {
      return Int2ObjectFunction.super.andThenInt(function);
   }

   public Int2LongFunction andThenLong(Object2LongFunction function) {
      return Int2ObjectFunction.super.andThenLong(function);
   }

   /**
    * andThenObject keeps the result an object but passes it through f.get, e.g. get(4) and then
    * f.get of that value.
    */
   public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
      return Int2ObjectFunction.super.andThenObject(function);
   }

   public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
      return Int2ObjectFunction.super.andThenReference(function);
   }

   public Int2ShortFunction andThenShort(Object2ShortFunction function) {
      return Int2ObjectFunction.super.andThenShort(function);
   }

   /**
    * The default forwards to get(int), so apply(k) and get(k) always agree.
    */
   public Object apply(int key) {
      return Int2ObjectFunction.super.apply(key);
   }

   public Function compose(Function function) {
      return Int2ObjectFunction.super.compose(function);
   }

   public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
      return Int2ObjectFunction.super.composeByte(function);
   }

   public Char2ObjectFunction composeChar(Char2IntFunction function) {
      return Int2ObjectFunction.super.composeChar(function);
   }

   public Double2ObjectFunction composeDouble(Double2IntFunction function) {
      return Int2ObjectFunction.super.composeDouble(function);
   }

   public Float2ObjectFunction composeFloat(Float2IntFunction function) {
      return Int2ObjectFunction.super.composeFloat(function);
   }

   /**
    * composeInt(g).get(k) first maps k through g.get and then looks up the result here, e.g. k = 2
    * with g.get(2) = 9 becomes get(9).
    */
   public Int2ObjectFunction composeInt(Int2IntFunction function) {
      return Int2ObjectFunction.super.composeInt(function);
   }

   public Long2ObjectFunction composeLong(Long2IntFunction function) {
      return Int2ObjectFunction.super.composeLong(function);
   }

   public Object2ObjectFunction composeObject(Object2IntFunction function) {
      return Int2ObjectFunction.super.composeObject(function);
   }

   public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
      return Int2ObjectFunction.super.composeReference(function);
   }

   public Short2ObjectFunction composeShort(Short2IntFunction function) {
      return Int2ObjectFunction.super.composeShort(function);
   }

   /**
    * Defaults to true for any int, including negative ones, so the getOrDefault fallback below is
    * never taken for an int key.
    */
   public boolean containsKey(int key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   public boolean containsKey(Object key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * Returns null, which a lookup result is compared against before containsKey is consulted.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction.super.defaultReturnValue();
   }

   /**
    * Throws UnsupportedOperationException, since the default value cannot be changed here.
    */
   public void defaultReturnValue(Object returnValue) {
      Int2ObjectFunction.super.defaultReturnValue(returnValue);
   }

   /**
    * Routes the unboxed Integer key through get(int) and returns whatever that yields, null
    * included.
    */
   public Object get(Object key) {
      return Int2ObjectFunction.super.get(key);
   }

   /**
    * Example: for getOrDefault(8, d), get(8) is called once; even a null result is returned, since
    * containsKey(8) is true, and d is dropped.
    */
   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * Storing a mapping is not supported; the default throws UnsupportedOperationException.
    */
   public Object put(int key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * After unboxing, this overload checks containsKey and calls put(int, Object), which throws.
    */
   public Object put(Integer key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   public Object put(Object key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * Throws UnsupportedOperationException; remove(Object) reaches it because the unboxed key
    * always counts as present.
    */
   public Object remove(int key) {
      return Int2ObjectFunction.super.remove(key);
   }

   public Object remove(Object key) {
      return Int2ObjectFunction.super.remove(key);
   }
}
