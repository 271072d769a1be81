/*
 * Resolves an item-data version through a remote manifest, downloads that version's file, checks
 * its length and SHA-256 against the manifest entry, and keeps the decoded ItemData in memory and
 * the raw bytes on disk. Both public methods take the instance monitor, so the manifest fields and
 * the memory map are touched by one thread at a time. load goes through manifest(), which reuses a
 * recent result, then tries memory, disk and network in that order. Failing those, it uses an
 * older copy of the same version, or, with no manifest at all, whatever versions memory and the
 * cache directory hold. Disk copies use the data-<version>-<12 hex>.json names that cachedName
 * parses back, which is how stale copies are found and pruned.
 */
package gg.melnonix.mobile.cloud.items;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches, verifies and holds the {@link ItemData} a version needs.
 *
 * <p>A manifest lists every available version with the file, SHA-256 and size of
 * its item data. Only the resolved version is downloaded and kept on disk.</p>
 *
 * <p>The manifest is fetched with a short timeout and the last good copy is kept
 * on disk. Loaded item data is held in memory so it is not decoded again. When a
 * download fails, an older verified copy of the same version is used instead.</p>
 */
public final class ItemDataStore {

  /**
   * Default base for the two-argument constructor; the manifest and every entry's file are fetched
   * relative to it.
   */
  public static final String BASE = "https://cdn.itemdata.example/itemdata/v1/";

  /** Refuse a manifest larger than this rather than spend memory on it. */
  private static final int MAX_MANIFEST_BYTES = 256 * 1024;
  /** Hard ceiling for any item-data file we will read. */
  private static final long MAX_DATA_BYTES = 4L << 20;

  /**
   * Fetched relative to mBase, while MANIFEST_COPY is the last verified copy kept directly in the
   * cache directory.
   */
  private static final String MANIFEST_FILE = "manifest.json";
  private static final String MANIFEST_COPY = "itemdata-manifest.json";
  private static final String ITEMS_DIR   = "items";

  /** A known-good manifest is not re-fetched for five minutes. */
  private static final long MANIFEST_FRESH_MS  = 5L * 60L * 1000L;
  /** After a failed fetch the network is not retried for this long. */
  private static final long MANIFEST_FAILED_MS = 30L * 1000L;

  /** Time source in milliseconds. The default uses System.nanoTime(), so changes
   * to the wall clock do not shift the manifest retry windows. */
  public interface Clock { long millis(); }

  /**
   * Dividing nanoTime by 1,000,000 gives a monotonic millisecond count whose origin is arbitrary,
   * so it is only ever used for differences against mManifestAt.
   */
  private static final Clock SYSTEM = new Clock() {
    @Override public long millis() { return System.nanoTime() / 1_000_000L; }
  };

  private final OkHttpClient mHttp;
  private final String mBase;
  private final File mItemsDir;
  private final File mCacheDir;
  private final Clock mClock;

  /** Decoded item data keyed by cache file name, one copy per version. */
  private final Map<String, ItemData> mMemory = new HashMap<String, ItemData>();

  /**
   * mManifest may be null even when mManifestRead is true: that records a failed attempt, which is
   * reused for the shorter failure window.
   */
  private Manifest mManifest;
  private long mManifestAt;
  private boolean mManifestRead;

  /**
   * The timeouts are applied to a derived client, so the caller's client keeps its own settings.
   */
  public ItemDataStore(File cacheDir, OkHttpClient http) { this(cacheDir, http, BASE); }

  public ItemDataStore(File cacheDir, OkHttpClient http, String base) {
    this(cacheDir, http, base, SYSTEM);
  }

  public ItemDataStore(File cacheDir, OkHttpClient http, String base, Clock clock) {
    mCacheDir = cacheDir;
    mItemsDir = new File(cacheDir, ITEMS_DIR);
    // Short timeouts so a slow network does not hold up loading.
    mHttp = http.newBuilder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(10, TimeUnit.SECONDS)
      .callTimeout(30, TimeUnit.SECONDS)
      .build();
    // Adds a trailing slash when missing, so mBase + MANIFEST_FILE and mBase + entry.file always
    // form a path beneath the base.
    mBase = base.endsWith("/") ? base : base + "/";
    mClock = clock;
  }

  /**
   * The item table for {@code desired}, as chosen from the versions the manifest
   * lists, or from the versions held locally when no manifest is available. Null
   * when nothing suitable is known.
   */
  public synchronized ItemData load(String desired) {
    // Every other private method is reached only through here, under this method's lock, which is
    // what keeps the unsynchronized HashMap and manifest fields consistent.
    try {
      return loadNow(desired);
    } catch (RuntimeException failure) {
      // A broken manifest or a parse defect degrades to "not known" instead of
      // crashing the caller.
      return null;
    }
  }

