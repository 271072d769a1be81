package gg.melnonix.mobile.afk.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkLoginMode;
import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The on-disk home of every AFK account.
 *
 * <p>One JSON object in {@code accounts.json}, written atomically, read tolerantly. The login
 * commands are stored sealed.
 *
 * <h3>Wire format: {@code 1}</h3>
 * <pre>{@code
 * { "v": 1,
 *   "accounts": [
 *     { "id": "3f9c...", "name": "Alt", "host": "play.example", "port": 25565,
 *       "login": "<k1: ...>", "loginCount": 2,
 *       "mode": "afk", "sneak": true, "mobileData": false, "createdAt": 1754157045000 } ] }
 * }</pre>
 *
 * <p>The file is the source of truth; the entry list is a cache over it, re-read when the file's
 * stamp moves. Every write goes through {@link AtomicFiles#write}.
 */
public final class AfkStore {

	public static final String FILE = "accounts.json";
	static final int VERSION = 1;

	/** Upper bound on the size of the accounts file that is read. */
	private static final long MAX_BYTES = 256L << 10;

	/**
	 * Shared by every call to newId.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File file;

	/** Every entry in the file, sealed. Re-read only when the stamp below moves. */
	private List<Entry> cache;
	/**
	 * -1 never equals a real stamp, so the first entries() call always reads the file.
	 */
	private long cacheModified = -1;
	private long cacheLength = -1;

	public AfkStore(File dir) {
		file = new File(dir, FILE);
	}

	public File file() {
		return file;
	}

	/** Every account in file order. Cached; only re-read when the file's stamp moves. */
	public synchronized List<Entry> entries() {
		// The stamp is the modification time plus the length. A change that leaves both the same
		// is not noticed until the cache is dropped.
		long modified = file.lastModified();
		long length = file.length();
		if (cache != null && modified == cacheModified && length == cacheLength) return cache;
		List<Entry> entries;
		try {
			// A missing or unreadable file yields an empty list. That list is cached under the
			// current stamp, so the file is not read again until it changes.
			entries = decode(AtomicFiles.read(file, MAX_BYTES));
		} catch (FileNotFoundException missing) {
			entries = Collections.emptyList();
		} catch (IOException | RuntimeException unreadable) {
			entries = Collections.emptyList();
		}
		cache = entries;
		cacheModified = modified;
		cacheLength = length;
		return entries;
	}

	/** The entry with this id, or null. */
	public synchronized Entry find(String id) {
		if (id == null) return null;
		// A linear scan; if ids repeat, the first one in file order wins.
		for (Entry entry : entries()) if (entry.account.id.equals(id)) return entry;
		return null;
	}

	/** Whole-file atomic rewrite in the given order. Updates the cache on success. */
	public synchronized void write(List<Entry> entries) throws IOException {
		AtomicFiles.write(file, encode(entries).getBytes(StandardCharsets.UTF_8));
		// Copied, so later edits to the caller's list do not change the cache.
		cache = Collections.unmodifiableList(new ArrayList<>(entries));
		// The stamp is taken after the write so the next entries() call does not re-read this same
		// file.
		cacheModified = file.lastModified();
		cacheLength = file.length();
	}

	/** Remove the file and drop the cache. */
	public synchronized void delete() {
		//noinspection ResultOfMethodCallIgnored
		file.delete();
		// A null cache forces the next entries() call to read the file, which gives an empty list
		// once the file is gone.
		cache = null;
	}

	/** 64 bits of CSPRNG rendered as lowercase hex. */
	public static String newId() {
		byte[] bytes = new byte[8];
		RANDOM.nextBytes(bytes);
		StringBuilder id = new StringBuilder(16);
		// 8 bytes give 16 hex characters. The mask keeps a negative byte such as -1 as "ff"
		// instead of a sign-extended value.
		for (byte b : bytes) id.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
		return id.toString();
	}

	// -- wire format --------------------------------------------------------------------------

	static String encode(List<Entry> entries) {
		JsonObject root = new JsonObject();
		root.addProperty("v", VERSION);
		JsonArray array = new JsonArray();
		for (Entry entry : entries) {
			AfkAccount account = entry.account;
			JsonObject item = new JsonObject();
			item.addProperty("id", account.id);
			item.addProperty("name", account.name);
			item.addProperty("host", account.host);
			item.addProperty("port", account.port);
			// The seal goes out as-is.
			item.addProperty("login", entry.sealed);
			item.addProperty("loginCount", account.loginCommandCount);
			item.addProperty("mode", account.loginMode.key());
			item.addProperty("sneak", account.sneak);
			item.addProperty("mobileData", account.mobileData);
			item.addProperty("createdAt", account.createdAt);
			array.add(item);
		}
		root.add("accounts", array);
		return root.toString();
	}

	/**
	 * Parse the array. Entries with an empty id, an invalid name or an empty host are dropped;
	 * an out-of-range port becomes 0.
	 */
	static List<Entry> decode(byte[] bytes) {
		JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
		if (!parsed.isJsonObject()) return Collections.emptyList();
		JsonElement arrayElement = parsed.getAsJsonObject().get("accounts");
		if (arrayElement == null || !arrayElement.isJsonArray()) return Collections.emptyList();

		List<Entry> entries = new ArrayList<>();
		for (JsonElement element : arrayElement.getAsJsonArray()) {
			if (!element.isJsonObject()) continue;
			JsonObject item = element.getAsJsonObject();
			String id = string(item, "id");
			String name = string(item, "name");
			String host = string(item, "host");
			// Entries failing these checks are dropped without error, so one bad entry does not
			// hide the rest.
			if (id.isEmpty() || !AfkDrafts.validName(name) || host.isEmpty()) continue;

			int port = (int) number(item, "port", 0);
			// For example, a port of 70000 or -1 is stored as 0.
			if (port < 0 || port > 65535) port = 0;
			AfkAccount account = new AfkAccount(id, name, host, port,
					(int) Math.max(0, number(item, "loginCount", 0)),
					AfkLoginMode.ofKey(string(item, "mode")),
					bool(item, "sneak", true),
					bool(item, "mobileData", false),
					number(item, "createdAt", 0));
			// A missing or non-string login becomes "", which Entry also uses for no commands.
			entries.add(new Entry(account, string(item, "login")));
		}
		return Collections.unmodifiableList(entries);
	}

	static String string(JsonObject obj, String key) {
		JsonElement element = obj.get(key);
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
				? element.getAsString() : "";
	}

	static long number(JsonObject obj, String key, long def) {
		JsonElement element = obj.get(key);
		// Absent fields, non-numbers and numbers that cannot be read as a long all give def.
		if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return def;
		try {
			return element.getAsLong();
		} catch (NumberFormatException strange) {
			return def;
		}
	}

	static boolean bool(JsonObject obj, String key, boolean def) {
		JsonElement element = obj.get(key);
		// Only JSON booleans count; the string "true" falls back to def.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
				? element.getAsBoolean() : def;
	}

	/** One stored account: the non-secret record plus its sealed login commands. */
	public static final class Entry {
		public final AfkAccount account;
		/** Sealed login commands; an empty string when there are none, never null. */
		public final String sealed;

		public Entry(AfkAccount account, String sealed) {
			this.account = account;
			this.sealed = sealed == null ? "" : sealed;
		}
	}

}
