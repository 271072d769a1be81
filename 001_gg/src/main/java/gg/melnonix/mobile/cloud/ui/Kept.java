package gg.melnonix.mobile.cloud.ui;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * A small fragment-scoped store of values that survive configuration
 * changes. Take is one-shot: it removes what it returns.
 */
public final class Kept extends ViewModel {

    private final Map<String, Object> mValues = new HashMap<>();

    /**
     * One store per fragment, kept across configuration changes.
     */
    static Kept of(Fragment f) {
        return new ViewModelProvider(f).get(Kept.class);
    }

    void put(String key, Object value) { mValues.put(key, value); }

    /**
     * Tells a stored null apart from an absent key, which take() can't.
     */
    boolean has(String key) { return mValues.containsKey(key); }

    /** Get-and-remove at once: a stale payload never rides into the next
     * screen that asks. */
    @SuppressWarnings("unchecked")
    <T> T take(String key) {
        // A missing key gives null. The cast is unchecked, so a wrong type fails at the caller's
        // assignment.
        return (T) mValues.remove(key);
    }

    void clear() { mValues.clear(); }
}
