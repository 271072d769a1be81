/*
 * Fetches a release APK and returns it only after its size and SHA-256 match. fetch first reuses a
 * complete file already on disk; otherwise it tries each URL in order through download, which
 * writes into the .part file, resuming it with a Range request when earlier bytes exist. A cancel
 * ends everything at once, while any other failure is kept and the next URL is tried. A verified
 * part is renamed to the final name, and when every URL fails the last failure is thrown.
 */
package gg.melnonix.mobile.update;

import gg.melnonix.mobile.content.Hashes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a release APK into the update directory. The bytes go to {@code <name>.part}, which is
 * kept between attempts so a later download resumes it with a Range request; the finished file must
 * have the manifest's size and SHA-256 before it is renamed to {@code <name>}.
 */
public final class ApkDownload {

    /** Progress and cancellation, polled while the body is read. */
    public interface Listener {
        /**
         * Called with bytes so far and the expected total, resumed bytes included.
         */
        void onProgress(long done, long total);

        /**
         * Polled once per chunk read; true ends the download with CANCELLED.
         */
        boolean cancelled();
    }

    private ApkDownload() {
    }

    /** The verified APK: an earlier complete download, or one fetched now from the first URL that serves it. */
    public static File fetch(List<String> urls, long size, String sha256, File dir, String fileName,
            String userAgent, Listener listener) throws UpdateException {
        File apk = new File(dir, fileName);
        File part = new File(dir, fileName + ".part");
        // An earlier verified file is used as it is, and the listener is told it is complete.
        if (apk.isFile() && apk.length() == size && matches(apk, sha256)) {
            listener.onProgress(size, size);
            return apk;
        }
        // Anything left under the final name failed the check, so it is removed and only a
        // verified file is ever kept there.
        apk.delete();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // A directory that cannot be created is reported as SPACE.
            throw new UpdateException(UpdateException.Kind.SPACE, "cannot create " + dir);
        }
        UpdateException last = null;
        for (String url : urls) {
            try {
                // The part file carries over between URLs, so a later URL may resume from bytes an
                // earlier one wrote.
                download(url, size, part, userAgent, listener);
            } catch (UpdateException failed) {
                if (failed.kind == UpdateException.Kind.CANCELLED) {
                    // A cancel is not a reason to try the next URL.
                    throw failed;
                }
                last = failed;
                continue;
            }
            // Each completed body is checked in full before it is trusted.
            if (part.length() != size || !matches(part, sha256)) {
                // A bad partial must not be resumed again.
                part.delete();
                last = new UpdateException(UpdateException.Kind.CORRUPT, url + " served other bytes");
                continue;
            }
            // A failed rename is reported as SPACE rather than trying another URL.
            if (!part.renameTo(apk)) {
                throw new UpdateException(UpdateException.Kind.SPACE, "cannot keep " + apk);
            }
            return apk;
        }
        // An empty URL list ends as NETWORK with no download URL; otherwise the last failure is
        // thrown.
        throw last != null ? last : new UpdateException(UpdateException.Kind.NETWORK, "no download URL");
    }

    private static void download(String url, long size, File part, String userAgent, Listener listener)
            throws UpdateException {
        // Resume only from a part shorter than the expected size; with size 5,000,000 and a
        // 2,000,000-byte part the request asks for bytes=2000000-, while a part of full size or
        // more is discarded and fetched again.
        long have = part.isFile() && part.length() < size ? part.length() : 0;
        if (have == 0) {
            part.delete();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", userAgent);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int status = connection.getResponseCode();
            // 404 and 410 are reported as GONE.
            if (status == 404 || status == 410) {
                throw new UpdateException(UpdateException.Kind.GONE, url + " answered " + status);
            }
            // A 200 means the whole body is coming, and have = 0 makes the stream below overwrite
            // the part file rather than append.
            if (status == 200) {
                // The server ignored the range: start over.
                have = 0;
            } else if (status != 206 || have == 0) {
                throw new UpdateException(UpdateException.Kind.NETWORK, url + " answered " + status);
            }
            byte[] buffer = new byte[64 * 1024];
            long done = have;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, have > 0)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancelling stops after the chunk just read, and the bytes already written
                    // stay in the part file for a later resume.
                    if (listener.cancelled()) {
                        throw new UpdateException(UpdateException.Kind.CANCELLED, "stopped");
                    }
                    // A body running past the expected size is refused as CORRUPT before the extra
                    // bytes are written.
                    if (done + n > size) {
                        throw new UpdateException(UpdateException.Kind.CORRUPT, url + " is larger than " + size);
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress counts resumed bytes, so a resume starts partway, for example at
                    // 2,000,000 of 5,000,000.
                    listener.onProgress(done, size);
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from writing the file, is reported as NETWORK.
            throw new UpdateException(UpdateException.Kind.NETWORK, "GET " + url + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                // The connection is released on every path, success or failure.
                connection.disconnect();
            }
        }
    }

    private static boolean matches(File file, String sha256) {
        try {
            // The comparison ignores case, so upper- and lower-case hex digests both match.
            return Hashes.fileHex(file, "SHA-256").equalsIgnoreCase(sha256);
        } catch (IOException e) {
            // A file that cannot be read counts as not matching.
            return false;
        }
    }
}
