/*
 * Persists the last mark catalog and its etag as one versioned JSON object, and reads it back.
 * save builds {"v":1, optional "etag", "catalog"} and writes it through AtomicFiles. load reads at
 * most MAX_FILE bytes, requires the version number to equal FORMAT, and rebuilds the catalog with
 * MarkCatalog.read. Both hold the same lock, so one instance never reads while it writes. Every
 * read, parse or version problem yields null instead of an exception.
 */
package gg.melnonix.mobile.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Last known mark catalog, kept in one file. */
public final class MarkStore {
    /**
     * What load returns: a catalog that was read successfully, paired with an etag that passed the
     * etag check or null.
     */
    public static final class Kept {
        public final MarkCatalog catalog;
        /** Validated etag, or null when none was stored. */
        public final String etag;

        Kept(MarkCatalog catalog, String etag) {
            this.catalog = catalog;
            this.etag = etag;
        }
    }

    static final int FORMAT = 1;

    /** Largest file size that load reads. */
    static final long MAX_FILE = 64 * 1024;

    /**
     * Accepts 1 to 64 printable ASCII characters with no space. For example "abc" passes, while a
     * value that contains a space or has 65 characters is refused.
     */
    private static final Pattern ETAG =
            Pattern.compile("[\\x21-\\x7e]{1,64}");

    /** Returns {@code value} when it is a safe etag, else null. */
    public static String etag(String value) {
        // A null input yields null without reaching the matcher.
        return value != null && ETAG.matcher(value).matches() ? value : null;
    }

    private final File mFile;

    /**
     * Guards file access only; save builds its JSON before taking the lock.
     */
    private final Object mLock = new Object();

    public MarkStore(File file) {
        mFile = file;
    }

    /** Null when nothing valid is stored. */
    public Kept load() {
        synchronized (mLock) {
            if (!mFile.isFile()) return null;
            try {
                String text = new String(AtomicFiles.read(mFile, MAX_FILE),
                        StandardCharsets.UTF_8);
                JsonObject root = Json.parseObject(text);
                JsonElement version = root == null ? null : root.get("v");
                // The "v" field must be a JSON number equal to FORMAT. A string "1", a missing
                // field or another number all make load return null.
                if (version == null || !version.isJsonPrimitive()
                        || !version.getAsJsonPrimitive().isNumber()
                        || version.getAsInt() != FORMAT) {
                    return null;
                }
                MarkCatalog catalog = MarkCatalog.read(Json.obj(root, "catalog"));
                // A stored etag that fails the pattern is dropped to null, but the catalog is
                // still returned.
                return catalog == null ? null
                        : new Kept(catalog, etag(Json.str(root, "etag")));
            } catch (IOException | RuntimeException e) {
                // Read and parse failures are reported exactly like an absent file, so callers see
                // only null.
                return null;
            }
        }
    }

    public boolean save(MarkCatalog catalog, String etag) {
        JsonObject root = new JsonObject();
        root.addProperty("v", FORMAT);
        // An etag that fails the pattern is left out of the file, so the next load returns a null
        // etag for this catalog.
        String safe = etag(etag);
        if (safe != null) root.addProperty("etag", safe);
        root.add("catalog", catalog.toJson());

        // Serialising happens outside the lock; only the file write is serialised against load.
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (mLock) {
            try {
                AtomicFiles.write(mFile, bytes);
                return true;
            } catch (IOException | RuntimeException e) {
                // Write failures become false and are never thrown to the caller.
                return false;
            }
        }
    }
}
