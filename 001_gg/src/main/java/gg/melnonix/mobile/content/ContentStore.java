package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.bouncycastle.util.encoders.Base64;

/**
 * Disk cache under a root directory.
 *
 * <p>Layout: {@code current.json} (last stored index + signature + mirror),
 * {@code docs/<sha>.json} keyed by content hash, and {@code media/} files named by
 * their {@link MediaRef}. Files whose hash is no longer live are removed by
 * {@link #prune}.
 */
public final class ContentStore {

	private final File root;
	private final File docsDir;
	private final File mediaDir;

	public ContentStore(File root) {
		this.root = root;
		this.docsDir = new File(root, "docs");
		this.mediaDir = new File(root, "media");
	}

	private File currentFile() {
		return new File(root, "current.json");
	}

	/** @return the stored index bytes, or null if absent or unreadable. */
	public Current readCurrent() {
		File file = currentFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			// Reads are capped at 4194304 bytes. Any failure, including malformed Base64 that
			// surfaces as a RuntimeException, yields null, so callers see no cache rather than an
			// error.
			CurrentFile stored = ContentJson.parse(AtomicFiles.read(file, 4194304L),
					CurrentFile.class, "current.json");
			byte[] feed = Base64.decode(stored.index);
			byte[] signature = Base64.decode(stored.signature);
			return new Current(feed, signature, stored.fetchedAt, stored.mirror);
		} catch (IOException | ContentException | RuntimeException ignored) {
			return null;
		}
	}

	public void writeCurrent(Current current) throws IOException {
		CurrentFile stored = new CurrentFile();
		stored.index = Base64.toBase64String(current.index);
		stored.signature = Base64.toBase64String(current.signature);
		stored.fetchedAt = current.fetchedAt;
		stored.mirror = current.mirror;
		AtomicFiles.write(currentFile(), ContentJson.GSON.toJson(stored).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns verified doc bytes by hash, or null (and drops the file) if the cache went bad. */
	public byte[] readDoc(RootIndex.DocRef ref) {
		String sha = ref.sha256();
		// Without a hash there is no file name to look up.
		if (sha == null) {
			return null;
		}
		File file = new File(docsDir, sha + ".json");
		if (!file.isFile()) {
			return null;
		}
		try {
			// Docs are capped at 8388608 bytes. A doc is returned only when both its length equals
			// ref.size and its SHA-256 equals its own file name.
			byte[] bytes = AtomicFiles.read(file, 8388608L);
			if (bytes.length == ref.size && sha.equals(Hashes.sha256Hex(bytes))) {
				return bytes;
			}
		} catch (IOException ignored) {
			// fall through and drop it
		}
		file.delete(); // evict anything that no longer hashes to its name
		return null;
	}

	public void writeDoc(RootIndex.DocRef ref, byte[] bytes) throws IOException {
		AtomicFiles.write(new File(docsDir, ref.sha256() + ".json"), bytes);
	}

	/** @return the cached file for {@code ref} if its length matches, or null. */
	public File mediaFile(MediaRef ref) {
		File file = new File(mediaDir, ref.cacheFileName());
		// Only the length is compared; the content hash is not recomputed on this read path.
		return file.isFile() && file.length() == ref.size ? file : null;
	}

	/** Stores bytes already verified against {@code ref}. */
	public File writeMedia(MediaRef ref, byte[] bytes) throws IOException {
		File file = new File(mediaDir, ref.cacheFileName());
		AtomicFiles.write(file, bytes);
		return file;
	}

	/**
	 * Deletes every file in the docs and media directories whose name, up to the
	 * first dot, is not in {@code live}.
	 *
	 * @param live set of hex digests that may stay
	 */
	public void prune(Set<String> live) {
		for (File dir : new File[] {docsDir, mediaDir}) {
			File[] files = dir.listFiles();
			// listFiles returns null for a missing or unreadable directory, which is skipped.
			if (files == null) {
				continue;
			}
			for (File file : files) {
				String name = file.getName();
				// Only the part before the first dot is compared, so "abc.json" is checked as
				// "abc". A name with no dot, or starting with one, is compared whole.
				int dot = name.indexOf('.');
				if (dot > 0) {
					name = name.substring(0, dot);
				}
				// An empty live set deletes every file in both directories.
				if (!live.contains(name)) {
					file.delete();
				}
			}
		}
	}

	public static final class Current {
		public final byte[] index;
		public final byte[] signature;
		public final long fetchedAt;
		public final String mirror;

		public Current(byte[] index, byte[] signature, long fetchedAt, String mirror) {
			this.index = index;
			this.signature = signature;
			this.fetchedAt = fetchedAt;
			this.mirror = mirror;
		}
	}

	/** JSON form of {@code current.json}. */
	static final class CurrentFile {

		/**
		 * Base64 text of the raw index bytes, as written by writeCurrent.
		 */
		String index;
		String signature;
		long fetchedAt;
		String mirror;
	}
}
