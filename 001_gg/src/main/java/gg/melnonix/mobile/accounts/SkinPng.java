package gg.melnonix.mobile.accounts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Checks, normalizes and re-encodes skin images.
 *
 * Pure Java, no Android types. Skins are taken in as decoded ARGB pixels and
 * handed back as a freshly encoded 64x64 PNG. {@link #encode} always writes
 * all sixty-four columns.
 */
public final class SkinPng {

	/** Largest skin file size. */
	public static final int MAX_FILE = 1 << 20;

	/** Largest finished skin {@link #clean} accepts. */
	public static final int CLEAN_MAX = 24 * 1024;

	/**
	 * Width and height of every encoded skin. IHDR stores it as one element of a byte array
	 * literal, so it must stay below 128 to compile.
	 */
	private static final int SIZE = 64;

	/**
	 * Written first by encode and compared by looksLikePng.
	 */
	private static final byte[] SIGNATURE = {
		(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a
	};

	/**
	 * clean itself only ever returns DIMENSIONS, EMPTY or TOO_BIG.
	 */
	public enum Problem {
		/** Not a PNG at all. */
		NOT_PNG,
		/** Not a shape a skin can be. */
		DIMENSIONS,
		/** The encoded skin is larger than {@link #CLEAN_MAX}. */
		TOO_BIG,
		/** Every pixel of the base layer is see-through. */
		EMPTY,
		/** Claims to be a PNG and then does not decode. */
		UNREADABLE
	}

	/** The base layer's faces. */
	private static final int[][] BASE_FACES = {
		// x, y, width, height
		{ 8, 0, 8, 8 }, // head
		{ 16, 0, 8, 8 },
		{ 0, 8, 32, 8 },
		{ 4, 16, 4, 4 }, // right leg
		{ 8, 16, 4, 4 },
		{ 0, 20, 16, 12 },
		{ 20, 16, 8, 4 }, // body
		{ 28, 16, 8, 4 },
		{ 16, 20, 24, 12 },
		{ 44, 16, 3, 4 }, // right arm, three wide
		{ 47, 16, 3, 4 },
		{ 40, 20, 14, 12 },
		{ 20, 48, 4, 4 }, // left leg
		{ 24, 48, 4, 4 },
		{ 16, 52, 16, 12 },
		{ 36, 48, 3, 4 }, // left arm, three wide
		{ 39, 48, 3, 4 },
		{ 32, 52, 14, 12 }
	};

	/**
	 * Outcome of {@link #clean}.
	 *
	 * On failure png, sha256 and argb are null, and problem says why.
	 */
	public static final class Result {

		public final Problem problem;
		public final byte[] png;
		public final String sha256;
		public final int[] argb;

		/** The file was 64x32 and was redrawn to 64x64. */
		public final boolean legacy;

		/** More than a twentieth of the base layer is see-through. */
		public final boolean blackParts;

		/**
		 * A null problem means success, and ok() tests only that.
		 */
		Result(Problem problem, byte[] png, String sha256, int[] argb, boolean legacy, boolean blackParts) {
			this.problem = problem;
			this.png = png;
			this.sha256 = sha256;
			this.argb = argb;
			this.legacy = legacy;
			this.blackParts = blackParts;
		}

		static Result failed(Problem problem) {
			return new Result(problem, null, null, null, false, false);
		}

		public boolean ok() {
			return problem == null;
		}
	}

	/** The PNG signature. No imaging call is needed to answer this. */
	public static boolean looksLikePng(byte[] head) {
		// Null or short input is simply not a PNG, never an exception.
		if (head == null || head.length < SIGNATURE.length) {
			return false;
		}
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (head[i] != SIGNATURE[i]) {
				return false;
			}
		}
		return true;
	}

	/** The one shape rule: 64x64, or the legacy 64x32. */
	public static boolean sizeFits(int width, int height) {
		return width == SIZE && (height == SIZE || height == 32);
	}

	/**
	 * Brings decoded pixels to the 64x64 layout and encodes them as a PNG.
	 */
	public static Result clean(int width, int height, int[] argb) {
		// Pixels past width*height are ignored. A short array fails here as DIMENSIONS instead of
		// throwing later.
		if (!sizeFits(width, height) || argb == null || argb.length < width * height) {
			return Result.failed(Problem.DIMENSIONS);
		}

		final boolean legacy = height == 32;
		// Copied so the caller's array is never changed and Result.argb does not share it.
		final int[] pixels = legacy ? fromLegacy(argb) : argb.clone();

		// A base layer that is see-through everywhere would show nothing.
		final int[] seen = baseSeeThrough(pixels);
		// The faces always total 1568 pixels, so this fails only when all 1568 are holes.
		if (seen[0] == seen[1]) {
			return Result.failed(Problem.EMPTY);
		}
		// Strictly more than a twentieth: 79 holes give 1580 > 1568 and set it, while 78 give 1560
		// and do not.
		final boolean blackParts = seen[0] * 20 > seen[1];

		// The limit is on the encoded bytes, so encoding has to come first.
		final byte[] png = encode(pixels);
		if (png.length > CLEAN_MAX) {
			return Result.failed(Problem.TOO_BIG);
		}
		return new Result(null, png, sha256Hex(png), pixels, legacy, blackParts);
	}

	/**
	 * Whether the arm columns a classic skin uses and a slim one leaves out are
	 * not fully opaque, or are all solid black.
	 */
	public static boolean looksSlim(int[] argb, boolean legacy) {
		// Legacy skins and arrays shorter than 64x64 always answer false.
		if (legacy || argb == null || argb.length < SIZE * SIZE) {
			return false;
		}
		// The outer two columns of each arm in the classic layout.
		final int[][] arms = {
			{ 50, 16, 2, 4 }, { 54, 20, 2, 12 }, { 42, 48, 2, 4 }, { 46, 52, 2, 12 }
		};
		// present turns true on any pixel with alpha below 255. scaled stays true only if every
		// pixel is exactly opaque black.
		boolean present = false;
		boolean scaled = true;
		for (int[] r : arms) {
			for (int y = r[1]; y < r[1] + r[3]; y++) {
				for (int x = r[0]; x < r[0] + r[2]; x++) {
					int a = argb[y * SIZE + x] >>> 24;
					if (a != 0xff) {
						present = true;
					}
					// Columns that are all solid black count as well.
					if (argb[y * SIZE + x] != 0xff000000) {
						scaled = false;
					}
				}
			}
		}
		return present || scaled;
	}

	/**
	 * src must hold at least 64x32 pixels. Rows 32 to 63 start fully transparent before the
	 * mirrors fill them.
	 */
	static int[] fromLegacy(int[] src) {
		int[] dst = new int[SIZE * SIZE];
		System.arraycopy(src, 0, dst, 0, SIZE * 32);

		// The right leg and arm of a 64x32, mirrored onto the left ones of a 64x64.
		final int[][] mirrors = {
			// x, y, dx, dy, w, h
			{ 4, 16, 16, 32, 4, 4 }, // top
			{ 8, 16, 16, 32, 4, 4 }, // bottom
			{ 0, 20, 24, 32, 4, 12 }, // right
			{ 4, 20, 16, 32, 4, 12 }, // front
			{ 8, 20, 8, 32, 4, 12 }, // left
			{ 12, 20, 16, 32, 4, 12 }, // back
			{ 44, 16, -8, 32, 4, 4 }, // top
			{ 48, 16, -8, 32, 4, 4 }, // bottom
			{ 40, 20, 0, 32, 4, 12 }, // right
			{ 44, 20, -8, 32, 4, 12 }, // front
			{ 48, 20, -16, 32, 4, 12 }, // left
			{ 52, 20, -8, 32, 4, 12 } // back
		};

		// Each face lands at x+dx, y+dy with its columns reversed. The first entry sends columns
		// 4-7 of rows 16-19 to columns 23-20 of rows 48-51. Sources lie in rows 16-31 and targets
		// in rows 48-63, so entry order does not matter.
		for (int[] m : mirrors) {
			for (int y = 0; y < m[5]; y++) {
				for (int x = 0; x < m[4]; x++) {
					dst[(m[1] + m[3] + y) * SIZE + m[0] + m[2] + (m[4] - 1 - x)] =
						dst[(m[1] + y) * SIZE + m[0] + x];
				}
			}
		}

		// When the whole right half of the top is opaque, the hat area carries
		// no real transparency.
		boolean emptyNow = true;
		// emptyNow stays true only when no pixel in columns 32-63 of rows 0-31 has alpha below
		// 0x80.
		for (int y = 0; y < 32 && emptyNow; y++) {
			for (int x = 32; x < SIZE; x++) {
				if ((dst[y * SIZE + x] >>> 24) < 0x80) {
					emptyNow = false;
					break;
				}
			}
		}
		if (emptyNow) {
			// Make the hat layer fully transparent.
			for (int y = 0; y < 16; y++) {
				for (int x = 32; x < SIZE; x++) {
					// Only alpha is cleared and the colour bits stay. Rows 16-31 are left as they
					// are.
					dst[y * SIZE + x] &= 0x00ffffff;
				}
			}
		}
		return dst;
	}

	/** How many of the base layer's pixels are holes, and how many there are. */
	static int[] baseSeeThrough(int[] argb) {
		// Alpha below 0x80 counts as a hole. argb must be in the 64x64 layout.
		int gone = 0;
		int total = 0;
		for (int[] face : BASE_FACES) {
			for (int y = face[1]; y < face[1] + face[3]; y++) {
				for (int x = face[0]; x < face[0] + face[2]; x++) {
					total++;
					if ((argb[y * SIZE + x] >>> 24) < 0x80) {
						gone++;
					}
				}
			}
		}
		return new int[] { gone, total };
	}

	/** Straight RGBA, one filter byte per row, every pixel kept. */
	static byte[] encode(int[] argb) {
		// 64 rows of one filter byte plus 256 colour bytes: 257 * 64 = 16448 bytes.
		byte[] raw = new byte[(SIZE * 4 + 1) * SIZE];
		int o = 0;
		for (int y = 0; y < SIZE; y++) {
			// Filter type 0, so each row is stored unchanged.
			raw[o++] = 0;
			for (int x = 0; x < SIZE; x++) {
				int p = argb[y * SIZE + x];
				raw[o++] = (byte) (p >> 16);
				raw[o++] = (byte) (p >> 8);
				raw[o++] = (byte) p;
				// PNG wants RGBA, so the ARGB alpha byte goes last.
				raw[o++] = (byte) (p >>> 24);
			}
		}

		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// deflate returns how many bytes it put into buf.
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		// Frees the deflater's native memory.
		deflater.end();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(SIGNATURE, 0, SIGNATURE.length);
		// Width and height as big-endian ints, then bit depth 8, colour type 6 (RGBA), and
		// compression, filter and interlace methods 0.
		chunk(png, "IHDR", new byte[] {
			0, 0, 0, SIZE, 0, 0, 0, SIZE, 8, 6, 0, 0, 0
		});
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	/**
	 * Length, four-byte type, data, then CRC. type must be four ASCII letters.
	 */
	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		int length = data.length;
		// write(int) keeps only the low eight bits, so these shifts give the four bytes high
		// first.
		png.write(length >>> 24);
		png.write(length >>> 16);
		png.write(length >>> 8);
		png.write(length);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		png.write(name, 0, 4);
		png.write(data, 0, data.length);

		// The CRC covers type and data but not the length.
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		long checked = crc.getValue();
		png.write((int) (checked >>> 24));
		png.write((int) (checked >>> 16));
		png.write((int) (checked >>> 8));
		png.write((int) checked);
	}

	/** Lowercase hex. */
	public static String sha256Hex(byte[] bytes) {
		try {
			// SHA-256 is required on every Java platform, so the catch is not expected to run.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
			StringBuilder out = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking keeps negative bytes to two digits, and Locale.ROOT keeps them ASCII.
				// The result is always 64 characters.
				out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private SkinPng() {
	}
}
