/*
 * Wraps one static method of DataComponentTypes as a fastutil int-to-object function, so code that
 * expects an Int2ObjectFunction can look values up with get(int). get(int) forwards the key to
 * DataComponentTypes._lambda$static$49 and returns its result unchanged. Every other member passes
 * this instance and its arguments to the matching static helper in Int2ObjectFunction$_CC. The
 * class has no fields, so all instances behave the same, and no call here changes any state.
 * Because the interface is used raw, keys are ints but values come back typed as Object and need a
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
public final class DataComponentTypes$$ExternalSyntheticLambda127 implements Int2ObjectFunction {
   /**
    * This is the only method here that names the lookup. The key goes to the static method as-is,
    * with no range check, caching or null handling, so whatever it returns, null included, is
    * exactly what callers of get(int) receive.
    */
   @Override
   public final Object get(final int key) {
      return DataComponentTypes._lambda$static$49(key);
   }

   /**
    * The andThen methods build a function that runs this lookup first and feeds its Object result
    * into the given function. The helper receives this instance, which is how the combined
    * function can reach the get(int) override above.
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
    * apply(int) does not call the DataComponentTypes method itself; it goes through the helper
    * with this instance, so get(int) stays the single place to change the mapping.
    */
   @Override
   public Object apply(final int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   /**
    * The compose methods take a function that turns some other key type into an int first. The
    * plain Function form receives and produces boxed values, unlike the primitive variants below.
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
    * The class keeps no key set, so for both containsKey overloads the answer comes wholly from
    * the helper.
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
    * There is no field for a default return value here, so both the getter and the setter leave
    * its handling to the helper.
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
    * Java picks this overload at compile time for a boxed or untyped key. An Integer argument
    * therefore lands here and goes through the helper, not straight to the DataComponentTypes
    * method.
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
    * type, and each forwards to the helper with the same parameter types. With no storage in this
    * class, no put changes anything here.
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
    * Both remove forms are forwarded as-is; results come from a static method rather than a table,
    * so there is no entry here to drop.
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
