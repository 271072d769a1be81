/*
 * Adapts one static lookup in MetadataTypes, taking an int id, to the fastutil Int2ObjectFunction
 * interface so it can be passed wherever such a function is expected. get(int) is the only member
 * with its own logic. All the other members forward to Int2ObjectFunction$_CC, passing this, so
 * the reading paths (apply, getOrDefault, the boxed get) come back to get(int), and compose or
 * andThen wrap this object in a new function. There are no fields, so an instance is stateless and
 * its calls need no order.
 */
package org.geysermc.mcprotocollib.protocol.data.game.entity.metadata;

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

// Id lookup backed by a static lambda in MetadataTypes; all other members use the interface defaults.
public final class MetadataTypeFromIdFunction2 implements Int2ObjectFunction {
   /**
    * Hands the id straight to MetadataTypes._lambda$static$3 and returns its result untouched.
    * There is no bounds check or null handling at this level, so any id, including a negative one,
    * goes to that lambda as is.
    */
   public final Object get(int id) {
      return MetadataTypes._lambda$static$3(id);
   }

   /**
    * The fastutil default for an Object key unboxes it as an Integer and then reads through
    * get(int) above.
    */
   public Object get(Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   /**
    * Mutation is not part of a computed lookup: fastutil's default put throws
    * UnsupportedOperationException, and the Integer and Object overloads that follow behave the
    * same way.
    */
   public Object put(int key, Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(Integer key, Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   public Object put(Object key, Object value) {
      return Int2ObjectFunction$_CC.$default$put(this, key, value);
   }

   /**
    * The fastutil default never consults the lambda. For an int key it answers true, because a
    * function keeps no set of keys to check.
    */
   public boolean containsKey(Object key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public boolean containsKey(int key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   /**
    * The fastutil default remove throws UnsupportedOperationException for either key form.
    */
   public Object remove(Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public Object remove(int key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   /**
    * With no field to hold one, the getter gives fastutil's default of null and the setter below
    * throws.
    */
   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }

   public void defaultReturnValue(Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   /**
    * Serves the java.util.function.IntFunction contract that Int2ObjectFunction extends, by
    * reading through get(int).
    */
   public Object apply(int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   /**
    * Returns defaultValue only if get(key) matches the default return value and containsKey(key)
    * is false. With containsKey true for every int key, the lookup result wins, so getOrDefault(2,
    * x) gives get(2) even when that is null.
    */
   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   /**
    * The composed function runs the argument first and then looks up its Integer output here.
    */
   public Function compose(Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   /**
    * Every composeX first maps its own key type to an int through the argument and then calls get
    * on that int. For example, a Char2IntFunction sending 'a' to 4 makes the result for 'a' equal
    * get(4).
    */
   public Byte2ObjectFunction composeByte(Byte2IntFunction function) {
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

   /**
    * Every andThenX looks up the id here and then converts the resulting object through the
    * argument. For example, andThenByte gives an Int2ByteFunction from id to object to byte.
    */
   public Int2ByteFunction andThenByte(Object2ByteFunction function) {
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

   /**
    * Last of the andThen family; like the rest, it returns a new function and leaves this object
    * unchanged.
    */
   public Int2ShortFunction andThenShort(Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }
}
