package gg.melnonix.mobile.join;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Profiles moved to the trash, kept for a limited time so they can be restored.
 *
 * <p>Each entry carries the profile's key, its whole JSON object, and the deletion time.
 *
 * <p>Lives in its own file beside {@code launcher_profiles.json}.
 */
public final class ProfileTrash {

    /** The trash file's name. */
    public static final String FILE_NAME = "projects_profile_trash.json";

    /** How long a trashed profile is kept: 30 days. */
    public static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000;

    /** The most bytes read from the trash file. */
    private static final long MAX_BYTES = 4 * 1024 * 1024;

    /**
     * How many profiles the trash keeps at most; the oldest are evicted first.
     */
    static final int MAX_ENTRIES = 24;

    /**
     * One lock is shared by all instances, including ones pointing at different files.
     */
    private static final Gson GSON = new Gson();

    private static final Object LOCK = new Object();

    private final File mFile;

    public ProfileTrash(File file) {
        mFile = file;
    }

    /** The trash next to the given launcher profiles file. */
    public static ProfileTrash beside(File launcherProfilesFile) {
        // getAbsoluteFile gives a relative path a parent directory, so the trash lands beside the
        // profiles file.
        return new ProfileTrash(new File(launcherProfilesFile.getAbsoluteFile().getParentFile(), FILE_NAME));
    }

    /** Returns the trash file. */
    public File file() {
        return mFile;
    }

    public static final class Entry {

        public final String key;

        public final JsonObject profile;

        public final long deletedAt;

        Entry(String key, JsonObject profile, long deletedAt) {
            this.key = key;
            this.profile = profile;
            this.deletedAt = deletedAt;
        }

        /** True once the entry's keeping time is up. */
        public boolean expired(long now) {
            // The entry expires at exactly KEEP_MS, which is 30 × 86,400,000 = 2,592,000,000 ms.
            // That is above int's maximum, which is why KEEP_MS is computed as long. An entry
            // deleted at 0 is expired from 2,592,000,000 on.
            return now - deletedAt >= KEEP_MS;
        }
    }

    /**
     * Files a profile in the trash as its newest entry, replacing an older entry for the same key.
     *
     * @param key The profile's key.
     * @param profile The profile's JSON object.
     * @param now The deletion instant in epoch millis; the keeping time counts from it.
     * @throws IOException When the trash file cannot be written.
     */
    public void put(String key, JsonObject profile, long now) throws IOException {
        // Null arguments fail with IllegalArgumentException, before any file access.
        if (key == null || profile == null) throw new IllegalArgumentException("key and profile are needed");
        synchronized (LOCK) {
            /* Expired entries are dropped on every write. */
            List<Entry> entries = live(read(), now);
            // At most one entry per key is kept, so re-deleting a key replaces its older entry.
            drop(entries, key);
            // read sorts newest first, so the new entry goes to index 0 and trimming from the end
            // evicts the oldest. With 24 entries, a 25th drops the last one.
            entries.add(0, new Entry(key, profile, now));
            while (entries.size() > MAX_ENTRIES) entries.remove(entries.size() - 1);
            write(entries);
        }
    }

    /**
     * Returns the live entry for a key.
     *
     * @param key The profile's key.
     * @param now The current instant in epoch millis.
     * @return The entry, or null when absent or expired.
     */
    public Entry find(String key, long now) {
        if (key == null) return null;
        synchronized (LOCK) {
            // Entries come newest first, and the first match is returned.
            for (Entry entry : live(read(), now)) {
                if (entry.key.equals(key)) return entry;
            }
            return null;
        }
    }

    /** @return Whether a live entry holds this key. */
    public boolean contains(String key, long now) {
        return find(key, now) != null;
    }

    /**
     * Drops a key's entry, and any expired ones on the way.
     *
     * @param key The profile's key.
     * @param now The current instant in epoch millis.
     * @return Whether the key's entry existed.
     * @throws IOException When the (shrunk) trash cannot be written.
     */
    public boolean remove(String key, long now) throws IOException {
        synchronized (LOCK) {
            List<Entry> entries = read();
            List<Entry> kept = live(entries, now);
            boolean found = drop(kept, key);
            // The file is rewritten only when something changed, and dropping an expired entry
            // counts as a change.
            if (found || kept.size() != entries.size()) write(kept);
            return found;
        }
    }

