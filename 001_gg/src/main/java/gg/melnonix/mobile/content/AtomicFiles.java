package gg.melnonix.mobile.content;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Whole-file reads with a byte cap, and writes that replace a file in one step: the bytes go to a
 * temporary file beside the target, which is then renamed over it, so a reader sees either the
 * old or the new content and never a half-written file.
 */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    /** Reads the whole file; more than {@code max} bytes is an IOException. */
    public static byte[] read(File file, long max) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readBounded(in, max);
        }
    }

    /** Reads the stream to its end; more than {@code max} bytes is an IOException. */
    public static byte[] readBounded(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
            if (total > max) {
                throw new IOException("more than " + max + " bytes");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes {@code bytes} to a temporary sibling, syncs it and renames it over {@code file}. */
    public static void write(File file, byte[] bytes) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(dir, "." + file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
                out.getFD().sync();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
        } finally {
            // Gone after a successful rename; a leftover from a failed write is removed.
            temp.delete();
        }
    }
}