  /** Forget the manifest, so the next load reads it again. */
  public synchronized void refresh() {
    // Only the flag is cleared: the old manifest object and the memory map stay, and the next
    // manifest() call goes to the network regardless of the time windows.
    mManifestRead = false;
  }

  private ItemData loadNow(String desired) {
    Manifest manifest = manifest();
    if (manifest == null) {
      // Neither the network nor the cached copy gave a manifest: use what is
      // held locally.
      return offline(desired);
    }

    // The listed version keys, the manifest default and the caller's wish go to
    // ItemData.pickVersion; a null choice or a choice not in the map both end in null.
    String chosen = ItemData.pickVersion(manifest.versions.keySet(),
      manifest.defaultVersion, desired);
    Entry entry = chosen == null ? null : manifest.versions.get(chosen);
    // No matching version listed: do not guess a filename.
    if (entry == null) return null;

    // For example, version 1.20.1 with a sha256 starting 0123456789ab gives
    // data-1.20.1-0123456789ab.json, the key used in mMemory and on disk alike.
    String name = cacheName(chosen, entry);
    // The memory check comes before the size check, so a table already held is returned even if
    // its entry's declared size is now over the ceiling.
    ItemData loaded = mMemory.get(name);
    if (loaded != null) return loaded;

    // A declared size past the ceiling is not something to download: keep what we
    // have rather than take data we refuse to hold.
    if (entry.bytes <= MAX_DATA_BYTES) {
      // The disk copy is checked against the same length and hash as a download, so a stale or
      // damaged file simply falls through to the network.
      loaded = fromDisk(chosen, name, entry);
      if (loaded == null) loaded = fromNetwork(chosen, name, entry);
      if (loaded != null) return loaded;
    }
    // Fall back to an older verified copy of the same version.
    return kept(chosen, name);
  }

  private Manifest manifest() {
    if (mManifestRead) {
      // Example: a failed read at 1,000 ms returns null without touching the network until 31,000
      // ms; a good one is reused until 301,000 ms.
      long window = mManifest != null ? MANIFEST_FRESH_MS : MANIFEST_FAILED_MS;
      if (mClock.millis() - mManifestAt < window) return mManifest;
    }

    Manifest fetched = null;
    // On a failed or unparseable fetch the cached copy below is tried, and the cached copy is
    // overwritten only by bytes that parsed as a manifest.
    byte[] fresh = fetch(mBase + MANIFEST_FILE, MAX_MANIFEST_BYTES);
    if (fresh != null) {
      fetched = parseManifest(fresh);
      // Only a manifest that verified is worth keeping for next time.
      if (fetched != null) writeWhole(new File(mCacheDir, MANIFEST_COPY), fresh);
    }
    if (fetched == null) {
      byte[] cached = readFile(new File(mCacheDir, MANIFEST_COPY), MAX_MANIFEST_BYTES);
      if (cached != null) fetched = parseManifest(cached);
    }
    mManifest = fetched;
    // The timestamp is taken after the fetch, so the window counts from when the attempt ended,
    // not from when it started.
    mManifestAt = mClock.millis();
    mManifestRead = true;
    return mManifest;
  }

  private static Manifest parseManifest(byte[] data) {
    try {
      JsonObject root = Json.parseObject(new String(data, StandardCharsets.UTF_8));
      if (root == null) return null;

      JsonElement format = root.get("format");
      // format must be the number 1; a string "1", a missing field or 2 all reject the whole
      // manifest.
      if (format == null || !format.isJsonPrimitive()
          || !format.getAsJsonPrimitive().isNumber()
          || format.getAsDouble() != 1.0) return null;

      JsonObject versions = Json.obj(root, "versions");
      if (versions == null) return null;

      Map<String, Entry> out = new LinkedHashMap<String, Entry>();
      for (Map.Entry<String, JsonElement> row : versions.entrySet()) {
        String version = row.getKey();
        // One bad row rejects the entire manifest rather than being skipped, so a partly valid
        // manifest is never used.
        if (!safeVersion(version) || !row.getValue().isJsonObject()) return null;
        JsonObject value = row.getValue().getAsJsonObject();
        String file = Json.str(value, "file");
        String sha = Json.str(value, "sha256");
        JsonElement bytes = value.get("bytes");
        if (file == null || sha == null || bytes == null
            || !bytes.isJsonPrimitive() || !bytes.getAsJsonPrimitive().isNumber()) {
          return null;
        }
        // The byte count must be a positive whole number that a double holds exactly.
        double raw = bytes.getAsDouble();
        // The upper bound is 2^53−1, the largest integer a double represents without gaps; 1.5, 0
        // or a negative count all fail here.
        if (!lowerHex(sha, 64) || !fileOk(file, sha) || raw < 1
            || raw != Math.rint(raw) || raw > 9_007_199_254_740_991d) return null;
        out.put(version, new Entry(file, sha, (long) raw));
      }
      // versions is a LinkedHashMap, so the key set handed to pickVersion keeps the manifest's own
      // order.
      return new Manifest(Json.str(root, "default", ""), out);
    } catch (RuntimeException malformed) {
      return null;
    } catch (StackOverflowError malformed) {
      // Deeply nested JSON is rejected the same way as malformed JSON.
      return null;
    }
  }

