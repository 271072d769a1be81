/*
 * Exposes DataComponentTypes._lambda$static$26 through fastutil's Int2ObjectFunction interface.
 * Only get(int) has its own body. All other methods call the matching static helper in
 * Int2ObjectFunction$_CC, passing this instance before the caller's arguments. With no fields
 * declared, every instance is stateless and interchangeable.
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

// Int-keyed lookup that delegates get(int) to a static lambda in DataComponentTypes.
public final class DataComponentTypes$$ExternalSyntheticLambda99 implements Int2ObjectFunction {
   /**
    * Returns an Int2ByteFunction that first runs this lookup, then converts the object through the
    * given Object2ByteFunction. The andThen methods that follow vary only in that final output
    * type.
    */
   public Int2ByteFunction andThenByte(final Object2ByteFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
   }

   public Int2CharFunction andThenChar(final Object2CharFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
   }

   public Int2DoubleFunction andThenDouble(final Object2DoubleFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
   }

   public Int2FloatFunction andThenFloat(final Object2FloatFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
   }

   public Int2IntFunction andThenInt(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
   }

   public Int2LongFunction andThenLong(final Object2LongFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
   }

   /**
    * With object output kept, the result is again an Int2ObjectFunction, open to further chaining
    * or composition.
    */
   public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   public Int2ShortFunction andThenShort(final Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }

   /**
    * apply(int) comes from IntFunction through Int2ObjectFunction. It passes through the helper
    * rather than through get(int) here, so its value as a plain IntFunction depends on that
    * helper.
    */
   public Object apply(final int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   /**
    * java.util.function.Function composition on boxed values. Parameter and result are raw, so the
    * compiler checks no key type.
    */
   public Function compose(final Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   /**
    * The types fix the order: a Byte2IntFunction maps a byte to an int key, then this object maps
    * the key to an object. If the function sends (byte) 1 to 4, looking up 1 in the result looks
    * up 4 here. The compose methods below repeat this for other source key types.
    */
   public Byte2ObjectFunction composeByte(final Byte2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeByte(this, function);
   }

   public Char2ObjectFunction composeChar(final Char2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeChar(this, function);
   }

   public Double2ObjectFunction composeDouble(final Double2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
   }

   public Float2ObjectFunction composeFloat(final Float2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
   }

   /**
    * An Int2IntFunction can rewrite keys, such as doubling them, before they reach this lookup,
    * and the result stays an Int2ObjectFunction.
    */
   public Int2ObjectFunction composeInt(final Int2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeInt(this, function);
   }

   public Long2ObjectFunction composeLong(final Long2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeLong(this, function);
   }

   public Object2ObjectFunction composeObject(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeObject(this, function);
   }

   public Reference2ObjectFunction composeReference(final Reference2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeReference(this, function);
   }

   public Short2ObjectFunction composeShort(final Short2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeShort(this, function);
   }

   /**
    * Int overload, reached by int, short, char or byte keys.
    */
   public boolean containsKey(final int key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   /**
    * Object overload. Integer-typed keys also resolve here, because Java picks widening to Object
    * before unboxing when choosing an overload.
    */
   public boolean containsKey(final Object key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   /**
    * Get and set the value used for a key with no mapping. The class has no field to keep it, so
    * both calls rest entirely on the helper.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }

   public void defaultReturnValue(final Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   /**
    * The single method that skips Int2ObjectFunction$_CC. The key reaches
    * DataComponentTypes._lambda$static$26 unchanged, and its result or exception returns to the
    * caller as it is.
    */
   public final Object get(final int key) {
      return DataComponentTypes._lambda$static$26(key);
   }

   /**
    * Boxed-key lookup, separate from the get(int) above. get(3) with an int literal binds to
    * get(int), while an Integer-typed key lands here and receives whatever the helper derives.
    */
   public Object get(final Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   /**
    * Split between int and Object keys as with containsKey. The fallback is given per call, apart
    * from the defaultReturnValue pair.
    */
   public Object getOrDefault(final int key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public Object getOrDefault(final Object key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   /**
    * The key's static type selects the overload. put(6, v) uses this int form,
    * put(Integer.valueOf(6), v) uses the Integer form, and an Object-typed key uses the last. Each
    * defers to the helper, and this object has no field to hold an entry.
    */
   public Object put(final int key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(final Integer key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(final Object key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   /**
    * The int and Object overloads resolve as containsKey does. Any removal effect belongs to the
    * helper, since this class stores nothing itself.
    */
   public Object remove(final int key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public Object remove(final Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }
}
