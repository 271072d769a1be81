/*
 * Keeps one fetched feed on the device under a single root directory: a JSON file holds the feed
 * bytes and signature as base64 together with the mirror, fetch time and the media names of the
 * previous feed, and a media subdirectory holds one file per entry. writeCurrent and readCurrent
 * convert between Current and the CurrentFile form, and readCurrent turns any read, parse or
 * decode failure into null so a damaged cache looks like an empty one. Media files are named by
 * MediaRef.cacheFileName, and a cached file counts only when its length equals the ref's size.
 * pruneMedia and clear remove files afterwards.
 */
package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

/** The on-device cache of the feed: the signed feed bytes plus its media files,
 *  in one directory. */
public final class FeedStore {
    private final File root;
    /**
     * mediaDir lies inside root, so the recursive delete in clear removes every media file along
     * with the JSON file.
     */
    private final File mediaDir;

    public FeedStore(File root) {
        this.root = root;
        this.mediaDir = new File(root, "media");
    }

    private File currentFile() {
        return new File(root, "current.json");
    }

    /** {@code true} once the cache directory exists. */
    public boolean exists() {
        return root.exists();
    }

    /** The cached feed, or {@code null} if nothing was ever cached or the cache
     *  file is unreadable. Does NOT re-verify the signature. */
    public Current readCurrent() {
        File file = currentFile();
        // A missing path, or a directory with that name, returns null before anything is read.
        if (!file.isFile()) return null;
        try {
            CurrentFile stored = ContentJson.parse(
                    AtomicFiles.read(file, 2097152L),
                    CurrentFile.class, "feed current.json");
            // previousMedia may be absent from the JSON, so it is gathered into a fresh HashSet
            // that is empty in that case; a Current built here never has a null set.
            Set<String> previous = new HashSet<>();
            if (stored.previousMedia != null) previous.addAll(stored.previousMedia);
            // Bad base64 or a missing feed or signature field fails with a RuntimeException, which
            // the multi-catch below also maps to null.
            return new Current(Base64.decode(stored.feed),
                    Base64.decode(stored.signature),
                    stored.mirror, stored.fetchedAt, previous);
        } catch (IOException
                | gg.melnonix.mobile.content.ContentException
                | RuntimeException e) {
            // Corrupt on-disk cache — treat as if never fetched.
            return null;
        }
    }

    public void writeCurrent(Current current) throws IOException {
        CurrentFile stored = new CurrentFile();
        stored.feed = Base64.toBase64String(current.feed);
        stored.signature = Base64.toBase64String(current.signature);
        stored.mirror = current.mirror;
        stored.fetchedAt = current.fetchedAt;
        // The set is copied into a List to fit CurrentFile, in the set's iteration order;
        // readCurrent rebuilds a HashSet, so that order is not kept across a round trip.
        stored.previousMedia = new ArrayList<>(current.previousMedia);
        AtomicFiles.write(currentFile(),
                ContentJson.GSON.toJson(stored).getBytes(StandardCharsets.UTF_8));
    }

    /** The cached file of the entry described by {@code ref}, or {@code null} when
     *  it isn't cached or the file on disk is the wrong size for {@code ref}. */
    public File mediaFile(MediaRef ref) {
        File file = new File(mediaDir, ref.cacheFileName());
        // The size check means a cached file whose length differs from ref.size is reported as
        // absent. For example, with ref.size 1024, a 512-byte file gives null, just as a missing
        // one does.
        return file.isFile() && file.length() == ref.size ? file : null;
    }

    /** Cache media bytes under the entry's cache file name
     *  ({@link MediaRef#cacheFileName}). */
    public File writeMedia(MediaRef ref, byte[] bytes) throws IOException {
        File file = new File(mediaDir, ref.cacheFileName());
        AtomicFiles.write(file, bytes);
        return file;
    }

    /** Drop cached media whose name, up to the first dot, is not one of
     *  {@code keep}. */
    public void pruneMedia(Set<String> keep) {
        // listFiles returns null when mediaDir does not exist or is not a directory, and then
        // there is nothing to prune.
        File[] files = mediaDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            int dot = name.indexOf('.');
            // The name is cut at its first dot: "abc.jpg" and "abc.tar.gz" both compare as "abc".
            // A name with no dot, or one that starts with a dot, is compared whole.
            if (dot > 0) name = name.substring(0, dot);
            // The result of delete is ignored, so a file that cannot be removed stays until a
            // later prune.
            if (!keep.contains(name)) file.delete();
        }
    }

    /** Delete everything cached. */
    public void clear() {
        delete(root);
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. Return values are
     * ignored, so clear removes what it can and reports nothing.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** {@code current.json} as written to disk (bytes base64). */
    static final class CurrentFile {
        String feed;
        String signature;
        String mirror;
        long fetchedAt;
        List<String> previousMedia;
    }

    /**
     * The constructor stores the arrays and the set exactly as passed, without copying them, so
     * later changes by the caller show through.
     */
    public static final class Current {
        /** The signed feed bytes. */
        public final byte[] feed;
        /** The signature over {@link #feed}. */
        public final byte[] signature;
        /** The mirror that served it. */
        public final String mirror;
        /** Epoch-millis of the fetch. */
        public final long fetchedAt;
        /** Media names referenced by the previous feed. */
        public final Set<String> previousMedia;

        public Current(byte[] feed, byte[] signature, String mirror,
                       long fetchedAt, Set<String> previousMedia) {
            this.feed = feed;
            this.signature = signature;
            this.mirror = mirror;
            this.fetchedAt = fetchedAt;
            this.previousMedia = previousMedia;
        }
    }
}
