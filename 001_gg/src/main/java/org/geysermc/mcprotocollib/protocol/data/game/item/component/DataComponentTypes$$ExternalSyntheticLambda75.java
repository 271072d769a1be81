/*
 * Exposes DataComponentTypes._lambda$static$126 through fastutil's Int2ObjectFunction interface,
 * letting it stand in wherever an int-to-object function is required. The one piece of real logic
 * is get(int). All other methods defer to the interface defaults, which themselves funnel reads
 * into get(int). The class keeps no fields, so one instance behaves like another, and any attempt
 * to store or remove a mapping throws UnsupportedOperationException.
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

public final class DataComponentTypes$$ExternalSyntheticLambda75 implements Int2ObjectFunction {

   // Looks the value up through the matching static lambda in DataComponentTypes
   public final Object get(int key) {
      // The key is passed through unchanged and the result returned as is; no value is kept
      // between calls.
      return DataComponentTypes._lambda$static$126(key);
   }

   /**
    * andThenByte(f) gives a function whose getByte(k) is f.getByte(get(k)); the andThen methods
    * that follow use the same pattern for their result types.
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
    * This is IntFunction's entry point; the default just calls get(int).
    */
   public Object apply(int key) {
      return Int2ObjectFunction.super.apply(key);
   }

   /**
    * The returned function runs the given Function first and uses its Integer output as the key
    * for this lookup.
    */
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
    * With g mapping 1 to 7, composeInt(g) gives a function whose get(1) equals get(7) here.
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
    * Defaults to true for every key, so lookups through get(Object) and getOrDefault treat any key
    * as present.
    */
   public boolean containsKey(int key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   public boolean containsKey(Object key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * Stays null; the fallback paths compare a lookup result to it before consulting containsKey.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction.super.defaultReturnValue();
   }

   /**
    * Changing the default value is unsupported and throws UnsupportedOperationException.
    */
   public void defaultReturnValue(Object returnValue) {
      Int2ObjectFunction.super.defaultReturnValue(returnValue);
   }

   /**
    * The boxed key is unboxed and sent to get(int), and the result is returned even when it is
    * null.
    */
   public Object get(Object key) {
      return Int2ObjectFunction.super.get(key);
   }

   /**
    * Trace: getOrDefault(2, d) gets v = get(2); a null v equals defaultReturnValue(), yet
    * containsKey(2) is true, so null comes back and d is not returned.
    */
   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * No storage exists behind this function, so the default throws UnsupportedOperationException.
    */
   public Object put(int key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * Unboxes the key, checks containsKey and then calls put(int, Object), so it throws the same
    * way.
    */
   public Object put(Integer key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   public Object put(Object key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * Like put, removal throws UnsupportedOperationException; remove(Object) finds the unboxed key
    * present and calls this method.
    */
   public Object remove(int key) {
      return Int2ObjectFunction.super.remove(key);
   }

   public Object remove(Object key) {
      return Int2ObjectFunction.super.remove(key);
   }
}
