/*
 * Exposes the static method DataComponentTypes._lambda$static$12 through fastutil's
 * Int2ObjectFunction interface, so callers that take an int-keyed function can use it. get(int)
 * hands each key directly to that method, and it is the only member that does not fall back to a
 * default. The defaults for lookup and composition reach that method through get(int), while the
 * defaults that would change the mapping throw. No fields are kept, so instances can be shared and
 * their methods called in any order.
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
public final class DataComponentTypes$$ExternalSyntheticLambda83 implements Int2ObjectFunction {
   /**
    * Gives back a function that runs get(int) on the key and passes the result to after.getByte;
    * the andThen variants below differ only in the result type.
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
    * Same result as get(int) for the same key.
    */
   public Object apply(int operand) {
      return Int2ObjectFunction.super.apply(operand);
   }

   /**
    * The input goes through before first, and the Integer that comes back is then looked up by
    * this function.
    */
   public Function compose(Function before) {
      return Int2ObjectFunction.super.compose(before);
   }

   /**
    * Each compose method first maps a key of its own type to an int with before and then looks
    * that int up; for example, composeInt(k -> k - 1) followed by get(10) looks up 9.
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
    * The default answer is true for every int, and no lookup is made.
    */
   public boolean containsKey(int key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * Unboxes an Integer into the int version, so it is true for any Integer and false only for
    * null.
    */
   public boolean containsKey(Object key) {
      return Int2ObjectFunction.super.containsKey(key);
   }

   /**
    * The interface default, null, which get(Object) and getOrDefault use as their comparison
    * value.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction.super.defaultReturnValue();
   }

   /**
    * Throws UnsupportedOperationException through the default, so the null above is fixed.
    */
   public void defaultReturnValue(Object returnValue) {
      Int2ObjectFunction.super.defaultReturnValue(returnValue);
   }

   /**
    * Forwards the key as is; results and exceptions for any key come from the static method.
    */
   public final Object get(int key) {
      return DataComponentTypes._lambda$static$12(key);
   }

   /**
    * A null key gives null; an Integer key is unboxed, looked up with get(int), and that value is
    * returned because every key counts as contained.
    */
   public Object get(Object key) {
      return Int2ObjectFunction.super.get(key);
   }

   /**
    * Because containsKey is true for all keys, this returns get(key) and never defaultValue;
    * getOrDefault(0, x) gives get(0) even if that is null.
    */
   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * Returns defaultValue for a null key and otherwise matches the int version.
    */
   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction.super.getOrDefault(key, defaultValue);
   }

   /**
    * The default put throws UnsupportedOperationException, so the mapping cannot be changed.
    */
   public Object put(int key, Object value) {
      return Int2ObjectFunction.super.put(key, value);
   }

   /**
    * Unboxes the key and forwards to put(int, Object), so it throws the same exception.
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
