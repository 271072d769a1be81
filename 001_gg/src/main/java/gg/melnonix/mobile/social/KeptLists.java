/*
 * Keeps one friend-list answer per user on disk so it can be shown again on the same day without a
 * new request. Answer.of splits a fresh answer once into its me, its rel and a copy fit for
 * keeping. save wraps an answer with the format, day and source and writes it through AtomicFiles,
 * and load reads it back only when all of those match and the owner checks out. A caller reads
 * generation() before its request and passes that value to save, so a clear() that runs in between
 * bumps the counter and the late save is dropped. All file work, the generation and the mMaybeKept
 * flag share one lock.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The last kept friend-list answer, stored verbatim per user as
 * {v, day, from, answer}. A file is only trusted when its format, day and
 * source match and the answer carries a valid {@code rel} and the owner's own
 * {@code me}.
 */
public final class KeptLists {

    /**
     * Written into each kept file as "from" and required to match on load, so a file kept for any
     * other request string is ignored.
     */
    public static final String FROM = "v1/friends?crews=lite&rel=1";

    /** Stored format version; files with another version are ignored. */
    static final int FORMAT = 1;

    /** Byte cap for a kept file, checked on read and on write. */
    static final long MAX_FILE = 2L * 1024 * 1024;

    /**
     * A rel must be exactly 16 lowercase hex characters: "00ff00ff00ff00ff" passes, while
     * uppercase letters or 15 characters fail.
     */
    private static final Pattern REL =
            Pattern.compile("[0-9a-f]{16}");

    public KeptLists(File mDir) {
        this.mDir = mDir;
    }

    /** The kept copy: its rel, the owner's me and the whole answer. */
    public static final class Copy {

        public final String rel;
        public final JsonObject me;
        public final JsonObject answer;

        Copy(String rel, JsonObject me, JsonObject answer) {
            this.rel = rel;
            this.me = me;
            this.answer = answer;
        }
    }

    /**
     * A friend-list answer split once: {@code me} only when it reads as a Me,
     * {@code rel} only when it is well formed, and {@code keep} a deep copy of
     * the answer only when both are present.
     */
    public static final class Answer {

        public final JsonObject me;
        public final String rel;
        public final JsonObject keep;

        private Answer(JsonObject me, String rel, JsonObject keep) {
            this.me = me;
            this.rel = rel;
            this.keep = keep;
        }

        /**
         * The checks run in order and stop at the first failure, so rel is read only once me reads
         * as a Me, and keep is made only when both hold.
         */
        public static Answer of(JsonObject answer) {
            final JsonObject me = Json.obj(answer, "me");
            if (SocialModel.Me.read(me) == null) return new Answer(null, null, null);

            final String rel = Json.str(answer, "rel");
            if (!KeptLists.isRel(rel)) return new Answer(me, null, null);

            // deepCopy gives keep its own tree, so later edits to the caller's answer do not reach
            // it.
            return new Answer(me, rel, answer.deepCopy());
        }
    }

    /**
     * Callers take this value before starting the request whose answer they later pass to save as
     * begins.
     */
    public long generation() {
        synchronized (mLock) {
            return mGeneration;
        }
    }

    /**
     * The kept copy for this user and day, or null when there is none or the
     * file is of another format, day or source, over the cap or malformed.
     */
    public Copy load(String me, long nowDay) {
        // An id that fails isUserId gets no file, so nothing is read for it.
        final File file = file(me);
        if (file == null) return null;
        synchronized (mLock) {
            // The existence check runs under the lock so it cannot interleave with a save or clear
            // on the same file.
            if (!file.isFile()) return null;
            try {
                // AtomicFiles.read is given MAX_FILE as its cap, and the catch below turns any
                // failure there into a miss.
                final JsonObject root = Json.parseObject(new String(AtomicFiles.read(file, MAX_FILE),
                        StandardCharsets.UTF_8));
                // A file from another format, day or request is a miss: a file saved with day
                // 19800 fails when nowDay is 19801.
                if (root == null
                        || !isNumber(root.get("v"), FORMAT)
                        || !isNumber(root.get("day"), nowDay)
                        || !FROM.equals(Json.str(root, "from"))) return null;

                final JsonObject answer = Json.obj(root, "answer");
                final JsonObject own = Json.obj(answer, "me");
                final String rel = Json.str(answer, "rel");
                // The stored me must carry the caller's own id, so a file under this name that
                // holds another user's me is rejected.
                if (own == null || !KeptLists.isRel(rel) || !me.equals(Json.str(own, "id"))) return null;
                return new Copy(rel, own, answer);
            } catch (IOException | RuntimeException e) {
                // A corrupt or unreadable file is treated as a miss.
                return null;
            }
        }
    }

