/*
 * Adapts the static method DataComponentTypes._lambda$static$32 to fastutil's Int2ObjectFunction,
 * so it can go wherever an int-keyed object function is expected. Only get(int) has a body of its
 * own. Each other member calls the same-named $default$ helper on Int2ObjectFunction$_CC and
 * passes this as the receiver. The class declares no fields, so all instances behave alike and
 * keep no state between calls.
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
public final class DataComponentTypes$$ExternalSyntheticLambda107 implements Int2ObjectFunction {
   /**
    * The id goes to _lambda$static$32 unchanged, and its result, null or an exception included,
    * passes straight back to the caller; changing the method named here changes what this object
    * maps ids to.
    */
   public final Object get(int id) {
      return DataComponentTypes._lambda$static$32(id);
   }

   /**
    * The given Function sits in front of this one: it must yield the Integer key consumed here,
    * and the returned Function takes the argument's own input type.
    */
   public Function compose(final Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   /**
    * The andThen builders run the other way: the result is keyed by int, which only this function
    * accepts, and the given function takes this function's Object value, so this lookup comes
    * first.
    */
   public Int2ReferenceFunction andThenReference(final Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   public Int2ObjectFunction andThenObject(final Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   /**
    * The given Object2IntFunction supplies the int key, so it runs first, and the result maps
    * objects straight to values.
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
    * composeByte through composeDouble let byte, short, long, char, float and double keys reach
    * this int-keyed function; the given function decides how each such key becomes an int.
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
    * Boxed-key form: the key is handed over with no cast or unboxing here, so any handling of a
    * null or non-Integer key happens inside the helper.
    */
   public Object get(final Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   /**
    * No membership test exists in this class, neither here nor in containsKey(int), so the answer
    * comes wholly from the helper.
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
    * With no fields, this object cannot store what a put hands over; the Integer, Object and int
    * put overloads all defer to the helper, and the key's static type picks which overload runs.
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
    * Neither this setter nor the getter below can keep a default value in this object; what is
    * stored or read back depends on the helper alone.
    */
   public void defaultReturnValue(final Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }
}
