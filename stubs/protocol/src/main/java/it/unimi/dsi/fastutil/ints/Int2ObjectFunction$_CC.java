// Stand-in: the companion class that Android's desugaring gives fastutil's Int2ObjectFunction (in no
// served artifact), part of the protocol library replacement. The bundled protocol files call it.
package it.unimi.dsi.fastutil.ints;

import it.unimi.dsi.fastutil.bytes.Byte2IntFunction;
import it.unimi.dsi.fastutil.bytes.Byte2ObjectFunction;
import it.unimi.dsi.fastutil.chars.Char2IntFunction;
import it.unimi.dsi.fastutil.chars.Char2ObjectFunction;
import it.unimi.dsi.fastutil.doubles.Double2IntFunction;
import it.unimi.dsi.fastutil.doubles.Double2ObjectFunction;
import it.unimi.dsi.fastutil.floats.Float2IntFunction;
import it.unimi.dsi.fastutil.floats.Float2ObjectFunction;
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
 * The interface defaults of {@link Int2ObjectFunction} as static methods taking the receiver.
 * Each runs fastutil's own default on a view whose only member of its own is the receiver's
 * {@code get(int)}, so a receiver that forwards here does not loop.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Int2ObjectFunction$_CC {
    private Int2ObjectFunction$_CC() {
    }

    // Unlike the companion that desugaring generates, whose default bodies call back into the
    // receiver, the defaults reached through this lambda view see only the receiver's get(int):
    // any other interface method they call, such as containsKey or defaultReturnValue, runs the
    // view's own default, so a receiver's overrides of those are not consulted by, for example,
    // get(Object) or getOrDefault.
    private static Int2ObjectFunction view(Int2ObjectFunction self) {
        return key -> self.get(key);
    }

    public static Object $default$apply(Int2ObjectFunction self, int key) {
        return view(self).apply(key);
    }

    public static Object $default$get(Int2ObjectFunction self, Object key) {
        return view(self).get(key);
    }

    public static boolean $default$containsKey(Int2ObjectFunction self, Object key) {
        return view(self).containsKey(key);
    }

    public static boolean $default$containsKey(Int2ObjectFunction self, int key) {
        return view(self).containsKey(key);
    }

    public static Object $default$getOrDefault(Int2ObjectFunction self, Object key, Object defaultValue) {
        return view(self).getOrDefault(key, defaultValue);
    }

    public static Object $default$getOrDefault(Int2ObjectFunction self, int key, Object defaultValue) {
        return view(self).getOrDefault(key, defaultValue);
    }

    public static Object $default$remove(Int2ObjectFunction self, Object key) {
        return view(self).remove(key);
    }

    public static Object $default$remove(Int2ObjectFunction self, int key) {
        return view(self).remove(key);
    }

    public static Object $default$put(Int2ObjectFunction self, Integer key, Object value) {
        return view(self).put(key, value);
    }

    public static Object $default$put(Int2ObjectFunction self, Object key, Object value) {
        return view(self).put(key, value);
    }

    public static Object $default$put(Int2ObjectFunction self, int key, Object value) {
        return view(self).put(key, value);
    }

    public static void $default$defaultReturnValue(Int2ObjectFunction self, Object value) {
        view(self).defaultReturnValue(value);
    }

    public static Object $default$defaultReturnValue(Int2ObjectFunction self) {
        return view(self).defaultReturnValue();
    }

    public static Function $default$compose(Int2ObjectFunction self, Function function) {
        return view(self).compose(function);
    }

    public static Int2ObjectFunction $default$composeInt(Int2ObjectFunction self, Int2IntFunction function) {
        return view(self).composeInt(function);
    }

    public static Byte2ObjectFunction $default$composeByte(Int2ObjectFunction self, Byte2IntFunction function) {
        return view(self).composeByte(function);
    }

    public static Short2ObjectFunction $default$composeShort(Int2ObjectFunction self, Short2IntFunction function) {
        return view(self).composeShort(function);
    }

    public static Long2ObjectFunction $default$composeLong(Int2ObjectFunction self, Long2IntFunction function) {
        return view(self).composeLong(function);
    }

    public static Char2ObjectFunction $default$composeChar(Int2ObjectFunction self, Char2IntFunction function) {
        return view(self).composeChar(function);
    }

    public static Float2ObjectFunction $default$composeFloat(Int2ObjectFunction self, Float2IntFunction function) {
        return view(self).composeFloat(function);
    }

    public static Double2ObjectFunction $default$composeDouble(Int2ObjectFunction self, Double2IntFunction function) {
        return view(self).composeDouble(function);
    }

    public static Object2ObjectFunction $default$composeObject(Int2ObjectFunction self, Object2IntFunction function) {
        return view(self).composeObject(function);
    }

    public static Reference2ObjectFunction $default$composeReference(Int2ObjectFunction self, Reference2IntFunction function) {
        return view(self).composeReference(function);
    }

    public static Int2ObjectFunction $default$andThenObject(Int2ObjectFunction self, Object2ObjectFunction function) {
        return view(self).andThenObject(function);
    }

    public static Int2ReferenceFunction $default$andThenReference(Int2ObjectFunction self, Object2ReferenceFunction function) {
        return view(self).andThenReference(function);
    }

    public static Int2IntFunction $default$andThenInt(Int2ObjectFunction self, Object2IntFunction function) {
        return view(self).andThenInt(function);
    }

    public static Int2ByteFunction $default$andThenByte(Int2ObjectFunction self, Object2ByteFunction function) {
        return view(self).andThenByte(function);
    }

    public static Int2ShortFunction $default$andThenShort(Int2ObjectFunction self, Object2ShortFunction function) {
        return view(self).andThenShort(function);
    }

    public static Int2LongFunction $default$andThenLong(Int2ObjectFunction self, Object2LongFunction function) {
        return view(self).andThenLong(function);
    }

    public static Int2CharFunction $default$andThenChar(Int2ObjectFunction self, Object2CharFunction function) {
        return view(self).andThenChar(function);
    }

    public static Int2FloatFunction $default$andThenFloat(Int2ObjectFunction self, Object2FloatFunction function) {
        return view(self).andThenFloat(function);
    }

    public static Int2DoubleFunction $default$andThenDouble(Int2ObjectFunction self, Object2DoubleFunction function) {
        return view(self).andThenDouble(function);
    }
}
