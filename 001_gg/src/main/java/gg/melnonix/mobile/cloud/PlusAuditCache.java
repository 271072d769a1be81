/*
 * Keeps one JSON-lines file per account of recent audit entries, keyed by entry.s. read parses the
 * file, drops entries older than KEEP_MS and orders the rest by descending key; merge overlays
 * fresh entries on that result, applies the count cap and then the size cap, and writes through a
 * temporary file renamed over the original. All public methods synchronize on the instance, and
 * merge calls read within its own lock. An account name that does not match ACCOUNT gets an empty
 * result or no action, and no file path is built from it.
 */
package gg.melnonix.mobile.cloud;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A per-account file of Plus audit entries, one JSON line each, bounded in age, count and bytes.
 */
public final class PlusAuditCache {

    /** Entries older than this are dropped. */
    public static final long KEEP_MS = 604_800_000L;
    /** Caps on the number of kept entries and the size of the file. */
    public static final int MAX_ENTRIES = 3000;
    /**
     * Compared with the length of the built text, including one per newline.
     */
    public static final int MAX_BYTES = 1_500_000;

    /**
     * The prefix a_ followed by exactly 16 characters from the listed set, with no dot or
     * separator, so the name can be used as a file name inside mDir.
     */
    private static final Pattern ACCOUNT = Pattern.compile("^a_[0-9A-HJKMNP-TV-Z]{16}$");

    private final File mDir;

    public PlusAuditCache(File dir) {
        mDir = dir;
    }

    /**
     * Returns null for a rejected name; each caller treats null as empty or no-op.
     */
    private File file(String account) {
        if (account == null || !ACCOUNT.matcher(account).matches()) return null;
        return new File(mDir, account + ".jsonl");
    }

    /** Cached entries for the account within {@link #KEEP_MS} of now, in descending key order. */
    public synchronized List<PlusModel.AuditEntry> read(String account, long now) {
        File file = file(account);
        if (file == null || !file.isFile()) return Collections.emptyList();
        // The reversed comparator makes values() come out in descending key order; a key repeated
        // in the file keeps its last line.
        TreeMap<Long, PlusModel.AuditEntry> map = new TreeMap<>(Collections.reverseOrder());
        try {
            String text = readAll(file);
            for (String line : text.split("\n")) {
                PlusModel.AuditEntry entry = PlusModel.AuditEntry.read(Json.parseObject(line));
                // An entry is dropped when t is below now minus KEEP_MS (604,800,000 ms, seven
                // days); at now = 1,000,000,000 the cutoff is 395,200,000.
                if (entry == null || entry.t < now - KEEP_MS) continue;
                map.put(entry.s, entry);
            }
        } catch (IOException e) {
            // A read failure returns an empty list and does not throw.
            return Collections.emptyList();
        }
        return new ArrayList<>(map.values());
    }

    /**
     * Merges fresh entries (any order) and returns the kept entries in descending key order.
     * Rewrites the file only when something changed, a cap was applied, or the file is missing.
     */
    public synchronized List<PlusModel.AuditEntry> merge(String account, Collection<PlusModel.AuditEntry> fresh,
                                                         long now) {
        File file = file(account);
        if (file == null) return Collections.emptyList();
        TreeMap<Long, PlusModel.AuditEntry> map = new TreeMap<>(Collections.reverseOrder());
        // read has already applied the age filter and de-duplicated keys, so this map starts as
        // the kept state of the file.
        for (PlusModel.AuditEntry entry : read(account, now)) map.put(entry.s, entry);
        boolean changed = false;
        for (PlusModel.AuditEntry entry : fresh) {
            if (entry.t < now - KEEP_MS) continue;
            PlusModel.AuditEntry prev = map.put(entry.s, entry);
            // Only a new key or different JSON counts as a change; entries that were already
            // stored and are delivered again do not force a rewrite.
            if (prev == null || !prev.json.equals(entry.json)) changed = true;
        }
        List<PlusModel.AuditEntry> list = new ArrayList<>(map.values());
        if (list.size() > MAX_ENTRIES) {
            // Descending order keeps the highest keys; with 3005 entries the 5 lowest are dropped.
            list = new ArrayList<>(list.subList(0, MAX_ENTRIES));
            changed = true;
        }
        // A missing file forces a write even when nothing changed.
        if (!changed && file.isFile()) return list;
        StringBuilder out = new StringBuilder();
        int kept = 0;
        for (PlusModel.AuditEntry entry : list) {
            String line = compact(entry.json);
            // Stops at the first line that does not fit, so every lower-key entry after it is
            // dropped as well, and the returned list is trimmed to match the written file.
            if (out.length() + line.length() + 1 > MAX_BYTES) break;
            out.append(line).append('\n');
            kept++;
        }
        if (kept < list.size()) list = new ArrayList<>(list.subList(0, kept));
        write(file, out.toString());
        return list;
    }

    public synchronized void drop(String account) {
        File file = file(account);
        if (file == null || !file.exists()) return;
        // Falls back to deletion at JVM exit when the file cannot be removed now.
        if (!file.delete()) file.deleteOnExit();
    }

    /** Removes the files of accounts not in the given collection. */
    public synchronized void keepOnly(Collection<String> accounts) {
        File[] files = mDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // Leftover .tmp files from write are removed too; the account is the name before the
            // first dot, so "x.jsonl.tmp" belongs to "x".
            if (!name.endsWith(".jsonl") && !name.endsWith(".tmp")) continue;
            if (accounts.contains(name.substring(0, name.indexOf('.')))) continue;
            if (!file.delete()) file.deleteOnExit();
        }
    }

    private static String readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One line per entry. */
    private static String compact(JsonObject object) {
        // Any newline in the serialized text becomes a space, so each entry stays on one line and
        // split on newlines in read finds it whole.
        return object.toString().replace('\n', ' ');
    }

    private void write(File file, String content) {
        // Without the directory nothing is written, and the cached file stays as it was.
        if (!mDir.isDirectory() && !mDir.mkdirs()) return;
        File tmp = new File(mDir, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            if (!tmp.delete()) tmp.deleteOnExit();
            return;
        }
        // The usual path is a single rename of the finished temporary file over the old one.
        if (tmp.renameTo(file)) return;
        // If the rename fails, remove the old file and retry; the temporary file is never left behind.
        if (!file.exists() || file.delete()) {
            if (tmp.renameTo(file)) return;
        }
        if (!tmp.delete()) tmp.deleteOnExit();
    }
}
