/*
 * Splits a Fabric or Quilt version id into its loader and Minecraft parts, and checks a version
 * JSON, given as text or as a file, for the fields a launch reads. parse returns null for any
 * other id shape, and both usable methods answer false instead of throwing on bad input.
 */
package gg.melnonix.mobile.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * <p>The loader id of a Fabric or Quilt {@code versionId}, and the check that the version JSON
 * behind it is usable.</p>
 */
public final class LoaderJson {
    /**
     * Read limit of 4 MiB passed to AtomicFiles.read for a version JSON file.
     */
    private static final long MAX_BYTES = 4 * 1024 * 1024;

    private LoaderJson() {
    }

    public static final class Id {
        public final boolean quilt;
        public final String loader;
        /** The Minecraft version part of the id. */
        public final String minecraft;

        Id(boolean quilt, String loader, String minecraft) {
            this.quilt = quilt;
            this.loader = loader;
            this.minecraft = minecraft;
        }
    }

    public static Id parse(String versionId) {
        if (versionId == null) return null;
        boolean quilt;
        String rest;
        if (versionId.startsWith("fabric-loader-")) {
            quilt = false;
            rest = versionId.substring("fabric-loader-".length());
        } else if (versionId.startsWith("quilt-loader-")) {
            quilt = true;
            rest = versionId.substring("quilt-loader-".length());
        } else {
            return null;
        }
        // The split is at the first dash, so "fabric-loader-0.15.11-1.20.1" gives loader "0.15.11"
        // and Minecraft "1.20.1"; a dash at index 0 or at the end would leave one part empty and
        // is rejected.
        int dash = rest.indexOf('-');
        if (dash <= 0 || dash == rest.length() - 1) return null;
        String loader = rest.substring(0, dash);
        String game = rest.substring(dash + 1);
        // Only the Minecraft part may contain dashes, since everything after the first dash
        // belongs to it.
        if (!loader.matches("[0-9A-Za-z.+_]+") || !game.matches("[0-9A-Za-z.+_-]+")) return null;
        return new Id(quilt, loader, game);
    }

    /**
     * Whether {@code json} is a usable version JSON - an object whose id is {@code versionId},
     * that names an {@code inheritsFrom} or a {@code mainClass}, and that has a libraries array.
     */
    public static boolean usable(String json, String versionId) {
        if (json == null || json.trim().isEmpty()) return false;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) return false;
            JsonObject meta = parsed.getAsJsonObject();
            // A null versionId throws here and the catch turns that into false.
            if (!versionId.equals(string(meta, "id"))) return false;
            // Blank values come back from string as null, so they count as absent.
            if (string(meta, "inheritsFrom") == null && string(meta, "mainClass") == null) return false;
            JsonElement libs = meta.get("libraries");
            return libs != null && libs.isJsonArray();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean usable(File file, String versionId) {
        if (!file.isFile()) return false;
        try {
            return usable(new String(AtomicFiles.read(file, MAX_BYTES), StandardCharsets.UTF_8), versionId);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Null when the field is missing, not a primitive, or blank; numbers and booleans come back as
     * their text.
     */
    private static String string(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        if (e == null || !e.isJsonPrimitive()) return null;
        String s = e.getAsString();
        return s.trim().isEmpty() ? null : s;
    }
}
