/*
 * Describes a file in the asset mirror and derives from it the image to show, a validity check and
 * a cache file name keyed by its SHA-256 hash.
 */
package gg.melnonix.mobile.content;

import java.util.Locale;

/** Reference to a media file in the asset mirror. */
public final class MediaRef {
    public String path;
    public String sha256;
    public long size;
    public String kind;
    public String blurhash;
    public Integer width;
    public Integer height;
    public String alt;
    public MediaRef poster;

    /**
     * A missing kind counts as an image.
     */
    public boolean isImage() { return kind == null || kind.equals("image"); }

    public MediaRef displayImage() {
        MediaRef item = this;
        // Checks this reference and at most three posters under it, returning the first image. It
        // returns null when the chain ends or four steps pass without an image.
        for (int depth = 0; depth < 4 && item != null; depth++, item = item.poster) {
            if (item.isImage()) return item;
        }
        return null;
    }

    public boolean isValid() {
        return ContentPaths.isMirrorPath(path)
                && Hashes.normalizeHex(sha256, 64) != null
                && size > 0L && size <= 16L * 1024L * 1024L;
    }

    /** Lower-case alphanumeric extension of up to 8 characters, or "bin". */
    public String extension() {
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        int separator = name.lastIndexOf('.');
        // A separator at index 0 or below means there is no dot or only a leading one, as in
        // ".cache", so the result is "bin". Example: "media/Photo.JPG" gives "jpg".
        if (separator <= 0) return "bin";
        String candidate = name.substring(separator + 1);
        if (candidate.length() < 1 || candidate.length() > 8
                || !isAsciiAlphanumeric(candidate)) return "bin";
        return candidate.toLowerCase(Locale.ROOT);
    }

    public String cacheFileName() {
        // Joins the normalised hash and extension(), so identical content with the same extension
        // maps to one cache name.
        return Hashes.normalizeHex(sha256, 64) + "." + extension();
    }

    private static boolean isAsciiAlphanumeric(String value) {
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }
}
