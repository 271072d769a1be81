package stubs.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the item-data CDN (gg.melnonix.mobile.cloud.items.ItemDataStore): a manifest naming
 * one item table per game version by file, SHA-256 and size, and the tables themselves as static
 * files ({@code release/items.<sha256 first 12>.json}). The table holds a small set of items and
 * enchantments with Turkish and English names.
 */
public final class ItemDataCdn {
    /** id, stack, max damage, tr, en, enchantment group */
    private static final Object[][] ITEMS = {
            {"minecraft:diamond", 64, 0, "Elmas", "Diamond", -1},
            {"minecraft:cobblestone", 64, 0, "Kırık taş", "Cobblestone", -1},
            {"minecraft:bread", 64, 0, "Ekmek", "Bread", -1},
            {"minecraft:iron_ingot", 64, 0, "Demir külçesi", "Iron Ingot", -1},
            {"minecraft:emerald", 64, 0, "Zümrüt", "Emerald", -1},
            {"minecraft:diamond_pickaxe", 1, 1561, "Elmas kazma", "Diamond Pickaxe", 0},
            {"minecraft:fishing_rod", 1, 64, "Olta", "Fishing Rod", 1},
    };

    private final byte[] table;
    private final String file;

    public ItemDataCdn() {
        JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("mc", "1.21.4");
        JsonArray items = new JsonArray();
        for (Object[] row : ITEMS) {
            JsonArray r = new JsonArray();
            for (Object v : row) {
                if (v instanceof Integer) r.add((Integer) v);
                else r.add((String) v);
            }
            items.add(r);
        }
        root.add("items", items);
        JsonArray ench = new JsonArray();
        ench.add(enchantment("minecraft:efficiency", 5, "Verimlilik", "Efficiency"));
        ench.add(enchantment("minecraft:unbreaking", 3, "Kırılmazlık", "Unbreaking"));
        ench.add(enchantment("minecraft:lure", 3, "Cazibe", "Lure"));
        root.add("ench", ench);
        JsonArray groups = new JsonArray();
        JsonArray tools = new JsonArray();
        tools.add(0);
        tools.add(1);
        groups.add(tools);
        JsonArray rods = new JsonArray();
        rods.add(1);
        rods.add(2);
        groups.add(rods);
        root.add("groups", groups);
        table = root.toString().getBytes(StandardCharsets.UTF_8);
        file = "release/items." + sha256(table).substring(0, 12) + ".json";
    }

    private static JsonArray enchantment(String id, int max, String tr, String en) {
        JsonArray e = new JsonArray();
        e.add(id);
        e.add(max);
        e.add(tr);
        e.add(en);
        return e;
    }

    MockResponse serve(String path) {
        if ("manifest.json".equals(path)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("file", file);
            entry.addProperty("sha256", sha256(table));
            entry.addProperty("bytes", table.length);
            JsonObject versions = new JsonObject();
            versions.add("1.21.4", entry);
            JsonObject manifest = new JsonObject();
            manifest.addProperty("format", 1);
            manifest.addProperty("default", "1.21.4");
            manifest.add("versions", versions);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(manifest.toString());
        }
        if (file.equals(path)) {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(new String(table, StandardCharsets.UTF_8));
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The first item whose English or Turkish name (or id) the text mentions. */
    String match(String lowerText) {
        for (Object[] row : ITEMS) {
            String id = (String) row[0];
            if (lowerText.contains(id.substring("minecraft:".length()).replace('_', ' '))
                    || lowerText.contains(((String) row[3]).toLowerCase(new Locale("tr")))
                    || lowerText.contains(((String) row[4]).toLowerCase(Locale.ROOT))) {
                return id;
            }
        }
        return null;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
