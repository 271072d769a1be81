package gg.melnonix.mobile.controls;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Resolves which key a mod action listens on, from the player's key bindings and the loaded
 * mods, so a Game Mode button can press it.
 */
public final class ModKeys {

    /** Minecraft's name for "no keyboard binding". */
    public static final String UNBOUND_KEY = "key.keyboard.unknown";

    /**
     * This matches the "caps.lock" entry in CODES.
     */
    static final int KEY_CAPS_LOCK = 280;

    /** Printable keys are their own uppercase ASCII. */
    static final int KEY_B = 66;
    static final int KEY_C = 67;
    static final int KEY_M = 77;
    static final int KEY_Z = 90;
    static final int KEY_X = 88;

    /** Mouse buttons, negative so they never collide with key codes. */
    static final int MOUSE_LEFT = -3;
    static final int MOUSE_RIGHT = -4;
    static final int MOUSE_MIDDLE = -6;
    static final int MOUSE_BACK = -10;
    static final int MOUSE_FORWARD = -11;

    /** Modifier keys for chords. */
    static final int KEY_LEFT_SHIFT = 340;
    static final int KEY_LEFT_CONTROL = 341;
    static final int KEY_LEFT_ALT = 342;

    private static final Map<String, Integer> CODES;

    static {
        final Map<String, Integer> map = new HashMap<>();
        for (char c = 'a'; c <= 'z'; c++) {
            // Letters map to uppercase ASCII, so "key.keyboard.v" gives 86.
            map.put("key.keyboard." + c, (int) Character.toUpperCase(c));
        }
        for (int i = 0; i <= 9; i++) {
            // '0' + i is an int, so "key.keyboard.7" gives 55 and "key.keyboard.keypad.7" gives
            // 327.
            map.put("key.keyboard." + i, '0' + i);
            map.put("key.keyboard.keypad." + i, 320 + i);
        }
        for (int i = 1; i <= 25; i++) {
            // "key.keyboard.f1" gives 290 and "key.keyboard.f25" gives 314.
            map.put("key.keyboard.f" + i, 289 + i);
        }
        final String[][] keys = {
                {"space", "32"}, {"apostrophe", "39"}, {"comma", "44"}, {"minus", "45"},
                {"period", "46"}, {"slash", "47"}, {"semicolon", "59"}, {"equal", "61"},
                {"left.bracket", "91"}, {"backslash", "92"}, {"right.bracket", "93"},
                {"grave.accent", "96"}, {"world.1", "161"}, {"world.2", "162"},
                {"escape", "256"}, {"enter", "257"}, {"tab", "258"}, {"backspace", "259"},
                {"insert", "260"}, {"delete", "261"}, {"right", "262"}, {"left", "263"},
                {"down", "264"}, {"up", "265"}, {"page.up", "266"}, {"page.down", "267"},
                {"home", "268"}, {"end", "269"}, {"caps.lock", "280"}, {"scroll.lock", "281"},
                {"num.lock", "282"}, {"print.screen", "283"}, {"pause", "284"},
                {"keypad.decimal", "330"}, {"keypad.divide", "331"}, {"keypad.multiply", "332"},
                {"keypad.subtract", "333"}, {"keypad.add", "334"}, {"keypad.enter", "335"},
                {"keypad.equal", "336"}, {"left.shift", "340"}, {"left.control", "341"},
                {"left.alt", "342"}, {"left.win", "343"}, {"right.shift", "344"},
                {"right.control", "345"}, {"right.alt", "346"}, {"right.win", "347"},
        };
        for (final String[] k : keys) {
            map.put("key.keyboard." + k[0], Integer.parseInt(k[1]));
        }
        map.put("key.mouse.left", MOUSE_LEFT);
        map.put("key.mouse.right", MOUSE_RIGHT);
        map.put("key.mouse.middle", MOUSE_MIDDLE);
        map.put("key.mouse.4", MOUSE_BACK);
        map.put("key.mouse.5", MOUSE_FORWARD);
        CODES = Collections.unmodifiableMap(map);
    }

