/*
 * Wraps the static method DataComponentTypes._lambda$static$131 as a fastutil Int2ObjectFunction,
 * so it can go wherever an int-to-object function is expected. get(int) is the one member with its
 * own logic and sends each key directly to that method. The defaults for reading and composing
 * reach the lookup through get(int), and the defaults that would change the mapping throw. No
 * state is held, so calls can come in any order and an instance can be shared.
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

// Int lookup that delegates to DataComponentTypes; every other member uses the interface defaults.
public final class DataComponentTypes$$ExternalSyntheticLambda82 implements Int2ObjectFunction {
   /**
    * Builds a function that first does get(int) on the key and then applies after.getByte to the
    * result; the andThen methods that follow do the same for the other result types.
    */
   public Int2ByteFunction andThenByte(Object2ByteFunction after) {
      return Int2ObjectFunction.super.andThenByte(after);
   }

   public Int2CharFunction andThenChar(Object2CharFunction after) {
      return Int2ObjectFunction.super.andThenChar(after);
   }

   public Int2DoubleFunction andThenDouble(Object2DoubleFunction after) {
      return Int2ObjectFunction.super.andThenDouble(after);
   }

   public Int2FloatFunction andThenFloat(Object2FloatFunction after) {
      return Int2ObjectFunction.super.andThenFloat(after);
   }

   public Int2IntFunction andThenInt(Object2IntFunction after) {
      return Int2ObjectFunction.super.andThenInt(after);
   }

   public Int2LongFunction andThenLong(Object2LongFunction after) {
      return Int2ObjectFunction.super.andThenLong(after);
   }

   public Int2ObjectFunction andThenObject(Object2ObjectFunction after) {
      return Int2ObjectFunction.super.andThenObject(after);
   }

   public Int2ReferenceFunction andThenReference(Object2ReferenceFunction after) {
      return Int2ObjectFunction.super.andThenReference(after);
   }

   public Int2ShortFunction andThenShort(Object2ShortFunction after) {
      return Int2ObjectFunction.super.andThenShort(after);
   }

   /**
    * Delegates to get(int), so apply(n) and get(n) always agree.
    */
   public Object apply(int operand) {
      return Int2ObjectFunction.super.apply(operand);
   }

   /**
    * Applies before to the input first, then sends the Integer it returns through this function's
    * boxed lookup.
    */
   public Function compose(Function before) {
      return Int2ObjectFunction.super.compose(before);
   }

   /**
    * Each compose method converts a key of its own type into an int with before and then looks
    * that int up; for example, composeInt(k -> k * 2) followed by get(3) looks up 6.
    */
   public Byte2ObjectFunction composeByte(Byte2IntFunction before) {
      return Int2ObjectFunction.super.composeByte(before);
   }

   public Char2ObjectFunction composeChar(Char2IntFunction before) {
      return Int2ObjectFunction.super.composeChar(before);
   }

   public Double2ObjectFunction composeDouble(Double2IntFunction before) {
      return Int2ObjectFunction.super.composeDouble(before);
   }

   public Float2ObjectFunction composeFloat(Float2IntFunction before) {
      return Int2ObjectFunction.super.composeFloat(before);
   }

   public Int2ObjectFunction composeInt(Int2IntFunction before) {
      return Int2ObjectFunction.super.composeInt(before);
   }

   public Long2ObjectFunction composeLong(Long2IntFunction before) {
      return Int2ObjectFunction.super.composeLong(before);
   }

   public Object2ObjectFunction composeObject(Object2IntFunction before) {
      return Int2ObjectFunction.super.composeObject(before);
   }

   public Reference2ObjectFunction composeReference(Reference2IntFunction before) {
      return Int2ObjectFunction.super.composeReference(before);
   }

   public Short2ObjectFunction composeShort(Short2IntFunction before) {
      return Int2ObjectFunction.super.composeShort(before);
   }

   /**
    * The default reports true for every int without doing a lookup, so every key counts as
    * present.
    */
   public boolean containsKey(int key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * An Integer is unboxed into the int version and gives true; a null key gives false.
    */
   public boolean containsKey(Object key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * Stays at the interface default of null, the value get(Object) and getOrDefault compare
    * results against.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction.super.defaultReturnValue();
   }

   /**
    * The default throws UnsupportedOperationException, so the default return value stays null.
    */
   public void defaultReturnValue(Object returnValue) {
      Int2ObjectFunction.super.defaultReturnValue(returnValue);
   }

   /**
    * No checks happen here; whatever the static method returns or throws for a key reaches the
    * caller unchanged.
    */
   public final Object get(int key) {
      return DataComponentTypes._lambda$static$131(key);
   }

   /**
    * Returns null for a null key; otherwise unboxes the Integer and returns what get(int) finds,
    * since containsKey never reports a key as missing.
    */
   public Object get(Object key) {
      return Int2ObjectFunction.super.get(key);
   }

   /**
    * With containsKey true for all keys, this returns get(key) every time; getOrDefault(2, x)
    * yields get(2) even if that is null, and x is not used.
    */
   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * Gives defaultValue only for a null key and otherwise behaves like the int version.
    */
   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * The default put throws UnsupportedOperationException, so no mapping can be added.
    */
   public Object put(int key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * Unboxes the key and calls put(int, Object), so it throws the same way.
    */
   public Object put(Integer key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   public Object put(Object key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * The default remove throws UnsupportedOperationException, and the Object overload below does
    * the same.
    */
   public Object remove(int key) {
      return Int2ObjectFunction.super.remove(key);
   }

   public Object remove(Object key) {
      return Int2ObjectFunction.super.remove(key);
   }
}
