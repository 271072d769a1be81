/*
 * Reads the end of a possibly large log file as UTF-8 text and decides from the log text whether a
 * run ended in failure.
 */
package ru.quaravel.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class VeilLogFiles {
    private VeilLogFiles() {
    }

    /**
     * Example: a 100-byte file with limit 64 gives start 36, so the last 64 bytes are read,
     * leading continuation bytes are skipped so decoding does not start mid-character, and a
     * notice is prefixed. A file no longer than limit is returned whole with no notice. The int
     * cast holds because the length read never exceeds limit.
     */
    public static String tail(File file, int limit) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, input.length() - limit);
            input.seek(start);
            byte[] bytes = new byte[(int) (input.length() - start)];
            input.readFully(bytes);
            int offset = 0;
            if (start > 0) {
                // Skip UTF-8 continuation bytes cut off at the start of the tail.
                while (offset < bytes.length && (bytes[offset] & 0xC0) == 0x80) offset++;
            }
            return (start > 0 ? "[Начало длинного журнала пропущено]\n" : "")
                    + new String(bytes, offset, bytes.length - offset, StandardCharsets.UTF_8);
        }
    }

    public static boolean isFailure(String log) {
        // The last exit-code line decides. For "Java Exit code: 1", the text after the
        // 16-character prefix up to the line break is "1", which is not "0", so this is a failure.
        int marker = log.lastIndexOf("Java Exit code: ");
        if (marker >= 0) {
            String[] lines = log.substring(marker + 16).split("[\r\n]", 2);
            return !lines[0].trim().equals("0");
        }
        // With no exit-code line, falls back to text of an uncaught main-thread exception or a
        // fatal runtime error.
        return log.contains("Exception in thread \"main\"") || log.contains(
                "A fatal error has been detected by the Java Runtime Environment");
    }
}