  /**
   * {@code channel/items.<sha256(0,12)>.json}, and nothing else. The name has to
   * agree with the hash, because both describe the same bytes.
   */
  private static boolean fileOk(String file, String sha256) {
    int sep = file.indexOf('/');
    // Exactly one slash, with at least one character before it: release/items.x.json passes this
    // check, while /items.x.json and a/b/items.x.json do not.
    if (sep < 1 || file.indexOf('/', sep + 1) >= 0) return false;
    for (int i = 0; i < sep; i++) {
      char c = file.charAt(i);
      // A dot is allowed in the channel but not as its first character, so the channel can never
      // be . or ..
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9') || c == '_' || c == '-' || (i > 0 && c == '.');
      if (!ok) return false;
    }
    String leaf = file.substring(sep + 1);
    // The leaf must be exactly 23 characters: 6 for items., 12 hash characters, 5 for .json.
    if (leaf.length() != 6 + 12 + ".json".length()
        || !leaf.startsWith("items.") || !leaf.endsWith(".json")) return false;
    // Rejects even a correctly named file whose name lies about its hash.
    return leaf.substring(6, 18).equals(sha256.substring(0, 12));
  }

  private static boolean safeVersion(String version) {
    // The leading-dot rule and the character set mean a version can never form . or .. or contain
    // a separator when it is spliced into cache file names.
    if (version.isEmpty() || version.length() > 32 || version.charAt(0) == '.') return false;
    for (int i = 0; i < version.length(); i++) {
      char c = version.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
        || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
      if (!ok) return false;
    }
    return true;
  }

