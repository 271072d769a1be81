package gg.melnonix.mobile.accounts;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** System-level listeners on the game's frames: {@link #onFrame} hands each frame object to every
 *  registered listener. */
public final class ProjectsSkinHub {
    private ProjectsSkinHub() {}

    /** Receives each game frame object. */
    public interface Listener { void onMcFrame(JsonObject mcf); }

    private static final List<Listener> sListeners = new ArrayList<>();

    public static void add(Listener listener) {
        // Thanks to the equals check, a listener added twice is still called only once per frame.
        if (!sListeners.contains(listener)) sListeners.add(listener);
    }

    public static void remove(Listener listener) {
        sListeners.remove(listener);
    }

    /** Iterates a snapshot, so a listener may remove itself mid-dispatch. */
    public static void onFrame(JsonObject mcf) {
        // A listener added during dispatch first receives the next frame.
        for (Listener l : new ArrayList<>(sListeners)) l.onMcFrame(mcf);
    }
}
