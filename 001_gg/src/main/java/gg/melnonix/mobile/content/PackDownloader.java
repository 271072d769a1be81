/*
 * Downloads a set of planned pack files in parallel, each into a temporary beside its destination,
 * checks its size and hashes, and only then renames it into place. downloadAll spreads the files
 * over a fixed thread pool and sums per-file progress into one shared byte counter. After the
 * first failure, tasks that have not started skip their work, but downloadAll still waits for
 * every task and then rethrows the first error. fetch tries each URL of a file in turn through a
 * Transport, and httpTransport is the default Transport over HttpURLConnection.
 */
package gg.melnonix.mobile.content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads planned files to temporaries, verifies them, and only then moves
 * them into place.
 */
public final class PackDownloader {
    /** Fetches one URL into a file. */
    public interface Transport {
        /**
         * fetch passes the planned size, or a fixed upper bound when none is planned, as
         * expectedSize, and the HTTP transport treats it as a cap; an IOException makes fetch move
         * on to the next URL.
         */
        void download(String url, File into, long expectedSize, Progress progress)
                throws IOException;
    }

    public interface Progress { void onProgress(long done, long total); }

    private PackDownloader() {}

    public static void downloadAll(File root, List<PackSyncPlanner.Download> downloads,
                                   final Transport transport, final Progress progress, int threads)
            throws IOException {
        // Zero or negative sizes add nothing, so total covers only files with a planned size.
        long total = 0;
        for (PackSyncPlanner.Download d : downloads) total += Math.max(0, d.size);
        // Shared by all worker threads: done is the running byte sum across files, and failed is
        // set by the first task that fails.
        final AtomicLong done = new AtomicLong();
        final AtomicBoolean failed = new AtomicBoolean(false);

        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads));
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (final PackSyncPlanner.Download d : downloads) {
                // Copied into a final local because total is still being summed and so cannot be
                // captured by the lambda.
                final long totalBytes = total;
                futures.add(pool.submit(() -> {
                    // A task that starts after another has failed returns at once without
                    // downloading.
                    if (failed.get()) return null;
                    try {
                        fetch(root, d, transport, new Progress() {
                            // old is the last count this file reported, so each callback adds only
                            // the difference; reports of 64K then 128K add 64K each, and the (0,
                            // 0) report after a failed attempt subtracts everything that attempt
                            // had added.
                            long old = 0;
                            @Override public void onProgress(long now, long t) {
                                done.addAndGet(now - old);
                                old = now;
                                if (progress != null) progress.onProgress(done.get(), totalBytes);
                            }
                        });
                    } catch (IOException e) {
                        // Set before rethrowing so queued tasks see it as early as possible.
                        failed.set(true);
                        throw e;
                    }
                    return null;
                }));
            }
            IOException first = null;
            // Waits on every future in submission order, so the error kept is the first by
            // submission order, not necessarily the first to happen.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    if (first == null) {
                        // A non-IO failure is wrapped so the method only ever throws IOException,
                        // keeping the original as the cause.
                        first = e.getCause() instanceof IOException
                                ? (IOException) e.getCause()
                                : new IOException(String.valueOf(e.getCause()), e.getCause());
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
            if (first != null) throw first;
        } finally {
            // Runs on success too; shutdownNow interrupts any task still running and lets the
            // pool's threads end.
            pool.shutdownNow();
        }
    }

    private static void fetch(File root, PackSyncPlanner.Download d, Transport transport,
                              Progress progress) throws IOException {
        File dest = new File(root, d.path);
        File parent = dest.getParentFile();
        // Checking isDirectory again after mkdirs fails covers another worker having just created
        // the same folder.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("cannot create " + parent);
        }
        // The temporary sits in the destination's own folder, so the final rename stays within one
        // directory.
        File tmp = new File(parent, dest.getName() + ".projects-download");
        IOException last = null;
        long sizeHint = d.size > 0 ? d.size : 2147483648L;
        for (String url : d.urls) {
            try {
                transport.download(url, tmp, sizeHint, progress);
                verify(tmp, d);
                // File.renameTo may refuse to replace an existing file on some platforms, so the
                // old file is deleted first.
                if (dest.exists() && !dest.delete()) {
                    throw new IOException("cannot replace " + dest);
                }
                if (!tmp.renameTo(dest)) throw new IOException("cannot move " + tmp + " to " + dest);
                return;
            } catch (IOException e) {
                last = e;
                // Drops the partial file and reports (0, 0) so the shared byte count no longer
                // includes this attempt.
                tmp.delete();
                progress.onProgress(0, 0);
            }
        }
        // Reached when every URL failed; with an empty URL list last is null and the message
        // carries no cause.
        throw new IOException("could not download " + d.path
                + (last == null ? "" : ": " + last.getMessage()), last);
    }

    static void verify(File file, PackSyncPlanner.Download d) throws IOException {
        // The size check is skipped when no size is planned, and SHA-512 is checked only when one
        // is given; SHA-1 is always checked.
        if (d.size > 0 && file.length() != d.size) {
            throw new IOException(d.path + ": expected " + d.size + " bytes, got " + file.length());
        }
        if (d.sha512 != null && !d.sha512.equals(Hashes.fileHex(file, "SHA-512"))) {
            throw new IOException(d.path + ": SHA-512 mismatch");
        }
        if (!d.sha1.equals(Hashes.fileHex(file, "SHA-1"))) {
            throw new IOException(d.path + ": SHA-1 mismatch");
        }
    }

    /** The plain HttpURLConnection transport. */
    public static Transport httpTransport(final String userAgent) {
        return (url, dest, expected, progress) -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(30_000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", userAgent);
                int code = conn.getResponseCode();
                // Redirects have already been followed here, so only the final status must be 200.
                if (code != 200) throw new HttpStatusException(code, url);
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        total += n;
                        // Checked before the chunk is written, so the temporary never grows past
                        // expected bytes.
                        if (total > expected) {
                            throw new IOException(url + " is larger than expected");
                        }
                        out.write(buffer, 0, n);
                        progress.onProgress(total, expected);
                    }
                }
            } finally {
                // Runs on every path, including failed status codes and size overruns.
                conn.disconnect();
            }
        };
    }
}