    private ModKeys() {
    }

    /** True when the binding does not act in play. */
    static boolean contextOnly(final String mapping) {
        return !KeyFix.actsInPlay(mapping);
    }

    /** Key name to key code, or null when the name is not known. */
    public static Integer code(final String key) {
        // Input is trimmed and lowercased under Locale.ROOT, so " KEY.KEYBOARD.V " resolves to 86
        // on any device locale.
        return key == null ? null : CODES.get(key.trim().toLowerCase(Locale.ROOT));
    }

    /** Mod actions a layout button can hold. */
    public enum Action {
        /**
         * layoutKey is the code a layout button stores, and actionOf matches on it. It can differ
         * from modDefault: ZOOM stores C while the mod's default is V.
         */
        ZOOM("zoom", "key.wi_zoom.zoom", "key.keyboard.v",
                "wi_zoom", "WI Zoom", KEY_C),
        BRIGHTNESS("bright", "key.gammautils.gammaToggle", "key.keyboard.g",
                "gammautils", "Gamma Utils", KEY_X),
        MICROPHONE("mic", "key.mute_microphone", "key.keyboard.m",
                "voicechat", "Simple Voice Chat", KEY_M),
        WAYPOINT("waypoint", "gui.xaero_new_waypoint", "key.keyboard.b",
                "xaerobetterpvp", "Xaero's Better PvP", KEY_B),
        MAP("map", "gui.xaero_enlarge_map", "key.keyboard.z",
                "xaerobetterpvp", "Xaero's Better PvP", KEY_Z),
        /**
         * TALK has no default key, so it stays UNBOUND until options.txt binds push-to-talk.
         */
        TALK("talk", "key.push_to_talk", UNBOUND_KEY,
                "voicechat", "Simple Voice Chat", KEY_CAPS_LOCK);

        public final String glyph;
        public final String mapping;
        public final String modDefault;
        public final String modId;
        public final String modName;
        final int layoutKey;

        Action(final String glyph, final String mapping, final String modDefault,
                final String modId, final String modName, final int layoutKey) {
            this.glyph = glyph;
            this.mapping = mapping;
            this.modDefault = modDefault;
            this.modId = modId;
            this.modName = modName;
            this.layoutKey = layoutKey;
        }
    }

    /** The outcome of pointing a button at an action. */
    public static final class Binding {
        public final Action action;
        public final State state;
        /** What the button presses; empty unless {@link #ready()}. */
        public final int[] keys;
        public final String input;

        Binding(final Action action, final State state, final int[] keys, final String input) {
            this.action = action;
            this.state = state;
            this.keys = keys;
            this.input = input;
        }

        public boolean ready() {
            return state == State.READY;
        }

        @Override
        public String toString() {
            return action.name().toLowerCase(Locale.ROOT) + ' ' + state + " (" + input + ')';
        }
    }

    /** The outcome of resolving a binding. */
    public enum State {
        /** Points at the key the mod listens on. */
        READY,
        /** The binding is set to no key. */
        UNBOUND,
        /** Bound to a key or modifier that has no known code. */
        UNSENDABLE,
        /** Another in-play binding uses the same key. */
        CONFLICT,
        /** The mod is not loaded. */
        NO_MOD,
    }

    /** The action a layout button holds, or null when it holds a plain key. */
    public static Action actionOf(final String glyph, final int[] keys) {
        if (glyph == null || keys == null) {
            return null;
        }
        // Glyphs differ across actions, so the first glyph match decides the result.
        for (final Action action : Action.values()) {
            if (!action.glyph.equals(glyph)) {
                continue;
            }
            int matches = 0;
            for (final int code : keys) {
                // Zero slots are empty and ignored.
                if (code == 0) {
                    continue;
                }
                if (code != action.layoutKey) {
                    return null;            // a different chord: not ours, whatever the glyph says
                }
                matches++;
            }
            // Exactly one nonzero code equal to layoutKey is required. With glyph "map", {0, 90}
            // gives MAP, while {90, 90} and {0, 0} give null.
            return matches == 1 ? action : null;
        }
        return null;
    }

