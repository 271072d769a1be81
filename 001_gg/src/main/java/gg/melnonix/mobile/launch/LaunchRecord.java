package gg.melnonix.mobile.launch;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>What the pre-launch wait needs to know about the game it is about to wait on: its profile,
 * its game folder, which renderer draws it, and which Sodium-family jars are in it. One pending
 * record, kept in a JSON file until it is consumed.</p>
 */
public final class LaunchRecord {
    /**
     * One fixed file name, so a new write replaces any earlier pending record.
     */
    private static final String FILE = "projects-last-launch.json";
    private static final Gson GSON = new Gson();

    public String profileKey;
    public String gameDir;
    public String renderer;
    public String profileRenderer;
    public String versionId;
    public List<String> sodiumJars = new ArrayList<>();
    public long startedAt;

    /**
     * Gson builds records through this, so a key absent from the file keeps the field's default.
     */
    LaunchRecord() {
    }

    LaunchRecord(String profileKey, String gameDir, String renderer, String versionId,
                 List<String> sodiumJars, long startedAt) {
        this.profileKey = profileKey;
        this.gameDir = gameDir;
        this.renderer = renderer;
        this.versionId = versionId;
        this.sodiumJars = sodiumJars;
        this.startedAt = startedAt;
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    void write(Context context) throws IOException {
        AtomicFiles.write(file(context), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
    }

    /** The pending record, or null when there is none or it cannot be read. */
    static LaunchRecord read(Context context) {
        File file = file(context);
        if (!file.isFile()) return null;
        try {
            LaunchRecord record = GSON.fromJson(
                    new String(AtomicFiles.read(file, 64 * 1024), StandardCharsets.UTF_8), LaunchRecord.class);
            // Gson gives null for empty content; a record without a game folder is of no use to
            // the wait and counts as none.
            if (record == null || record.gameDir == null) return null;
            // An explicit null in the file overrides the field default, so callers always get a
            // list.
            if (record.sodiumJars == null) record.sodiumJars = new ArrayList<>();
            return record;
        } catch (IOException | JsonSyntaxException broken) {
            return null;
        }
    }

    static void consume(Context context) {
        //noinspection ResultOfMethodCallIgnored
        file(context).delete();
    }
}
