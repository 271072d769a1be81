/*
 * Keeps one value per key in a static map and, on each setValue, calls that key's listeners with
 * the new value. A listener that returns true is dropped after its call. All map access holds the
 * class lock, but listeners run outside it on the thread that called setValue.
 */
package net.telvira.pojavlaunch.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Process-wide key/value board: a value set under a key is kept and handed to that key's listeners. */
public final class ExtraCore {
    private static final Map<String, Object> sValues = new HashMap<>();
    private static final Map<String, List<ExtraListener<?>>> sListeners = new HashMap<>();

    private ExtraCore() {}

    @SuppressWarnings("unchecked")
    public static void setValue(String key, Object value) {
        List<ExtraListener<?>> listeners;
        synchronized (ExtraCore.class) {
            // A null value removes the key, yet the listeners are still called, with null.
            if (value == null) sValues.remove(key); else sValues.put(key, value);
            List<ExtraListener<?>> registered = sListeners.get(key);
            // The list is copied under the lock, so listeners may add or remove listeners during
            // the loop without changing the list being walked.
            listeners = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        }
        for (ExtraListener<?> listener : listeners) {
            if (((ExtraListener<Object>) listener).onValueSet(key, value)) removeExtraListenerFromValue(key, listener);
        }
    }

    public static synchronized Object getValue(String key) {
        return sValues.get(key);
    }

    public static synchronized void removeValue(String key) {
        sValues.remove(key);
    }

    public static synchronized <T> void addExtraListener(String key, ExtraListener<T> listener) {
        // Duplicates are not checked: a listener added twice is called twice, and each List.remove
        // call drops only one copy.
        sListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    public static synchronized <T> void removeExtraListenerFromValue(String key, ExtraListener<T> listener) {
        List<ExtraListener<?>> listeners = sListeners.get(key);
        if (listeners != null) listeners.remove(listener);
    }
}
