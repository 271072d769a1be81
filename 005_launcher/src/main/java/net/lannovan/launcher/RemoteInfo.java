/*
 * Builds a fixed snapshot of launcher settings from a remote JSON document and the config's
 * fallback object. The constructor reads everything once. The server, minecraft and links sections
 * are field-by-field overlays of the data onto the fallback. Most other sections come only from
 * the data, with empty or fixed defaults. The accessors then read these stored sections and
 * substitute defaults for missing or unusable values.
 */
package net.lannovan.launcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalized public server/launcher configuration.
 *
 * The config fallback supplies defaults. For the server, minecraft and links
 * sections, fields of the supplied JSON document are overlaid onto those
 * defaults field by field.
 */
public final class RemoteInfo {

    public final JSONObject server;
    public final JSONObject minecraft;
    public final JSONObject links;
    public final String announcement;
    public final JSONArray news;
    public final JSONArray slides;
    public final String patchManifest;
    public final List<String> resourcePacks;
    public final boolean maintenance;
    public final String maintenanceMessage;
    public final JSONObject register;
    public final JSONObject launcher;
    public final JSONObject anticheat;
    public final JSONObject ban;

    public RemoteInfo(LauncherConfig base, JSONObject data) {
        JSONObject d = base.fallback;
        // A null document is treated as empty, so every section below takes its default.
        JSONObject j = data == null ? new JSONObject() : data;
        server = merge(d.optJSONObject("server"), j.optJSONObject("server"));
        minecraft = merge(d.optJSONObject("minecraft"), j.optJSONObject("minecraft"));
        links = merge(d.optJSONObject("links"), j.optJSONObject("links"));
        // A missing key or an explicit JSON null uses the fallback announcement. An empty string
        // in the data is kept.
        announcement = j.has("announcement") && !j.isNull("announcement")
                ? j.optString("announcement", "") : d.optString("announcement", "");
        // News and slides have no fallback. They become empty arrays when absent or not arrays.
        news = j.optJSONArray("news") != null ? j.optJSONArray("news") : new JSONArray();
        slides = j.optJSONArray("slides") != null ? j.optJSONArray("slides") : new JSONArray();
        JSONObject patch = j.optJSONObject("patch");
        // A missing patch object and an empty manifest both give null, so callers need only test
        // for null.
        patchManifest = patch != null && !patch.optString("manifest", "").isEmpty()
                ? patch.optString("manifest") : null;
        resourcePacks = strings(j.optJSONArray("resourcePacks"));
        JSONObject m = j.optJSONObject("maintenance");
        // Maintenance is on only when the object exists and enabled is true. Without the object
        // the message is empty.
        maintenance = m != null && m.optBoolean("enabled", false);
        maintenanceMessage = m != null ? m.optString("message", "") : "";
        JSONObject reg = j.optJSONObject("register");
        // A register object that is present is used whole, so fields it omits are not filled from
        // these defaults of enabled, email required and 8 to 30 character passwords.
        if (reg == null) {
            reg = new JSONObject();
            try {
                reg.put("enabled", true).put("requireEmail", true).put("minPassword", 8).put("maxPassword", 30);
            } catch (JSONException ignored) {
            }
        }
        register = reg;
        launcher = j.optJSONObject("launcher") != null ? j.optJSONObject("launcher") : new JSONObject();
        anticheat = j.optJSONObject("anticheat") != null ? j.optJSONObject("anticheat") : new JSONObject();
        // Unlike launcher and anticheat, ban stays null when absent.
        ban = j.optJSONObject("ban");
    }

    /**
     * Copies a and then b into a fresh object, so b wins on a shared key, one level deep. With
     * defaults {name:"A", port:25565} and data {port:1}, the result is {name:"A", port:1}. Two
     * nulls give an empty object.
     */
    private static JSONObject merge(JSONObject a, JSONObject b) {
        JSONObject result = new JSONObject();
        try {
            for (JSONObject source : new JSONObject[]{a, b}) {
                if (source == null) continue;
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, source.get(key));
                }
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Keeps only the non-empty entries. A null array gives an empty list.
     */
    static List<String> strings(JSONArray array) {
        ArrayList<String> out = new ArrayList<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    public String serverName() { return server.optString("name", "Minecraft Server"); }
    public String serverHost() { return server.optString("host", ""); }
    /**
     * Zero, negative, non-numeric or too-large ports fall back to 25565, so 70000 becomes 25565.
     */
    public int serverPort() { int p = server.optInt("port", 25565); return p > 0 && p < 65536 ? p : 25565; }
    /**
     * The port is always appended, so host "h" with no port gives "h:25565".
     */
    public String serverAddress() { return serverHost().isEmpty() ? "" : serverHost() + ":" + serverPort(); }
    /**
     * An empty version falls back as well as a missing one. For loader and language, only a
     * missing key takes the default.
     */
    public String mcVersion() { String v = minecraft.optString("version", ""); return v.isEmpty() ? "1.21.1" : v; }
    public String loader() { return minecraft.optString("loader", "fabric"); }
    public String loaderVersion() { return minecraft.optString("loaderVersion", ""); }
    public String language() { return minecraft.optString("language", "th_th"); }

    public Map<String, String> gameDefaults() {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        JSONObject d = minecraft.optJSONObject("defaultOptions");
        if (d == null) return out;
        Iterator<String> keys = d.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Keys must be 1 to 100 letters, digits, underscores, dots or hyphens. The two
            // resource pack keys are always skipped, so this map can't set the pack list.
            if (!k.matches("[A-Za-z0-9_.-]{1,100}") || k.matches("resourcePacks|incompatibleResourcePacks")) continue;
            Object v = d.opt(k);
            // Only non-empty strings of at most 200 characters without line breaks pass; numbers
            // and booleans are dropped.
            if (!(v instanceof String) || ((String) v).isEmpty() || ((String) v).length() > 200) continue;
            if (((String) v).contains("\n") || ((String) v).contains("\r")) continue;
            out.put(k, (String) v);
        }
        return out;
    }

    /**
     * An exact, case-sensitive "scan", "lock" or "off" wins. Otherwise the lockResourcePacks flag
     * decides and defaults to true, so an empty anticheat object gives "scan".
     */
    public String packPolicy() {
        String p = anticheat.optString("packPolicy", "");
        if (p.equals("scan") || p.equals("lock") || p.equals("off")) return p;
        return anticheat.optBoolean("lockResourcePacks", true) ? "scan" : "off";
    }

    public String link(String key) { return links.optString(key, ""); }
    public String minLauncherVersion() { return launcher.optString("minVersion", ""); }
    public String downloadUrl() { return launcher.optString("downloadUrl", ""); }
}
