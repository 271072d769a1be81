/*
 * Wraps one static method of DataComponentTypes as a fastutil int-to-object function, so code that
 * expects an Int2ObjectFunction can look values up with get(int). get(int) sends the key to
 * DataComponentTypes._lambda$static$50 and returns its result unchanged. Every other member
 * forwards this instance and its arguments to the matching static helper in
 * Int2ObjectFunction$_CC. With no fields, instances are interchangeable and no call here modifies
 * state. Because the interface is used raw, keys are ints but values arrive as Object and need a
 * cast.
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

// Int-keyed lookup delegating to a static lambda in DataComponentTypes; all other members use the library defaults.
public final class DataComponentTypes$$ExternalSyntheticLambda129 implements Int2ObjectFunction {
   /**
    * This method alone decides what the function maps to. The key reaches the static method with
    * no range check, caching or null handling, so callers see its result, null included, exactly
    * as produced.
    */
   @Override
   public final Object get(final int key) {
      return DataComponentTypes._lambda$static$50(key);
   }

   /**
    * The andThen methods return a function that performs this lookup and then applies the given
    * function to the Object result. Passing this instance to the helper is what lets the combined
    * function reach the get(int) override above.
    */
   @Override
   public Int2ByteFunction andThenByte(final Object2ByteFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
   }

   @Override
   public Int2CharFunction andThenChar(final Object2CharFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
   }

   @Override
   public Int2DoubleFunction andThenDouble(final Object2DoubleFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
   }

   @Override
   public Int2FloatFunction andThenFloat(final Object2FloatFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
   }

   @Override
   public Int2IntFunction andThenInt(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
   }

   @Override
   public Int2LongFunction andThenLong(final Object2LongFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
   }

   @Override
   public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   @Override
   public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   @Override
   public Int2ShortFunction andThenShort(final Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }

   /**
    * apply(int) goes through the helper with this instance rather than calling DataComponentTypes
    * directly, so any change to the lookup belongs in get(int) only.
    */
   @Override
   public Object apply(final int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   /**
    * The compose methods place a key-mapping function before this lookup. The plain Function form
    * deals in boxed values, while the typed variants below turn byte, char, double, float, int,
    * long, short or object keys into an int.
    */
   @Override
   public Function compose(final Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   @Override
   public Byte2ObjectFunction composeByte(final Byte2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeByte(this, function);
   }

   @Override
   public Char2ObjectFunction composeChar(final Char2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeChar(this, function);
   }

   @Override
   public Double2ObjectFunction composeDouble(final Double2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
   }

   @Override
   public Float2ObjectFunction composeFloat(final Float2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
   }

   @Override
   public Int2ObjectFunction composeInt(final Int2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeInt(this, function);
   }

   @Override
   public Long2ObjectFunction composeLong(final Long2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeLong(this, function);
   }

   @Override
   public Object2ObjectFunction composeObject(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeObject(this, function);
   }

   @Override
   public Reference2ObjectFunction composeReference(final Reference2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeReference(this, function);
   }

   @Override
   public Short2ObjectFunction composeShort(final Short2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeShort(this, function);
   }

   /**
    * Nothing here tracks which keys exist, so for both containsKey overloads the result comes
    * entirely from the helper.
    */
   @Override
   public boolean containsKey(final int key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   @Override
   public boolean containsKey(final Object key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   /**
    * No field holds a default return value in this class, so reading or setting one is left wholly
    * to the helper.
    */
   @Override
   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }

   @Override
   public void defaultReturnValue(final Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   /**
    * A key that is boxed or typed as Object selects this overload at compile time. For example,
    * get(Integer.valueOf(7)) lands here and goes through the helper, not straight to the
    * DataComponentTypes method.
    */
   @Override
   public Object get(final Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   @Override
   public Object getOrDefault(final int key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   @Override
   public Object getOrDefault(final Object key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   /**
    * The int, Integer and Object put overloads are chosen at compile time by the caller's key
    * type, and each forwards to the helper with matching parameters. This class stores nothing, so
    * a put leaves it unchanged.
    */
   @Override
   public Object put(final int key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   @Override
   public Object put(final Integer key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   @Override
   public Object put(final Object key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   /**
    * Both remove forms are forwarded untouched. Results come from a static method rather than
    * stored entries, so there is nothing in this class for a remove to delete.
    */
   @Override
   public Object remove(final int key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   @Override
   public Object remove(final Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }
}