    /** options.txt lines into key mapping to key name, the part of the file this needs. */
    public static Map<String, String> keyBindings(final Iterable<String> optionLines) {
        final Map<String, String> map = new HashMap<>();
        if (optionLines == null) {
            return map;
        }
        for (final String line : optionLines) {
            // For example, "key_key.wi_zoom.zoom:key.keyboard.v" maps "key.wi_zoom.zoom" to
            // "key.keyboard.v".
            if (line == null || !line.startsWith("key_")) {
                continue;
            }
            // Splitting on the first colon keeps a ":MODIFIER" suffix in the value. sep > 4
            // requires a non-empty mapping, and later duplicates win.
            final int sep = line.indexOf(':');
            if (sep > 4) {
                map.put(line.substring(4, sep), line.substring(sep + 1).trim());
            }
        }
        return map;
    }

    /**
     * Resolve an action against the key bindings, without checking the loaded mods.
     *
     * @param bindings options.txt as mapping &rarr; key name; a bound key overrides the mod's default
     */
    public static Binding resolve(final Action action, final Map<String, String> bindings) {
        return resolve(action, bindings, null);
    }

    /**
     * @param served loaded mod ids, or null when they are not known
     */
    public static Binding resolve(final Action action, final Map<String, String> bindings,
            final Set<String> served) {
        String synced = bindings == null ? null : bindings.get(action.mapping);
        // A missing or empty binding falls back to the mod's default key.
        final String input = synced == null || synced.isEmpty() ? action.modDefault : synced;
        // The loaded-mod check runs before the key is parsed. A null served skips it.
        if (served != null && !served.contains(action.modId)) {
            return new Binding(action, State.NO_MOD, new int[0], input);
        }
        int convention = 0;
        final int mod = input.indexOf(':');
        String name = input;
        if (mod >= 0) {
            // A ":MODIFIER" suffix turns the key into a chord with that modifier.
            name = input.substring(0, mod);
            // Modifier names ignore case, and an empty suffix or "NONE" means a plain key.
            switch (input.substring(mod + 1).trim().toUpperCase(Locale.ROOT)) {
                case "":
                case "NONE":
                    break;
                case "ALT":
                    convention = KEY_LEFT_ALT;
                    break;
                case "SHIFT":
                    convention = KEY_LEFT_SHIFT;
                    break;
                case "CONTROL":
                    convention = KEY_LEFT_CONTROL;
                    break;
                default:
                    // Any other modifier cannot be sent.
                    return new Binding(action, State.UNSENDABLE, new int[0], input);
            }
        }
        // The unbound check uses the name without its modifier.
        if (name.equals(UNBOUND_KEY)) {
            return new Binding(action, State.UNBOUND, new int[0], input);
        }
        final Integer base = code(name);
        if (base == null) {
            return new Binding(action, State.UNSENDABLE, new int[0], input);
        }
        // A key shared with another in-play binding would fire that action too.
        if (bindings != null && sharedInPlay(action, input, bindings)) {
            return new Binding(action, State.CONFLICT, new int[0], input);
        }
        // The modifier comes first, so "key.keyboard.v:SHIFT" gives {340, 86}.
        final int[] keys = convention == 0 ? new int[]{base}
                : new int[]{convention, base};
        return new Binding(action, State.READY, keys, input);
    }

    /** True when another in-play binding holds this action's key. */
    private static boolean sharedInPlay(final Action action, final String input,
            final Map<String, String> bindings) {
        // Comparison ignores case and surrounding spaces. This action's own mapping and
        // context-only bindings are skipped.
        final String wanted = input.trim().toLowerCase(Locale.ROOT);
        for (final Map.Entry<String, String> other : bindings.entrySet()) {
            if (other.getKey().equals(action.mapping) || contextOnly(other.getKey())) {
                continue;
            }
            final String value = other.getValue();
            if (value != null && value.trim().toLowerCase(Locale.ROOT).equals(wanted)) {
                return true;
            }
        }
        return false;
    }
}
