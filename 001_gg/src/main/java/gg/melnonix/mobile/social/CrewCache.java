/*
 * Keeps one JSON file per crew in a per-user directory, holding the crew's team record with its
 * etag, rev and day. load reads a file back and returns null on any read or parse failure, while
 * store writes the whole record through AtomicFiles and ignores errors. remove, keepOnly and the
 * static clear delete files. Every file operation takes the same static lock, so instances for
 * different users also wait on each other, and crew ids must pass SocialModel.isCrewId before any
 * path is built.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public final class CrewCache {

    public static final class Entry {
        public final String etag;
        public final long rev, day;
        public final JsonObject team;

        Entry(String etag, long rev, long day, JsonObject team) {
            this.etag = etag;
            this.rev = rev;
            this.day = day;
            this.team = team;
        }
    }

    // One global lock for every cache file.
    private static final Object LOCK = new Object();
    /**
     * Byte limit handed to AtomicFiles.read, 256 KiB.
     */
    private static final long MAX_FILE = 256 * 1024;

    private final File mDir;

    /** Files go in a per-user directory, or "unknown" when the user id isn't valid. */
    public CrewCache(File root, String userId) {
        // Every invalid user id shares the "unknown" directory, so only a valid id ever becomes a
        // directory name.
        mDir = new File(root, SocialModel.isUserId(userId) ? userId : "unknown");
    }

    public Entry load(String crewId) {
        File file = file(crewId);
        if (file == null) return null;
        synchronized (LOCK) {
            // The existence check sits inside the lock, so a concurrent remove or clear cannot
            // delete the file between the check and the read.
            if (!file.isFile()) return null;
            try {
                byte[] raw = AtomicFiles.read(file, MAX_FILE);
                JsonObject root = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
                JsonObject team = Json.obj(root, "team");
                // A missing root or team, or a stored team whose id differs from the requested
                // crew, counts as a miss.
                if (root == null || team == null || !crewId.equals(Json.str(team, "id"))) return null;
                // Absent rev or day read as -1; CrewDetails.resolve needs a rev of at least 0 to
                // count a hit, so such an entry only serves as an etag or fallback.
                return new Entry(Json.str(root, "etag"), Json.num(root, "rev", -1), Json.num(root, "day", -1), team);
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    public void store(String crewId, String etag, long rev, long day, JsonObject team) {
        File file = file(crewId);
        if (file == null) return;
        JsonObject root = new JsonObject();
        if (etag != null) root.addProperty("etag", etag);
        root.addProperty("rev", rev);
        root.addProperty("day", day);
        root.add("team", team);
        synchronized (LOCK) {
            try {
                // The directory is created on the first store; if it cannot be made, the write is
                // skipped.
                if (!mDir.isDirectory() && !mDir.mkdirs()) return;
                AtomicFiles.write(file, root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                // Best effort: caching is an optimization, never the critical path.
            }
        }
    }

    /** Delete one crew's file. */
    public void remove(String crewId) {
        File file = file(crewId);
        if (file == null) return;
        synchronized (LOCK) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /** Delete every file whose crew is not in the given set, and any file that isn't a crew file. */
    public void keepOnly(Set<String> crewIds) {
        synchronized (LOCK) {
            File[] files = mDir.listFiles();
            if (files == null) return;
            for (File file : files) {
                String name = file.getName();
                // ".json" is five characters, so "abc.json" yields "abc"; a name without that
                // suffix gets a null id and is deleted.
                String id = name.endsWith(".json") ? name.substring(0, name.length() - 5) : null;
                if (id == null || !crewIds.contains(id)) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /** Everything, including the other users' caches. */
    public static void clear(File root) {
        synchronized (LOCK) {
            File[] dirs = root.listFiles();
            if (dirs == null) return;
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                // This goes one level deep: the files in each user directory are deleted, then the
                // directory itself.
                if (files != null) for (File file : files) file.delete();
                dir.delete();
            }
        }
    }

    /**
     * Null for an invalid crew id, which every caller here treats as a miss or a no-op.
     */
    private File file(String crewId) { return SocialModel.isCrewId(crewId) ? new File(mDir, crewId + ".json") : null; }
}