  private static boolean lowerHex(String value, int length) {
    if (value.length() != length) return false;
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      // Only lowercase is accepted, which matches sha256Hex's output, so the plain equals in
      // verified works.
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
    }
    return true;
  }

  private static String cacheName(String version, Entry entry) {
    return "data-" + version + "-" + entry.sha256.substring(0, 12) + ".json";
  }

  /** Only the names this class writes, split into version and hash prefix. Anything
   * else in the directory is not this class's to judge, so null means leave it alone. */
  private static String[] cachedName(String leaf) {
    // 11 is the 10 characters of data- and .json plus at least one character between them.
    if (!leaf.startsWith("data-") || !leaf.endsWith(".json") || leaf.length() < 11) return null;
    String body = leaf.substring(5, leaf.length() - 5);
    // lastIndexOf splits on the final dash, so a version containing dashes, such as 1.20-pre1,
    // still separates from its dash-free hash.
    int dash = body.lastIndexOf('-');
    if (dash < 1) return null;
    String version = body.substring(0, dash);
    String hash = body.substring(dash + 1);
    return safeVersion(version) && lowerHex(hash, 12)
      ? new String[]{ version, hash } : null;
  }

  private static boolean verified(byte[] data, Entry entry) {
    // Length is compared first, which is cheap and skips hashing a payload of the wrong size.
    return data.length == entry.bytes && sha256Hex(data).equals(entry.sha256);
  }

  private static String sha256Hex(byte[] data) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
      StringBuilder hex = new StringBuilder(hash.length * 2);
      // The mask removes sign extension: byte 0xAB is −85, and (−85 >> 4) & 0xF is 0xA, giving a,
      // then b from the low nibble.
      for (byte b : hash) hex.append(HEXCHARS[(b >> 4) & 0xF]).append(HEXCHARS[b & 0xF]);
      return hex.toString();
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform is required to support SHA-256, so this is not expected; load would
      // still turn it into a null result.
      throw new IllegalStateException(impossible);
    }
  }

  private static final char[] HEXCHARS =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /** The wanted version is already on disk. Nothing hits the network. */
  private ItemData fromDisk(String version, String name, Entry entry) {
    // The read bound is the declared size, so a larger file is rejected before it is hashed.
    byte[] data = readFile(new File(mItemsDir, name), entry.bytes);
    if (data == null || !verified(data, entry)) return null;
    ItemData parsed = ItemData.parse(new String(data, StandardCharsets.UTF_8));
    // The table must also report the chosen version through minecraft(), so a file with the right
    // hash that was listed under another version is refused.
    if (parsed == null || !version.equals(parsed.minecraft())) return null;
    remember(version, name, parsed);
    return parsed;
  }

  private ItemData fromNetwork(String version, String name, Entry entry) {
    // Bounding the read by the declared size means an oversized body is cut off while streaming,
    // not after it is fully buffered.
    byte[] data = fetch(mBase + entry.file, entry.bytes);
    if (data == null || !verified(data, entry)) return null;

    ItemData parsed = ItemData.parse(new String(data, StandardCharsets.UTF_8));
    if (parsed == null || !version.equals(parsed.minecraft())) return null;

    // Verified, parsed and the right version: now, and only now, is it worth
    // keeping. A file that never became an accepted table must never be on disk.
    keep(version, name, data);
    remember(version, name, parsed);
    return parsed;
  }

  /**
   * Keep the wanted copy of this version and delete any other copy of the same
   * version, once the new one is written.
   */
  private void keep(String version, String name, byte[] data) {
    // If the write fails, the older copies are left in place, so kept() still has something to
    // fall back to.
    if (!writeWhole(new File(mItemsDir, name), data)) return;
    File[] files = mItemsDir.listFiles();
    if (files == null) return;
    for (File file : files) {
      String[] parsed = cachedName(file.getName());
      if (parsed == null || !parsed[0].equals(version)) continue;
      // Only files with this class's name form and the same version are deleted; other files in
      // the directory are left untouched.
      if (!file.getName().equals(name)) file.delete();
    }
  }

  private void remember(String version, String name, ItemData parsed) {
    // One decoded copy per version: drop any other copy of this version first.
    Iterator<String> iter = mMemory.keySet().iterator();
    while (iter.hasNext()) {
      // Keys that do not parse as cache names are left alone, matching the rule used on disk.
      String[] parsedName = cachedName(iter.next());
      if (parsedName != null && parsedName[0].equals(version)) iter.remove();
    }
    mMemory.put(name, parsed);
  }

  /** Another held copy of this version: from memory first, then from disk, newest first. */
  private ItemData kept(String version, String wanted) {
    for (Map.Entry<String, ItemData> row : mMemory.entrySet()) {
      String[] parsed = cachedName(row.getKey());
      // A memory hit is taken in HashMap order, with no hash check, because only verified or
      // prefix-checked data is ever put into mMemory.
      if (parsed != null && parsed[0].equals(version) && !row.getKey().equals(wanted)) return row.getValue();
    }
    File[] files = mItemsDir.listFiles();
    if (files == null) return null;
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File a, File b) {
        // Arguments are reversed to sort by modification time, newest first.
        return Long.compare(b.lastModified(), a.lastModified());
      }
    });
    for (File file : files) {
      // Read back what may have been on disk for a long time: only ever parsed
      // when its content matches the hash prefix in its name.
      String name = file.getName();
      String[] parsed = cachedName(name);
      // When wanted is null, as from offline(), equals never matches, so every copy of the version
      // is a candidate.
      if (parsed == null || !parsed[0].equals(version) || name.equals(wanted)) continue;
      byte[] data = readFile(file, MAX_DATA_BYTES);
      // With no manifest entry to check against, only the 12-character prefix in the name is
      // verified against the hash of the content.
      if (data == null || !sha256Hex(data).startsWith(parsed[1])) continue;
      ItemData kept = ItemData.parse(new String(data, StandardCharsets.UTF_8));
      if (kept == null || !version.equals(kept.minecraft())) continue;
      remember(version, name, kept);
      return kept;
    }
    return null;
  }

  /** No manifest: the best version held in memory or on disk, and nothing is
   * ever fetched. */
  private ItemData offline(String desired) {
    // A set, so a version held both in memory and on disk is offered to pickVersion once.
    Set<String> held = new HashSet<String>();
    for (String name : mMemory.keySet()) {
      String[] parsed = cachedName(name);
      if (parsed != null) held.add(parsed[0]);
    }
    File[] files = mItemsDir.listFiles();
    if (files != null) {
      for (File file : files) {
        String[] parsed = cachedName(file.getName());
        if (parsed != null) held.add(parsed[0]);
      }
    }
    // A null default is passed, leaving the choice to the held versions and the caller's wish
    // alone.
    String chosen = ItemData.pickVersion(held, null, desired);
    // wanted is null here, so kept() treats every held copy of the chosen version as usable.
    return chosen == null ? null : kept(chosen, null);
  }

  /**
   * Fetch under a hard size bound. A declared length past the bound is refused
   * before a byte is read, and the body is counted rather than trusted anyway.
   */
  private byte[] fetch(String url, long maxBytes) {
    try {
      Request request = new Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .build();
      try (Response response = mHttp.newCall(request).execute()) {
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) return null;
        // contentLength() is −1 when the length is unknown, which passes this check and leaves the
        // limit to readAtMost.
        if (body.contentLength() > maxBytes) return null;
        return readAtMost(body.byteStream(), maxBytes);
      }
    } catch (IOException offline) {
      return null;
    } catch (RuntimeException malformed) {
      // An unparseable URL is reported as an unchecked exception while the request is built; it is
      // treated like a network failure.
      return null;
    }
  }

  /** Read into memory, counting every byte so an undeclared length cannot exceed the
   * bound either. A response at exactly the bound is accepted; one byte more is not. */
  private static byte[] readAtMost(InputStream in, long maxBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
    byte[] chunk = new byte[8192];
    long total = 0;
    int read;
    // Example with a bound of 100: reads of 64 and then 37 bytes bring the total to 101, and null
    // is returned before the second chunk is written.
    while ((read = in.read(chunk)) != -1) {
      total += read;
      if (total > maxBytes) return null;
      out.write(chunk, 0, read);
    }
    return out.toByteArray();
  }

  /** Null rather than an exception, so one unreadable file degrades to the next
   * candidate instead of taking the whole table with it. A file growing past the
   * bound while it is read is treated exactly like one that was too big to begin
   * with. */
  private static byte[] readFile(File file, long maxBytes) {
    try {
      // The length check refuses large files cheaply; the bound is still applied while reading, in
      // case the file grows in between.
      if (!file.isFile() || file.length() > maxBytes) return null;
      try (FileInputStream in = new FileInputStream(file)) {
        return readAtMost(in, maxBytes);
      }
    } catch (IOException gone) {
      return null;
    } catch (RuntimeException unreadable) {
      return null;
    }
  }

  /**
   * A process-wide counter so concurrent writers, even from different instances, never share a
   * temporary name.
   */
  private static final AtomicLong PARTS = new AtomicLong();

  /**
   * Write to a unique temporary beside the target and rename it into place (with a
   * replace fallback). A partial file can therefore never be promoted, and the
   * verification in the caller is a defense in depth, not the only defense. The
   * failed payload's temporary is removed, so it cannot serve as a later "old good"
   * copy.
   *
   * @return true only when the new bytes are now at {@code target}
   */
  private static boolean writeWhole(File target, byte[] data) {
    File parent = target.getParentFile();
    // The second isDirectory covers a directory created by someone else between the first check
    // and mkdirs.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) return false;
    // For example, itemdata-manifest.json becomes itemdata-manifest.json.7.part beside it, in the
    // same directory, so the rename stays within one file system.
    File temp = new File(parent, target.getName() + "." + PARTS.incrementAndGet() + ".part");
    try (FileOutputStream out = new FileOutputStream(temp)) {
      out.write(data);
    } catch (IOException failed) {
      temp.delete();
      return false;
    }
    // renameTo can fail when the target already exists on some platforms, so the fallback deletes
    // the target and tries once more.
    if (temp.renameTo(target)) return true;
    // The old file is only deleted once the new one is completely written as a .part.
    target.delete();
    if (temp.renameTo(target)) return true;
    // After both renames fail, the target may already be deleted, so false here can mean there is
    // no copy left at all.
    temp.delete();
    return false;
  }

  private static final class Manifest {
    final String defaultVersion;
    /**
     * Keys have passed safeVersion and each entry passed fileOk and lowerHex, so the loaders can
     * build paths and cache names from them directly.
     */
    final Map<String, Entry> versions;

    Manifest(String defaultVersion, Map<String, Entry> versions) {
      this.defaultVersion = defaultVersion;
      this.versions = versions;
    }
  }

  private static final class Entry {
    /** {@code channel/items.<sha256(0,12)>.json}, relative to the base URL. */
    final String file;
    final String sha256;
    /**
     * Always between 1 and 2^53−1 after parsing; the limit on what is downloaded is applied
     * separately in loadNow.
     */
    final long bytes;

    Entry(String file, String sha256, long bytes) {
      this.file = file;
      this.sha256 = sha256;
      this.bytes = bytes;
    }
  }
}
