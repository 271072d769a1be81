/*
 * Exposes the static method DataComponentTypes._lambda$static$87 as a fastutil Int2ObjectFunction,
 * so it can be stored or passed wherever an int-to-object function is expected. The class has no
 * fields, holds no state, and all instances act alike. get(int) is the only method with its own
 * logic. The rest forward to Int2ObjectFunction$_CC and pass this as the receiver, so composition,
 * boxed keys and the map-like operations are handled by that helper around get(int).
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
 * The class is final and has only the implicit no-argument constructor, so nothing outside it can
 * override get(int) or attach data to an instance.
 */
public final class DataComponentTypes$$ExternalSyntheticLambda161 implements Int2ObjectFunction {
   // Delegates to the static lambda body in DataComponentTypes
   public final Object get(int key) {
      // The key is not checked, shifted or boxed on the way in, and the return value is not cached
      // or replaced on the way out. A null or an exception from the static method reaches the
      // caller unchanged, and repeated calls with the same key run it each time.
      return DataComponentTypes._lambda$static$87(key);
   }

   public Function compose(Function function) {
      // The composite runs the given boxed Function before this one, so the int passed to this
      // class is the output of that function.
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   public Int2ByteFunction andThenByte(Object2ByteFunction function) {
      // The andThen family chains a second function after this one. For example, andThenDouble(g)
      // at key 9 evaluates get(9) here and hands the object to g, and the result is g's double for
      // that object. The char, float, int, long, object, reference and short versions follow the
      // same shape.
      return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
   }

   public Int2CharFunction andThenChar(Object2CharFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
   }

   public Int2DoubleFunction andThenDouble(Object2DoubleFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
   }

   public Int2FloatFunction andThenFloat(Object2FloatFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
   }

   public Int2IntFunction andThenInt(Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
   }

   public Int2LongFunction andThenLong(Object2LongFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
   }

   public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   public Int2ShortFunction andThenShort(Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }

   public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
      // The compose family works the other way round: the given function maps its own key type to
      // an int, and that int is looked up here. For instance, if f sends the char 'a' to 12,
      // composeChar(f) at 'a' yields get(12).
      return Int2ObjectFunction$_CC.$default$composeByte(this, function);
   }

   public Char2ObjectFunction composeChar(Char2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeChar(this, function);
   }

   public Double2ObjectFunction composeDouble(Double2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
   }

   public Float2ObjectFunction composeFloat(Float2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
   }

   public Int2ObjectFunction composeInt(Int2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeInt(this, function);
   }

   public Long2ObjectFunction composeLong(Long2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeLong(this, function);
   }

   public Object2ObjectFunction composeObject(Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeObject(this, function);
   }

   public Reference2ObjectFunction composeReference(Reference2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeReference(this, function);
   }

   public Short2ObjectFunction composeShort(Short2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeShort(this, function);
   }

   public Object get(Object key) {
      // Lookup by an Object key. Unboxing, and the treatment of null or non-Integer values, belong
      // to the helper.
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   public Object remove(int key) {
      // No entries live in this class, so remove and the put overloads have nothing local to add
      // or delete. They only pass their arguments through, and any exception or return value comes
      // from the helper.
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public Object put(int key, Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(Object key, Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(Integer key, Object value) {
      // The int, Object and Integer put overloads share one helper name and differ only in key
      // type, so each kind of key has its own route into it.
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object remove(Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public boolean containsKey(Object key) {
      // The answer comes from the helper, since this class keeps no record of which keys it
      // covers.
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public void defaultReturnValue(Object value) {
      // There is no field here to store a default return value, and get(int) never consults one.
      // Changing it through this setter cannot alter what get(int) returns.
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }

   public Object getOrDefault(Object key, Object defaultValue) {
      // Whether and when defaultValue is used is up to the helper. get(int) has no fallback of its
      // own.
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public Object apply(int key) {
      // apply(int) does not call get(int) directly here. It routes through the helper, so
      // behaviour seen through the plain IntFunction view depends on that helper.
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public boolean containsKey(int key) {
      // Same as the Object-keyed containsKey above: the int-keyed check holds no logic of its own.
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }
}
