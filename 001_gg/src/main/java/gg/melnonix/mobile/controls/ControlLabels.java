/*
 * Rewrites the button labels in layout JSON between Turkish and English, and decides whether a
 * layout file counts as an untouched default. Translation looks up each button's string "name" in
 * a dictionary: the Turkish-to-English table, or its inverse merged with the upstream-English
 * table, plus old editor-note wordings. Only exact matches are changed. Default detection first
 * ignores CRLF line endings. It then compares a SHA-256 hash with a fixed set, or compares the
 * bytes with supplied default files. All the static tables are built once in static initialisers
 * and are read-only afterwards.
 */
package gg.melnonix.mobile.controls;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Translates the built-in button labels of a control layout to the selected launcher language, while leaving
 * labels without a known translation alone.
 *
 * <p>Everything here is pure; {@link ControlLayouts} does the file work.
 */
public final class ControlLabels {
    /** English label for each Turkish built-in label. */
    static final Map<String, String> ENGLISH_LABELS;

    /** Turkish label for each label found in the upstream English layouts. */
    static final Map<String, String> UPSTREAM_LABELS;

    static {
        // Every value must stay distinct, because turkishLabels inverts this map and a repeated
        // value would keep only the later key. Keys with "\n" are separate entries from their
        // one-line forms: "EL DEĞİŞ" becomes "SWAP HANDS", but "EL\nDEĞİŞ" becomes "OFF\nHAND".
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("GİZLE",        "HIDE");
        labels.put("MODLAR",       "MODS");
        labels.put("KAMERA",       "CAMERA");
        labels.put("OYUNCULAR",    "PLAYERS");
        labels.put("EL DEĞİŞ",     "SWAP HANDS");
        labels.put("BLOK SEÇ",     "PICK BLOCK");
        labels.put("YAKINLAŞ",     "ZOOM");
        labels.put("PARLAKLIK",    "BRIGHTNESS");
        labels.put("MİKROFON",     "MICROPHONE");
        labels.put("YOL NOKTASI",  "WAYPOINT");
        labels.put("HARİTA",       "MAP");
        labels.put("KONUŞ",        "TALK");
        labels.put("SALDIR",       "ATTACK");
        labels.put("KULLAN",       "USE");
        labels.put("SAĞ TIK",      "RIGHT CLICK");
        labels.put("ZIPLA",        "JUMP");
        labels.put("EL\nDEĞİŞ",    "OFF\nHAND");
        labels.put("MENÜ",         "MENU");
        labels.put("EĞİL",         "SNEAK");
        labels.put("SAĞ\nTIK",     "RIGHT\nCLICK");
        labels.put("SOL\nTIK",     "LEFT\nCLICK");
        labels.put("ORTA\nTIK",    "MIDDLE\nCLICK");
        labels.put("ENV.",         "INV.");
        labels.put("KOŞ",          "SPRINT");
        labels.put("TUŞLARI\nGİZLE", "HIDE\nBUTTONS");
        labels.put("DURAKLAT",     "PAUSE");
        labels.put("ENVANTER",     "INVENTORY");
        // Same text as EDITOR_NOTE_TURKISH and EDITOR_NOTE_ENGLISH. Inverting it lets the English
        // note translate back to the Turkish note.
        labels.put("DÜZENLEYİCİYE HOŞ GELDİN.\nAYARLARI İÇİN BİR TUŞA DOKUN.\nDAHA FAZLASI ÜSTTEKİ MENÜDE.",
                "WELCOME TO THE EDITOR.\nTAP A BUTTON TO SEE ITS SETTINGS.\nMORE IS IN THE MENU AT THE TOP.");

        labels.put("GERİ",         "BACK");
        labels.put("DİĞER",        "MORE");
        labels.put("GÖRÜŞ\nAÇISI", "THIRD\nPERSON");
        labels.put("FARE",         "MOUSE");
        labels.put("SOHBET",       "CHAT");
        labels.put("KLAVYE",       "KEYBOARD");
        labels.put("ARAYÜZ",       "HUD");
        labels.put("BIRAK",        "DROP");
        labels.put("OYUNCU\nLİSTESİ", "PLAYER\nLIST");

        ENGLISH_LABELS = Collections.unmodifiableMap(labels);
    }

    /**
     * These are the replacement values that translate puts on every entry of OLD_EDITOR_NOTES for
     * the requested language.
     */
    static final String EDITOR_NOTE_ENGLISH =
            "WELCOME TO THE EDITOR.\nTAP A BUTTON TO SEE ITS SETTINGS.\nMORE IS IN THE MENU AT THE TOP.";
    static final String EDITOR_NOTE_TURKISH =
            "DÜZENLEYİCİYE HOŞ GELDİN.\nAYARLARI İÇİN BİR TUŞA DOKUN.\nDAHA FAZLASI ÜSTTEKİ MENÜDE.";

    /** Bundled layout asset per language. */
    public static final String ENGLISH_ASSET = "default_en.json";
    public static final String TURKISH_ASSET = "default.json";

