/*
 * Brings a local directory in line with a remote JSON manifest. sync fetches the manifest and
 * turns its file list into entries, leaving out paths that match the androidExclude globs. It
 * checks each entry against a sha1 cache, or only checks that the file exists for "once" entries.
 * It then deletes unlisted files under the managed roots and every excluded file, and downloads
 * the changed files on a four-thread pool. One HashCache is shared by the checking loop and the
 * download threads through its synchronized methods, and it is saved at the end even when a
 * download fails.
 */
package net.lannovan.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.telvira.pojavlaunch.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ซิงก์ไฟล์ตาม manifest: เทียบ sha1 รายไฟล์ → โหลดเฉพาะที่เปลี่ยน → ลบไฟล์เกิน
 * (เฉพาะในโฟลเดอร์ที่จัดการ) ไฟล์ดาวน์โหลดจาก baseUrl ของ manifest
 */
public final class Patcher {
    private Patcher() {}

    /**
     * downloading is called from the progress callback inside the pool tasks, so it may run on
     * worker threads and several times at once.
     */
    public interface Progress {
        void status(String text);

        void checking(int done, int total);

        void downloading(long doneBytes, long totalBytes, int doneFiles, int totalFiles);
    }

    /**
     * files and sha1 are keyed by the lowercased relative path and hold only non-excluded entries.
     * downloaded is set only when every download succeeds. removed counts deletions that actually
     * happened.
     */
    public static final class Result {
        public final Set<String> files = new HashSet<>(); // relative path (ตัวพิมพ์เล็ก)
        public final Map<String, String> sha1 = new HashMap<>();
        public int downloaded;
        public int removed;
        public String version; // version จาก manifest
    }

