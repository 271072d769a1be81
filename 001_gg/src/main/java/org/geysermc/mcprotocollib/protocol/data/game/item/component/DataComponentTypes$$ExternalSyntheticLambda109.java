/*
 * Exposes DataComponentTypes._lambda$static$34 through fastutil's Int2ObjectFunction, so it fits
 * any slot that wants an int-keyed object function. Apart from get(int), which has its own body,
 * every member hands off to the same-named $default$ helper on Int2ObjectFunction$_CC with this as
 * the receiver. The class has no fields, so any two instances act the same and no call leaves
 * state behind.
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

// Int2ObjectFunction whose lookup is a static lambda of DataComponentTypes; all other members use the interface defaults.
public final class DataComponentTypes$$ExternalSyntheticLambda109 implements Int2ObjectFunction {
   /**
    * The id reaches _lambda$static$34 untouched, and its result, null or an exception included, is
    * returned directly; the static method named here alone fixes what ids map to.
    */
   public final Object get(int id) {
      return DataComponentTypes._lambda$static$34(id);
   }

   /**
    * The supplied Function runs ahead of this one: its output has to be the Integer key taken
    * here, and the returned Function accepts what the argument accepts.
    */
   public Function compose(final Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   /**
    * In the andThen builders the order is reversed: the result is int-keyed, which only this
    * function handles, and the given function reads this function's Object value, so this lookup
    * happens first.
    */
   public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   /**
    * The Object2IntFunction given here yields the int key, so it is applied first, and the
    * returned function maps objects directly to values.
    */
   public Object2ObjectFunction composeObject(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeObject(this, function);
   }

   public Reference2ObjectFunction composeReference(final Reference2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeReference(this, function);
   }

   public Int2IntFunction andThenInt(final Object2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenInt(this, function);
   }

   public Int2ByteFunction andThenByte(final Object2ByteFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenByte(this, function);
   }

   public Int2ShortFunction andThenShort(final Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }

   public Int2LongFunction andThenLong(final Object2LongFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenLong(this, function);
   }

   public Int2CharFunction andThenChar(final Object2CharFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenChar(this, function);
   }

   public Int2FloatFunction andThenFloat(final Object2FloatFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenFloat(this, function);
   }

   public Int2DoubleFunction andThenDouble(final Object2DoubleFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenDouble(this, function);
   }

   public Int2ObjectFunction composeInt(final Int2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeInt(this, function);
   }

   /**
    * composeByte through composeDouble let byte, short, long, char, float and double keys into
    * this int-keyed function; the given function sets how each such key maps to an int.
    */
   public Byte2ObjectFunction composeByte(final Byte2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeByte(this, function);
   }

   public Short2ObjectFunction composeShort(final Short2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeShort(this, function);
   }

   public Long2ObjectFunction composeLong(final Long2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeLong(this, function);
   }

   public Char2ObjectFunction composeChar(final Char2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeChar(this, function);
   }

   public Float2ObjectFunction composeFloat(final Float2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeFloat(this, function);
   }

   public Double2ObjectFunction composeDouble(final Double2IntFunction function) {
      return Int2ObjectFunction$_CC.$default$composeDouble(this, function);
   }

   public Object apply(final int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   /**
    * Boxed-key form: the key passes on without a cast or unboxing here, so a null or non-Integer
    * key is dealt with inside the helper.
    */
   public Object get(final Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   /**
    * There is no membership logic in this class, in this overload or in containsKey(int), so the
    * answer comes from the helper only.
    */
   public boolean containsKey(final Object key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public Object getOrDefault(final Object key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public Object remove(final Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   /**
    * Lacking fields, this object has nowhere to keep what a put provides; the Integer, Object and
    * int put overloads all go to the helper, and the key's static type determines the overload.
    */
   public Object put(final Integer key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(final Object key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(final int key, final Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object remove(final int key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public boolean containsKey(final int key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public Object getOrDefault(final int key, final Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   /**
    * A default value cannot live in this object through this setter or the getter that follows;
    * storing and reading it back is up to the helper.
    */
   public void defaultReturnValue(final Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }
}