    /**
     * Writes the answer for this user when it carries the user's own me and a
     * valid rel; otherwise, or when it is over the cap or the write fails, the
     * file is deleted. A save begun before the last {@link #clear} is dropped.
     */
    public boolean save(long begins, String me, long nowDay, JsonObject answer) {
        // Same path rule as load; an invalid id returns false without touching the disk.
        final File file = file(me);
        if (file == null) return false;
        final JsonObject own = Json.obj(answer, "me");
        // Only an answer whose me id equals the caller and whose rel is well formed is kept;
        // anything else deletes the existing file below rather than leaving a stale one.
        final boolean keepable = own != null
                && me.equals(Json.str(own, "id"))
                && KeptLists.isRel(Json.str(answer, "rel"));

        // The bytes are built before taking the lock, so serializing a large answer does not hold
        // up load or clear; out stays null when the answer is not keepable.
        byte[] out = null;
        if (keepable) {
            final JsonObject root = new JsonObject();
            root.addProperty("v", FORMAT);
            root.addProperty("day", nowDay);
            root.addProperty("from", FROM);
            root.add("answer", answer);
            out = root.toString().getBytes(StandardCharsets.UTF_8);
        }
        synchronized (mLock) {
            // A save begun before the last clear sees a different generation and returns without
            // writing or deleting, leaving clear's result in place.
            if (begins != mGeneration) return false;
            // Because of the short circuit, out is measured only when it was built; an unkeepable
            // or oversized answer removes any older copy.
            if (!keepable || out.length > MAX_FILE) {
                file.delete();
                return false;
            }
            // Set before writing, so a later clear scans the directory even if this write fails
            // partway.
            mMaybeKept = true;
            try {
                AtomicFiles.write(file, out);
                return true;
            } catch (IOException | RuntimeException e) {
                // A failed write deletes the file so that no partial or older copy is loaded
                // later.
                file.delete();
                return false;
            }
        }
    }

    /** Deletes every kept list and bumps the generation so saves in flight are dropped. */
    public void clear() {
        synchronized (mLock) {
            // The bump happens even when nothing is kept, so every save begun earlier is dropped
            // either way.
            mGeneration++;
            // Skips the directory listing when no save has run since the directory was last
            // removed.
            if (!mMaybeKept) return;

            final File[] files = mDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    file.delete();
                }
            }

            // The directory is removed too; if it still exists afterwards, mMaybeKept stays true
            // so the next clear tries again.
            mDir.delete();
            mMaybeKept = mDir.exists();
        }
    }

    /**
     * A copy of the kept answer with crew details resolved from the cache
     * only, or null when any crew would need a fetch.
     */
    public static JsonObject listsWithCrews(Copy copy, CrewCache cache, long nowDay) {
        // Resolves a deep copy so the kept answer in copy stays unchanged and can be resolved
        // again later.
        final JsonObject shown = copy.answer.deepCopy();
        final boolean[] foreign = new boolean[] { false };
        try {
            // Any call to this fetch callback marks the result foreign and throws, stopping
            // resolution, because the kept view must come from the cache alone.
            CrewDetails.resolve(shown, cache, (crewId, aura) -> {
                foreign[0] = true;
                throw SocialProblem.unavailable("not kept");
            }, nowDay);
        } catch (SocialProblem notKept) {
            return null;
        }
        // foreign is checked as well, so the result is still rejected if the callback ran but its
        // exception did not reach the catch above.
        return foreign[0] ? null : shown;
    }

    private File file(String me) {
        return SocialModel.isUserId(me) ? new File(mDir, me + ".json") : null;
    }

    /** The lists directory; debug builds use a separate one. */
    public static File folder(File root, boolean debug) {
        // Both choices sit under root at different paths, so the two builds never share kept
        // lists.
        return new File(root, debug ? "projects-social/lists-debug" : "projects-social/lists");
    }

    public static boolean isRel(String value) {
        return value != null && REL.matcher(value).matches();
    }

    /**
     * Only JSON numbers are accepted, so a string "1" or a boolean fails; the value is compared as
     * a double, so 1 and 1.0 both match an expected 1.
     */
    private static boolean isNumber(JsonElement value, long expected) {
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            try {
                return value.getAsDouble() == expected;
            } catch (RuntimeException ignored) {
                // Not readable as a number: treated as a mismatch.
            }
        }
        return false;
    }

    private final Object mLock = new Object();
    private final File mDir;
    /**
     * Starts true so that the first clear after start-up always scans the directory, because files
     * from an earlier run may still be there.
     */
    private boolean mMaybeKept = true;

    /** Bumped by {@link #clear} under mLock; {@link #save} checks it under the same lock. */
    private long mGeneration;
}
