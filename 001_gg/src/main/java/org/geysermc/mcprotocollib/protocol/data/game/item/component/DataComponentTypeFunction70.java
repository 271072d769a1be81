/*
 * Produces an object for an int key by delegating to the static method
 * DataComponentTypes._lambda$static$121, the sole source of lookup results. The class declares no
 * fields, so there is no shared state, no required setup and no ordering between calls. Every
 * other method passes this and its arguments to the corresponding static helper in
 * Int2ObjectFunction$_CC, which carries out composition, boxed lookups and map-style operations.
 * get(int) is the single piece of lookup logic written in this class.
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

// Int2ObjectFunction whose lookup delegates to DataComponentTypes; other methods use the interface defaults.
public final class DataComponentTypeFunction70 implements Int2ObjectFunction {
   /**
    * The key is forwarded as given, with no bounds check and no null handling, so unknown or
    * negative keys and null results are exactly what _lambda$static$121 returns. No instance state
    * is involved, only the key.
    */
   public final Object get(int key) {
      return DataComponentTypes._lambda$static$121(key);
   }

   /**
    * Each andThen method builds a function that applies this lookup and then hands the resulting
    * Object to the supplied function. Only the output type differs, so andThenLong returns an
    * Int2LongFunction.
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

   /**
    * andThenObject and andThenReference both keep an object-valued result and differ only in
    * whether an Int2ObjectFunction or an Int2ReferenceFunction comes back.
    */
   public Int2ObjectFunction andThenObject(Object2ObjectFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenObject(this, function);
   }

   public Int2ReferenceFunction andThenReference(Object2ReferenceFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenReference(this, function);
   }

   public Int2ShortFunction andThenShort(Object2ShortFunction function) {
      return Int2ObjectFunction$_CC.$default$andThenShort(this, function);
   }

   /**
    * This overload is not wired to _lambda$static$121 the way get(int) is; the helper receiving
    * this object decides its result.
    */
   public Object apply(int key) {
      return Int2ObjectFunction$_CC.$default$apply(this, key);
   }

   public Function compose(Function function) {
      return Int2ObjectFunction$_CC.$default$compose(this, function);
   }

   /**
    * The compose methods place a key-producing function in front of this lookup, turning a byte,
    * char, double, float, int, long, object or short into the int key used here. For instance,
    * composeChar with c -> c - 'a' applied to 'c' looks up key 2.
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
    * No set of known keys exists in this class, so both containsKey overloads leave the membership
    * question entirely to the helper.
    */
   public boolean containsKey(int key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public boolean containsKey(Object key) {
      return Int2ObjectFunction$_CC.$default$containsKey(this, key);
   }

   public Object defaultReturnValue() {
      return Int2ObjectFunction$_CC.$default$defaultReturnValue(this);
   }

   /**
    * The class has no field that could hold this value, so whether the call fails or is ignored
    * depends on the helper alone.
    */
   public void defaultReturnValue(Object value) {
      Int2ObjectFunction$_CC.$default$defaultReturnValue(this, value);
   }

   /**
    * Any unboxing of the key, and any handling of a null or non-Integer key, occur in the helper
    * rather than in this class.
    */
   public Object get(Object key) {
      return Int2ObjectFunction$_CC.$default$get(this, key);
   }

   public Object getOrDefault(int key, Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   public Object getOrDefault(Object key, Object defaultValue) {
      return Int2ObjectFunction$_CC.$default$getOrDefault(this, key, defaultValue);
   }

   /**
    * Since get(int) forwards only the key to _lambda$static$121, anything the put overloads might
    * record on this object plays no part in lookups.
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
    * No storage exists here to remove from, so the outcome for both remove overloads is decided by
    * the helper.
    */
   public Object remove(int key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }

   public Object remove(Object key) {
      return Int2ObjectFunction$_CC.$default$remove(this, key);
   }
}
