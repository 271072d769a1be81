/*
 * Fetches URLs over HttpURLConnection into strings or files and computes file SHA-1 hashes. open
 * is shared by both fetches, and sha1 lets callers compare a file to a known hash.
 */
package net.telvira.pojavlaunch.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.telvira.pojavlaunch.Tools;

/** Plain HTTP(S) downloads. */
public final class DownloadUtils {
    private DownloadUtils() {}

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and twenty between reads; a stalled transfer ends in an
        // IOException instead of blocking.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("User-Agent", Tools.APP_NAME);
        int code = connection.getResponseCode();
        // Only 200 is accepted; any other status, such as 404 or 206, disconnects and throws with
        // the code and URL.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    public static String downloadString(String url) throws IOException {
        try (InputStream in = open(url)) {
            return Tools.read(in);
        }
    }

    /** Downloads to a temporary file beside the target and moves it in place when whole. */
    public static void downloadFile(String url, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
        // Writes go to <name>.part, so a broken transfer leaves the target as it was; the try
        // block closes the part file before the move.
        File part = new File(out.getPath() + ".part");
        try (InputStream in = open(url); OutputStream file = new FileOutputStream(part)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) file.write(buffer, 0, n);
        }
        // An existing target is removed first; if it cannot be, the method throws without
        // renaming.
        if (out.exists() && !out.delete() || !part.renameTo(out)) throw new IOException("cannot move " + part);
    }

    /** Hex SHA-1 of the file, or null when it is missing. */
    public static String sha1(File file) throws IOException {
        if (!file.isFile()) return null;
        try (InputStream in = new java.io.FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // Twenty digest bytes at two lowercase hex digits each give a 40-character string, the
            // form that item hashes are compared in.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
