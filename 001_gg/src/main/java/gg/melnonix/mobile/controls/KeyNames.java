/*
 * Turns keycode identifiers into Turkish or English display labels. A static table, filled once
 * when the class loads, holds a two-element label array per known key. of() looks in that table
 * first. Keys not in the table fall back to words(), which splits the identifier on underscores
 * and title-cases each part; a NUMPAD_ prefix becomes "Num " and a SPECIAL_ prefix is dropped
 * first.
 */
package gg.melnonix.mobile.controls;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Turns Game Mode keycodes into readable labels. */
public final class KeyNames {

    /**
     * Each value is {turkish, english}, so of() picks index 0 or 1 from its flag.
     */
    private static final Map<String, String[]> NAMES = new HashMap<>();

    static {
        put("SPECIAL_Keyboard", "Klavye", "Keyboard");
        put("SPECIAL_GUI", "Tuşları gizle", "Hide keys");
        put("SPECIAL_PRI", "Sol tık", "Left click");
        put("SPECIAL_SEC", "Sağ tık", "Right click");
        put("SPECIAL_MID", "Orta tık", "Middle click");
        put("SPECIAL_Mouse", "Fare", "Mouse");
        put("SPECIAL_SCROLLUP", "Tekerlek yukarı", "Scroll up");
        put("SPECIAL_SCROLLDOWN", "Tekerlek aşağı", "Scroll down");
        put("SPECIAL_MENU", "Menü", "Menu");
        put("SPECIAL_BCK", "Fare geri", "Mouse back");
        put("SPECIAL_FWD", "Fare ileri", "Mouse forward");

        put("UNKNOWN", "Yok", "None");
        put("BACK", "Geri", "Back");
        put("POUND", "#", "#");
        put("DPAD_UP", "Yukarı ok", "Up arrow");
        put("DPAD_DOWN", "Aşağı ok", "Down arrow");
        put("DPAD_LEFT", "Sol ok", "Left arrow");
        put("DPAD_RIGHT", "Sağ ok", "Right arrow");
        put("COMMA", ",", ",");
        put("PERIOD", ".", ".");
        put("ALT_LEFT", "Sol Alt", "Left Alt");
        put("ALT_RIGHT", "Sağ Alt", "Right Alt");
        put("SHIFT_LEFT", "Sol Shift", "Left Shift");
        put("SHIFT_RIGHT", "Sağ Shift", "Right Shift");
        put("CTRL_LEFT", "Sol Ctrl", "Left Ctrl");
        put("CTRL_RIGHT", "Sağ Ctrl", "Right Ctrl");
        put("SPACE", "Boşluk", "Space");
        put("TAB", "Tab", "Tab");
        put("DEL", "Geri sil", "Backspace");
        put("FORWARD_DEL", "Delete", "Delete");
        put("GRAVE", "`", "`");
        put("MINUS", "-", "-");
        put("EQUALS", "=", "=");
        put("LEFT_BRACKET", "[", "[");
        put("RIGHT_BRACKET", "]", "]");
        put("BACKSLASH", "\\", "\\");
        put("SEMICOLON", ";", ";");
        put("APOSTROPHE", "'", "'");
        put("SLASH", "/", "/");
        put("AT", "@", "@");
        put("PLUS", "+", "+");
        put("ESCAPE", "Esc", "Esc");
        put("BREAK", "Pause", "Pause");
        put("MOVE_HOME", "Home", "Home");
        put("MOVE_END", "End", "End");
        put("NUMPAD_DIVIDE", "Num /", "Num /");
        put("NUMPAD_MULTIPLY", "Num *", "Num *");
        put("NUMPAD_SUBTRACT", "Num -", "Num -");
        put("NUMPAD_ADD", "Num +", "Num +");
        put("NUMPAD_DOT", "Num .", "Num .");
        put("NUMPAD_COMMA", "Num ,", "Num ,");
        put("NUMPAD_ENTER", "Num Enter", "Num Enter");
        put("NUMPAD_EQUALS", "Num =", "Num =");
    }

    private KeyNames() {
    }

    /**
     * A repeated key replaces the earlier pair, because HashMap.put keeps the last value.
     */
    private static void put(final String key, final String turkish, final String english) {
        NAMES.put(key, new String[]{turkish, english});
    }

    /** Returns "" for a null or empty key, and a readable fallback for anything unlisted. */
    public static String of(final String key, final boolean turkish) {
        // A null or empty key yields an empty label rather than a fallback word.
        if (key == null || key.isEmpty()) {
            return "";
        }
        final String[] names = NAMES.get(key);
        if (names != null) {
            return names[turkish ? 0 : 1];
        }
        // Unlisted numpad keys keep the "Num " prefix of the listed ones, e.g. "NUMPAD_LEFT_PAREN"
        // becomes "Num " + "Left Paren".
        if (key.startsWith("NUMPAD_")) {
            return "Num " + words(key.substring("NUMPAD_".length()));
        }
        // The SPECIAL_ prefix is stripped without replacement, e.g. "SPECIAL_ZOOM" gives "Zoom".
        if (key.startsWith("SPECIAL_")) {
            return words(key.substring("SPECIAL_".length()));
        }
        return words(key);
    }

    static String words(final String id) {
        // Ids of three or fewer chars are returned untouched, so "ABC" stays "ABC" instead of
        // becoming "Abc".
        if (id.length() <= 3) {
            return id;
        }
        final StringBuilder out = new StringBuilder();
        for (final String part : id.split("_")) {
            // Leading, trailing or doubled underscores produce empty parts, which are skipped so
            // no extra spaces appear.
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            // The first char keeps its case and the rest is lowercased with Locale.ROOT, so
            // "MEDIA_PLAY_PAUSE" gives "Media Play Pause" under any device locale.
            out.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