    /**
     * Purges expired entries.
     *
     * @param now The current instant in epoch millis.
     * @return How many entries were dropped.
     * @throws IOException When the trash cannot be written.
     */
    public int purge(long now) throws IOException {
        synchronized (LOCK) {
            List<Entry> entries = read();
            List<Entry> kept = live(entries, now);
            int dropped = entries.size() - kept.size();
            // Nothing is written when no entry had expired.
            if (dropped > 0) write(kept);
            return dropped;
        }
    }

    /**
     * @param now The current instant in epoch millis.
     * @return The live entries, newest first.
     */
    public List<Entry> entries(long now) {
        synchronized (LOCK) {
            // Callers get a fresh list that they cannot modify.
            return Collections.unmodifiableList(live(read(), now));
        }
    }

    private static List<Entry> live(List<Entry> entries, long now) {
        List<Entry> kept = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            if (!entry.expired(now)) kept.add(entry);
        }
        return kept;
    }

    /** @return Whether the key was present. */
    private static boolean drop(List<Entry> entries, String key) {
        boolean found = false;
        Iterator<Entry> scan = entries.iterator();
        while (scan.hasNext()) {
            if (scan.next().key.equals(key)) {
                scan.remove();
                found = true;
            }
        }
        return found;
    }

    /** An unreadable trash reads as empty. */
    private List<Entry> read() {
        List<Entry> entries = new ArrayList<>();
        // A missing file is an empty trash.
        if (!mFile.isFile()) return entries;
        try {
            JsonElement raw = JsonParser.parseString(
                    new String(AtomicFiles.read(mFile, MAX_BYTES), StandardCharsets.UTF_8));
            if (!raw.isJsonObject()) return entries;
            JsonElement array = raw.getAsJsonObject().get("entries");
            if (array == null || !array.isJsonArray()) return entries;
            for (JsonElement element : array.getAsJsonArray()) {
                Entry entry = entryOf(element);
                if (entry != null) entries.add(entry);
            }
        } catch (IOException | JsonParseException | IllegalStateException unreadable) {
            // Any read or parse failure yields an empty trash, so a put after it rewrites the file
            // with only the new entry.
            return new ArrayList<>();
        }
        // The order comes from deletedAt, not from file order, and put's eviction depends on it.
        Collections.sort(entries, (a, b) -> Long.compare(b.deletedAt, a.deletedAt));
        return entries;
    }

    /** A damaged element drops alone; the rest of the file is still read. */
    private static Entry entryOf(JsonElement element) {
        // Non-object elements are skipped without failing the whole read.
        if (element == null || !element.isJsonObject()) return null;
        JsonObject object = element.getAsJsonObject();
        JsonElement key = object.get("key");
        JsonElement profile = object.get("profile");
        JsonElement at = object.get("deletedAt");
        if (key == null || !key.isJsonPrimitive() || profile == null || !profile.isJsonObject()
                || at == null || !at.isJsonPrimitive()) return null;
        try {
            // getAsString turns a numeric key into its text form. A non-numeric string in
            // deletedAt throws NumberFormatException, which is caught below.
            return new Entry(key.getAsString(), profile.getAsJsonObject(), at.getAsLong());
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException unreadable) {
            return null; /* string where the number was, or a primitive that is neither */
        }
    }

    private void write(List<Entry> entries) throws IOException {
        if (entries.isEmpty()) {
            // A delete can fail because the file vanished meanwhile, so only a file still present
            // counts as an error. An empty trash leaves no file behind.
            if (mFile.exists() && !mFile.delete() && mFile.exists()) {
                throw new IOException("cannot delete " + mFile);
            }
            return;
        }
        JsonArray array = new JsonArray();
        for (Entry entry : entries) {
            JsonObject row = new JsonObject();
            row.addProperty("key", entry.key);
            row.addProperty("deletedAt", entry.deletedAt);
            row.add("profile", entry.profile);
            array.add(row);
        }
        JsonObject root = new JsonObject();
        // The version is written but is not read back.
        root.addProperty("version", 1);
        root.add("entries", array);
        AtomicFiles.write(mFile, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }
}