    /** Earlier wordings of the editor-help note; each is replaced by the current note. */
    static final Set<String> OLD_EDITOR_NOTES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "Welcome to the Editor.\nTap a button to see what you can do!\nTap the gear at the top to see more options.",
            "DÜZENLEYİCİYE HOŞ GELDİN.\nAYARLARI İÇİN BİR TUŞA DOKUN.\nDAHA FAZLASI İÇİN ÜSTTEKİ DİŞLİYE DOKUN.",
            "WELCOME TO THE EDITOR.\nTAP A BUTTON TO SEE ITS SETTINGS.\nTAP THE GEAR AT THE TOP FOR MORE.")));

    static {
        // Keys keep their mixed case, and several can share one value ("Off\nHand" and "Offhand"
        // both become "EL\nDEĞİŞ"). This is fine because the map is never inverted. "Shift" and
        // "Debug\nMenu" become "SHIFT" and "F3", which are not keys of ENGLISH_LABELS, so
        // translating to English leaves those two as they are.
        Map<String, String> upstream = new LinkedHashMap<>();
        upstream.put("Jump", "ZIPLA");
        upstream.put("Off\nHand", "EL\nDEĞİŞ");
        upstream.put("Offhand", "EL\nDEĞİŞ");
        upstream.put("Menu", "MENÜ");
        upstream.put("Crouch", "EĞİL");
        upstream.put("Right\nClick", "SAĞ\nTIK");
        upstream.put("Left\nClick", "SOL\nTIK");
        upstream.put("Middle\nClick", "ORTA\nTIK");
        upstream.put("Inv.", "ENV.");
        upstream.put("Sprint", "KOŞ");
        upstream.put("Hide\nGUI", "TUŞLARI\nGİZLE");
        upstream.put("Pause", "DURAKLAT");
        upstream.put("Inventory", "ENVANTER");
        upstream.put("Welcome to the Editor.\nTap a button to see what you can do!\nTap the gear at the top to see more options.",
                EDITOR_NOTE_TURKISH);
        upstream.put("Exit\nMenu", "GERİ");
        upstream.put("Shift", "SHIFT");
        upstream.put("More", "DİĞER");
        upstream.put("Third\nPerson", "GÖRÜŞ\nAÇISI");
        upstream.put("Debug\nMenu", "F3");
        upstream.put("Mouse\nToggle", "FARE");
        upstream.put("Chat", "SOHBET");
        upstream.put("Keyboard", "KLAVYE");
        upstream.put("HUD\nToggle", "ARAYÜZ");
        upstream.put("Drop\nItem", "BIRAK");
        upstream.put("Player\nList", "OYUNCU\nLİSTESİ");
        UPSTREAM_LABELS = Collections.unmodifiableMap(upstream);
    }

    /** SHA-256 hashes (CRLF collapsed to LF) of layouts that count as untouched defaults. */
    private static final Set<String> OLD_DEFAULTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "d92a182bde65a19c1c9edb1291f8dde2ff9efcbb95b9a7745c3e591b85f7516a",
            "bbc73ba76be9fd51e9cb938dc3373dea04458e119d10098f541f6264fbda700a",
            "cb6c4bef9d985c1a3adf31c4b41674c0f51611ed874762eb2dbcadb492802341",
            "53cbe0a1eeeba8cad3476b5d89a94de1a8fc06a56d57f03b557a1c86604b509c",
            "23ff7e79f013138cd177075e38d1316806e2470f3e21e8084ab82494cd492693",
            "abd1012a88a000bc5c6385132d116fb6fe453561a3d5b737e859c9dc631d5ace",
            "92c31961324430ccde44c183c3eadefe49c4cbb3e7170bf8a368bfcf85e68423"
    )));

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ControlLabels() {
    }

    /** Uppercase independent of the default locale (so the Turkish dotless-ı casing rule never applies). */
    public static String upper(String s) {
        // A null input gives null back, not an exception.
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /** The bundled layout asset that matches a language. */
    public static String assetFor(boolean turkish) {
        return turkish ? TURKISH_ASSET : ENGLISH_ASSET;
    }

    /** True when {@code fileBytes} is one of the known old default layouts (line endings aside). */
    public static boolean isOldDefault(byte[] fileBytes) {
        // Line endings are collapsed before hashing, so a CRLF copy of a known default produces
        // the same hash as its LF form.
        return fileBytes != null && OLD_DEFAULTS.contains(sha256(normalizeLineEndings(fileBytes)));
    }

    /** True when {@code fileBytes} is an old default or equals one of {@code defaults} (line endings aside). */
    public static boolean isUntouchedDefault(byte[] fileBytes, byte[]... defaults) {
        if (fileBytes == null) return false;
        // The hash check needs no reference bytes, so it runs before the loop.
        if (isOldDefault(fileBytes)) return true;
        byte[] normalized = normalizeLineEndings(fileBytes);
        for (byte[] def : defaults) {
            // Null entries in defaults are skipped rather than compared.
            if (def != null && Arrays.equals(normalized, normalizeLineEndings(def))) return true;
        }
        return false;
    }

    /** True when two layouts are the same once line endings are ignored. */
    public static boolean sameLayout(byte[] a, byte[] b) {
        // If either side is null the result is false, even when both are null.
        return a != null && b != null
                && Arrays.equals(normalizeLineEndings(a), normalizeLineEndings(b));
    }

    /**
     * Returns {@code json} with its built-in button labels translated to the requested language, or {@code null}
     * when no label changed. JSON that cannot be parsed, or is not an object, yields {@code null}.
     */
    public static String translate(String json, boolean toTurkish) {
        // The base table is copied into a fresh map because the static maps are unmodifiable and
        // the old-note entries are added next.
        Map<String, String> map = new LinkedHashMap<>(toTurkish ? turkishLabels() : ENGLISH_LABELS);
        // Older editor notes become the current note of the requested language.
        for (String oldNote : OLD_EDITOR_NOTES) {
            // This overrides any earlier entry for the same key. The upstream welcome note maps to
            // the Turkish note in UPSTREAM_LABELS, but for an English target it is redirected here
            // to EDITOR_NOTE_ENGLISH.
            map.put(oldNote, toTurkish ? EDITOR_NOTE_TURKISH : EDITOR_NOTE_ENGLISH);
        }

        JsonElement root;
        try {
            // Gson reports malformed JSON with runtime exceptions, and these are turned into the
            // "nothing changed" null result.
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
        // A top-level array or primitive is treated the same as unparseable input.
        if (!root.isJsonObject()) return null;
        JsonObject obj = root.getAsJsonObject();

        // Later results are combined with |= rather than ||, so every drawer and button is still
        // visited after the first change.
        boolean changed = translateList(obj.get("mControlDataList"), map);
        JsonElement drawers = obj.get("mDrawerDataList");
        if (drawers != null && drawers.isJsonArray()) {
            for (JsonElement drawer : drawers.getAsJsonArray()) {
                if (!drawer.isJsonObject()) continue;
                // A drawer's "properties" is one object with its own name, while
                // "buttonProperties" is a list of buttons.
                changed |= translateName(drawer.getAsJsonObject().get("properties"), map);
                changed |= translateList(drawer.getAsJsonObject().get("buttonProperties"), map);
            }
        }
        // Returning null tells the caller to leave the file alone. A non-null result is the whole
        // re-serialised tree, so the original formatting is not kept.
        return changed ? GSON.toJson(root) : null;
    }

    private static boolean translateList(JsonElement list, Map<String, String> map) {
        boolean changed = false;
        if (list != null && list.isJsonArray()) {
            // Again |= is used so the loop does not stop early and every button's name is checked.
            for (JsonElement button : list.getAsJsonArray()) changed |= translateName(button, map);
        }
        return changed;
    }

    private static boolean translateName(JsonElement props, Map<String, String> map) {
        if (props == null || !props.isJsonObject()) return false;
        JsonElement name = props.getAsJsonObject().get("name");
        // Only a string name is looked up; a number, object or null name is skipped.
        if (name == null || !name.isJsonPrimitive() || !name.getAsJsonPrimitive().isString()) return false;
        // The lookup is exact and sensitive to case and newlines, so "jump" or "Jump " does not
        // match "Jump".
        String replacement = map.get(name.getAsString());
        if (replacement == null) return false; // unknown label — never touched
        // This replaces the member inside the parsed tree, so the change is visible when translate
        // serialises the root.
        props.getAsJsonObject().add("name", new JsonPrimitive(replacement));
        return true;
    }

    /** English→Turkish from the inverted {@link #ENGLISH_LABELS}, overridden by {@link #UPSTREAM_LABELS}. */
    static Map<String, String> turkishLabels() {
        // Each Turkish-to-English pair is flipped, giving for example "HIDE" to "GİZLE". This is
        // lossless only while the ENGLISH_LABELS values stay distinct.
        Map<String, String> turkish = new LinkedHashMap<>();
        for (Map.Entry<String, String> label : ENGLISH_LABELS.entrySet()) {
            turkish.put(label.getValue(), label.getKey());
        }
        // Applied after the inversion, so for any key present in both, the upstream Turkish label
        // wins.
        turkish.putAll(UPSTREAM_LABELS);
        return turkish;
    }

    /** Collapses CRLF to LF. */
    static byte[] normalizeLineEndings(byte[] src) {
        // The output can never be longer than the input, so a scratch array of the same size is
        // enough and is trimmed to n. For example, bytes a,'\r','\n',b give a,'\n',b with n = 3. A
        // '\r' that is not followed by '\n', including one at the very end, is kept.
        byte[] scratch = new byte[src.length];
        int n = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] == '\r' && i + 1 < src.length && src[i + 1] == '\n') continue;
            scratch[n++] = src[i];
        }
        return Arrays.copyOf(scratch, n);
    }

    static String sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // as an unchecked one.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // The mask makes negative bytes unsigned before formatting, so byte -1 gives "ff"
            // instead of a sign-extended value. Each byte always adds two lowercase hex digits.
            for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String s) {
        // The string is hashed as UTF-8 bytes, so non-ASCII text gives the same hash on every
        // device.
        return sha256(s.getBytes(StandardCharsets.UTF_8));
    }
}