    /** แปลง glob (รองรับ * ** ?) เป็น regex สำหรับ path แบบ / เสมอ */
    public static Pattern globToRegExp(String q) {
        // Translates one character at a time; any character that is not a wildcard is quoted, so
        // regex metacharacters in paths match literally.
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '*') {
                if (i + 1 < q.length() && q.charAt(i + 1) == '*') {
                    r.append(".*");
                    i++;
                    if (i + 1 < q.length() && q.charAt(i + 1) == '/') i++;
                } else {
                    // A single "*" or "?" stops at "/", so "*.jar" matches "x.jar" but not
                    // "mods/x.jar".
                    r.append("[^/]*");
                }
            } else if (c == '?') {
                r.append("[^/]");
            } else {
                r.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Anchored on both ends and case-insensitive, in line with the lowercase path comparisons
        // in sync.
        return Pattern.compile("^" + r + "$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Whole-string match against each pattern; an empty list yields false, so a missing glob array
     * excludes or allows nothing.
     */
    private static boolean anyMatch(List<Pattern> rxs, String rel) {
        for (Pattern r : rxs) {
            if (r.matcher(rel).matches()) return true;
        }
        return false;
    }

    private static List<Pattern> globs(JSONArray a) {
        List<Pattern> out = new ArrayList<>();
        for (String q : RemoteInfo.strings(a)) out.add(globToRegExp(q));
        return out;
    }

    /** กันทิศทาง path: ห้ามว่าง / ห้ามขึ้น .. / ห้าม absolute / ต้องไม่เริ่มด้วย / */
    static String safeRel(String p) throws IOException {
        // Backslashes are normalized first so Windows-style ".." or drive paths are caught too,
        // and the normalized form is what callers use.
        String n = p.replace('\\', '/');
        // Rejects empty paths, rooted paths and drive-letter paths such as "C:x".
        boolean unsafe = n.isEmpty() || n.startsWith("/") || n.matches("^[a-zA-Z]:.*");
        // Only whole ".." segments are rejected, so "a/../b" throws while "a..b/c" passes.
        for (String seg : n.split("/")) {
            if (seg.equals("..")) unsafe = true;
        }
        if (unsafe) throw new IOException("manifest มี path ไม่ปลอดภัย: " + p);
        return n;
    }

    /** วนเก็บไฟล์ทั้งหมดใต้ root (แบนเป็น relative /) */
    private static void walk(File dir, String prefix, List<String[]> out) {
        // listFiles returns null for a missing or unreadable directory, so a managed root that
        // does not exist contributes nothing.
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // Each record is {absolute path, relative path with "/"}; only files are recorded, so
            // empty directories are left in place.
            String rel = prefix.isEmpty() ? k.getName() : prefix + "/" + k.getName();
            if (k.isDirectory()) walk(k, rel, out);
            else out.add(new String[] {k.getAbsolutePath(), rel});
        }
    }

    /**
     * @param dir         ไดเรกทอรีปลายทางบนเครื่อง
     * @param manifestUrl URL ของ manifest
     * @param verifyAll   true = คำนวณ sha1 ทุกไฟล์ใหม่ ไม่ใช้แคช
     * @param managed     โฟลเดอร์เพิ่มเติมที่ลบไฟล์เกินได้
     * @param cancel      ตั้ง true เพื่อยกเลิก
     */
    public static Result sync(
            File dir, String manifestUrl, boolean verifyAll, List<String> managed, Progress progress, AtomicBoolean cancel)
            throws IOException {
        progress.status("กำลังโหลดข้อมูลแพทช์...");
        JSONObject m;
        try {
            // Appends a timestamp parameter, using "&" if the URL already has a query, so each
            // fetch gets a fresh manifest.
            m = new JSONObject(
                    Net.getString(manifestUrl + (manifestUrl.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IOException("manifest.json ของแพทช์ไม่ถูกต้อง", e);
        }
        // baseUrl ของ manifest (ค่าเริ่ม files/) resolve เทียบกับ URL ของ manifest
        URI base = URI.create(manifestUrl).resolve(m.optString("baseUrl", "files/"));
        List<Pattern> excludes = globs(m.optJSONArray("androidExclude"));
        List<Pattern> allowExtra = globs(m.optJSONArray("allowExtra"));

        // The cache lives inside the synced directory under .launcher.
        HashCache cache = new HashCache(new File(dir, ".launcher/patch-cache.json"));
        Result result = new Result();
        result.version = m.optString("version", null);

        // 1) รายการไฟล์ที่ต้องมี (กรอง androidExclude)
        List<Entry> entries = new ArrayList<>();
        Set<String> excluded = new HashSet<>();
        JSONArray files = m.optJSONArray("files");
        // A missing "files" array leaves no entries, and non-object elements are skipped.
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject f = files.optJSONObject(i);
            if (f == null) continue;
            Entry e = new Entry();
            // An unsafe or missing path throws here, before anything is deleted or downloaded and
            // before the cache is saved.
            e.rel = safeRel(f.optString("path", ""));
            e.abs = new File(dir, e.rel);
            // A missing size counts as 0 and a missing sha1 as "". Only the exact mode "once"
            // enables once-mode.
            e.size = f.optLong("size", 0);
            e.sha1 = f.optString("sha1", "").toLowerCase(Locale.ROOT);
            e.once = "once".equals(f.optString("mode", "sync"));
            // Excluded entries are kept aside for deletion in step 3 and do not appear in the
            // Result.
            if (anyMatch(excludes, e.rel)) {
                excluded.add(e.rel);
                continue;
            }
            entries.add(e);
            // Lowercased keys make the orphan check below case-insensitive.
            result.files.add(e.rel.toLowerCase(Locale.ROOT));
            result.sha1.put(e.rel.toLowerCase(Locale.ROOT), e.sha1);
        }

        // 2) เทียบ sha1 (mode once ข้ามตอนมีไฟล์แล้ว)
        progress.status("กำลังตรวจสอบไฟล์แพทช์...");
        List<Entry> missing = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            // Cancellation is checked before each file, so it can stop the check loop between
            // hashes.
            if (cancel.get()) throw new Net.CancelledException();
            Entry e = entries.get(i);
            if (e.once) {
                // Once-mode files are fetched only when absent; an existing copy is never
                // hash-checked or replaced.
                if (!e.abs.exists()) missing.add(e);
            } else {
                // local is null for a missing file, so the comparison fails and the entry is
                // queued.
                String local = cache.sha1(e.rel, e.abs, verifyAll);
                if (!e.sha1.equals(local)) missing.add(e);
            }
            progress.checking(i + 1, entries.size());
        }

        // 3) ลบไฟล์เกิน manifest (เฉพาะโฟลเดอร์ที่จัดการ)
        Set<String> roots = new LinkedHashSet<>(RemoteInfo.strings(m.optJSONArray("managedDirs")));
        roots.addAll(managed);
        for (String rootRel : roots) {
            // Trailing slashes are trimmed, so "mods//" becomes "mods" and walk builds paths like
            // "mods/x.jar".
            String rr = safeRel(rootRel).replaceAll("/+$", "");
            List<String[]> all = new ArrayList<>();
            walk(new File(dir, rr), rr, all);
            for (String[] fp : all) {
                String rel = fp[1];
                // Listed files are kept whatever their hash; any changed ones are already queued
                // in missing.
                if (result.files.contains(rel.toLowerCase(Locale.ROOT))) continue;
                if (rel.endsWith(".part")) continue; // ไฟล์ก้าง .part ไม่นับเป็น orphan
                // Files matching allowExtra survive unless androidExclude also matches them, so
                // exclusion wins.
                if (anyMatch(allowExtra, rel) && !anyMatch(excludes, rel)) continue;
                // The cache entry is dropped even when delete fails.
                if (new File(fp[0]).delete()) result.removed++;
                cache.forget(rel);
            }
        }
        // Excluded paths are deleted wherever they are, not only under managed roots; delete is
        // false for an absent file, so removed counts only real removals.
        for (String rel : excluded) { // ไฟล์ที่ตรง androidExclude → ลบทิ้ง
            if (new File(dir, rel).delete()) result.removed++;
            cache.forget(rel);
        }

        // 4) โหลดเฉพาะที่ต่าง (ขนาน)
        if (!missing.isEmpty()) {
            progress.status("กำลังดาวน์โหลดแพทช์ " + "(" + missing.size() + " ไฟล์)...");
            long totalBytes = 0;
            // The total comes from the manifest's declared sizes and is the denominator passed to
            // downloading.
            for (Entry e : missing) totalBytes += e.size;
            final long total = totalBytes;
            AtomicLong doneBytes = new AtomicLong();
            AtomicLong doneFiles = new AtomicLong();
            final int allFiles = missing.size();
            AtomicBoolean failed = new AtomicBoolean();
            ExecutorService pool = Executors.newFixedThreadPool(4);
            List<Future<Void>> futures = new ArrayList<>();
            try {
                for (Entry e : missing) {
                    futures.add(pool.submit(() -> {
                        // Tasks still queued after a failure or cancel end at once, before they
                        // start a request.
                        if (failed.get() || cancel.get()) throw new Net.CancelledException();
                        // Uses up to the first 12 characters of the expected sha1 as a version
                        // parameter, so changed content gets a new URL.
                        String tag = e.sha1.length() > 12 ? e.sha1.substring(0, 12) : e.sha1;
                        Net.download(
                                base.resolve(encodePath(e.rel)).toString() + "?v=" + tag,
                                e.abs,
                                e.sha1,
                                e.size,
                                delta -> {
                                    // ผู้ใช้ยกเลิก → หยุดทุกงานดาวน์โหลด
                                    if (cancel.get()) failed.set(true);
                                    // Bytes are summed atomically across threads; the file count
                                    // is a snapshot that rises only when a task finishes.
                                    progress.downloading(
                                            doneBytes.addAndGet(delta),
                                            total,
                                            (int) doneFiles.get(),
                                            allFiles);
                                },
                                failed);
                        // Records the new file's size and mtime with the expected hash, so the
                        // next sync can skip hashing it.
                        cache.remember(e.rel, e.abs, e.sha1);
                        doneFiles.incrementAndGet();
                        return null;
                    }));
                }
                // Waits on every future in order and keeps one error. A real error replaces an
                // earlier cancellation: if A was cancelled and B failed with an IOException, B's
                // error is thrown.
                IOException firstError = null;
                for (Future<Void> f : futures) {
                    try {
                        f.get();
                    } catch (ExecutionException ex) {
                        failed.set(true);
                        Throwable c = ex.getCause();
                        // Causes that are not IOExceptions are wrapped so the method can throw a
                        // single IOException type.
                        IOException err = c instanceof IOException ? (IOException) c : new IOException(c);
                        if (firstError == null
                                || (firstError instanceof Net.CancelledException
                                        && !(err instanceof Net.CancelledException))) {
                            firstError = err;
                        }
                    } catch (InterruptedException ex) {
                        // An interrupted wait counts as cancellation, and the loop goes on through
                        // the remaining futures.
                        failed.set(true);
                        firstError = new Net.CancelledException();
                    }
                }
                if (firstError != null) throw firstError;
            } finally {
                // shutdownNow interrupts any running tasks. The cache is saved even when sync
                // throws, so completed downloads keep their hashes.
                pool.shutdownNow();
                cache.save();
            }
            // Reached only when no error was thrown, so this counts every queued file.
            result.downloaded = missing.size();
        } else {
            // Saving is still needed: the check may have hashed files and the deletions may have
            // dropped cache entries.
            cache.save();
        }
        return result;
    }

    /** เข้ารหัส path ให้ยัง resolve ต่อเป็น URL ได้ (เว้น / ไว้) */
    private static String encodePath(String rel) throws IOException {
        // Each segment is URL-encoded on its own and slashes are kept, so resolve preserves
        // subfolders; "+" becomes "%20" because URLEncoder encodes spaces as "+", giving "my
        // mods/a b.jar" → "my%20mods/a%20b.jar".
        StringBuilder b = new StringBuilder();
        for (String seg : rel.split("/")) {
            if (b.length() > 0) b.append('/');
            b.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        return b.toString();
    }

    /**
     * One manifest file: a normalized relative path, its target under dir, the declared size, the
     * lowercase sha1 and the once flag.
     */
    static final class Entry {
        String rel;
        File abs;
        long size;
        String sha1;
        boolean once;

        private Entry() {}
    }

    /** แคช sha1 รายไฟล์: path → {size, mtime, sha1} */
    static final class HashCache {
        /**
         * data maps each relative path, in its original case, to {size, mtime, sha1}.
         */
        final File file;
        JSONObject data = new JSONObject();

        HashCache(File file) {
            this.file = file;
            try {
                // An unreadable or malformed cache file gives an empty cache, so files are hashed
                // again.
                if (file.isFile()) data = new JSONObject(Tools.read(file));
            } catch (IOException | JSONException ignored) {
                data = new JSONObject();
            }
        }

        synchronized String cached(String rel, File abs) {
            JSONObject e = data.optJSONObject(rel);
            // A hit needs both size and mtime to equal the file's current values; missing fields
            // default to -1, which can never equal a file length.
            if (e != null
                    && e.optLong("size", -1) == abs.length()
                    && e.optLong("mtime", -1) == abs.lastModified()) {
                return e.optString("sha1", null);
            }
            return null;
        }

        String sha1(String rel, File abs, boolean force) throws IOException {
            // Returns null for a missing file. force skips the lookup but still stores the new
            // hash.
            if (!abs.isFile()) return null;
            if (!force) {
                String c = cached(rel, abs);
                if (c != null) return c;
            }
            // Not synchronized itself: hashing runs outside the lock, and only the lookup and the
            // store lock the cache.
            String s = Net.sha1File(abs);
            remember(rel, abs, s);
            return s;
        }

        synchronized void remember(String rel, File abs, String sha1) {
            try {
                // Stores the given hash with the file's current size and mtime; a JSON error just
                // leaves the entry unrecorded.
                data.put(rel, new JSONObject()
                        .put("size", abs.length())
                        .put("mtime", abs.lastModified())
                        .put("sha1", sha1));
            } catch (JSONException ignored) {
            }
        }

        synchronized void forget(String rel) {
            data.remove(rel);
        }

        synchronized void save() {
            try {
                // Creates the .launcher directory first. Write errors are ignored, which only
                // means hashing again next run.
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                Tools.write(file.getAbsolutePath(), data.toString());
            } catch (IOException ignored) {
            }
        }
    }
}
