/*
 * Starts a mobile build of the Minecraft client from a single root-directory argument. launch
 * checks the runtime and assets and seeds missing metadata files from bundled resources. It then
 * works out the window size and GUI scale, adjusts the options and overlay files, points a static
 * Minecraft field at the metadata directory and runs the game. The static root set by launch is
 * also used by the account helpers, which keep a name and password in a properties file. keyboard
 * forwards touch and button state through a reflected method only when a system property enables
 * it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.Minecraft;

import veil.security.VeilRuntimeGuard;

public final class VeilMobileGame extends Minecraft {

	/**
	 * Declared but never read by the code shown.
	 */
	private static int MIN_ANDROID_VERSION_CODE;
	/**
	 * Canonical form of launch's argument; stays null until launch runs. A null parent File makes
	 * the account file resolve against the working directory.
	 */
	public static File root;
	/**
	 * Cached reflective lookup, filled on the first enabled keyboard call and reused afterwards.
	 */
	private static Method keyboardNotifier;

	/**
	 * Private, so instances are only created in launch, after the reflected static field has been
	 * set.
	 */
	private VeilMobileGame(int width, int height) {
		super(null, null, null, width, height, false);
	}

	/**
	 * Throws an IllegalStateException built from crash.a and crash.b rather than returning
	 * normally.
	 */
	@Override
	public void a(mh crash) {
		switch (149102643 + 1109064111 ^ 0xdfa50d3e) {

			case -1789192996:
				throw new IllegalStateException(crash.a, crash.b);
		}
		throw null;
	}

	public static void launch(String[] args) throws Exception {
		switch (602302060 + 993508525 ^ 0xc868ed68) {

			case -1753821583:
				// Exactly one argument, the root directory, is accepted.
				if (args.length != 1) {
					throw new IllegalArgumentException(decodeString(
						"",
						0xf67a76ab ^ 0x1b83ec83,
						0x7399f8f9 ^ 0x7399f83e
					));
				}
				root = new File(args[0]).getCanonicalFile();
				System.setProperty(
					decodeString("", -154417670 - 1257889607, 1037537520 - 1037537289),
					decodeString("", 0x3567eb49 ^ 0xe62d9e8c, 0xad34f555 ^ 0xad34f52e)
				);
				// If the property is absent, getInteger returns the default 0, which is below
				// 7300, so startup fails with an IOException.
				if (Integer.getInteger(decodeString(
					"",
					0xbb5e0c6f ^ 0x414955fb,
					-326953177 + 326953320
				), 0) < 7300) {
					throw new IOException(decodeString(
						"",
						9375719 + 490706375,
						0xa388d53e ^ 0xa388d5ef
					));
				}
				// The asset and runtime checks and the watchdog all run before any file under root
				// is written.
				VeilAssets.verify(root);
				VeilRuntimeGuard.verifyMobileRuntime(root);
				VeilRuntimeGuard.startWatchdog(root, true);
				File metadata = new File(root, decodeString(
					"",
					-682575446 - 2112728118,
					0x388cc493 ^ 0x388cc4ac
				));
				// The bundled list holds one relative path per line. seed copies each path into
				// the metadata directory.
				try (BufferedReader metadataReader = new BufferedReader(new InputStreamReader(
					VeilMobileGame.class.getResourceAsStream(decodeString(
					"",
					-222648926 + 193559411,
					0x92c65fc8 ^ 0x92c65f65
				)),
					decodeString("", 0x84c78545 ^ 0x68931f8f, 0xb643952c ^ 0xb64395ab)
				))) {
					String path;
					while ((path = metadataReader.readLine()) != null) {
						seed(metadata, path);
					}
				}

				// Each dimension takes an outer property, falls back to an inner property, and
				// falls back to a constant. For example, with neither property set the width is
				// 854 and the height is 480.
				int width = dimension(decodeString(
					"",
					1971861850 - 518449854,
					0xb82069fc ^ 0xb82069c7
				), dimension(decodeString(
					"",
					0xaba5df8c ^ 0x958e8084,
					0xfb8a5802 ^ 0xfb8a58ad
				), 854));
				int height = dimension(decodeString(
					"",
					1862604117 + 1520901388,
					0x146c69f9 ^ 0x146c69c0
				), dimension(decodeString("", -317014763 - 1169099901, 0x8240f287 ^ 0x8240f224), 480));
				// With the default height of 480, desiredScale returns 2.
				int guiScale = desiredScale(width, height);
				Path optionsPath = new File(metadata, decodeString(
					"",
					0xc5ebce37 ^ 0xda0c970a,
					1238704132 - 1238704085
				)).toPath();
				// A fresh options file is only created when none exists. forceGuiScale then
				// adjusts it in every case.
				if (!Files.exists(optionsPath)) {
					Files.write(optionsPath, (decodeString(
						"",
						0xa38adce7 ^ 0x59dd5002,
						735824014 - 735823849
					) + guiScale + decodeString("", -1623487480 - 1314760835, 0x24058127 ^ 0x24058186)).getBytes(decodeString(
						"",
						0x35376615 ^ 0xa6968300,
						0x1d665fd4 ^ 0x1d665fff
					)));
				}
				forceGuiScale(optionsPath, guiScale);
				fixHmiOverlay(metadata);
				// set(null, ...) targets a static field. It has to point at the metadata directory
				// before the game is constructed.
				Field rootField = Minecraft.class.getDeclaredField(decodeString(
					"",
					-1160166023 + 1790413484,
					886000276 - 886000037
				));
				rootField.setAccessible(true);
				rootField.set(null, metadata);

				VeilMobileGame game = new VeilMobileGame(width, height);
				game.k = new gr(decodeString(
					"",
					-969599208 - 1378649304,
					-1073097058 + 1073097109
				), decodeString("", 0xa6477b9 ^ 0x5846e38c, 0xaf34cf ^ 0xaf34a6));
				game.l = decodeString("", 186768640 - 237427174, 227117473 - 227117454);
				// The finally block clears transport credentials whether run returns or throws.
				try {
					game.run();
				} finally {
					VeilTransport.clearCredentials();
				}
				return;
		}
		throw null;
	}

	private static int desiredScale(int width, int height) {
		switch (181868283 + 1999671499 ^ 0x16f7a5d3) {

			case -1796210155:
				// Only the height is compared. For example, 720 or more gives 3, 480 to 719 gives
				// 2, and anything lower gives 1.
				if (height >= 720) {
					return 3;
				}
				if (height >= 480) {
					return 2;
				}
				return 1;
		}
		throw null;
	}

	private static void forceGuiScale(Path optionsPath, int guiScale) throws IOException {
		switch (1993662079 + 923645129 ^ 0x35af022c) {

			case -1739746972:
				List<String> lines = new ArrayList<String>();
				if (Files.exists(optionsPath)) {
					// A missing file starts as an empty list, so the prefixed line gets appended
					// below.
					lines.addAll(Files.readAllLines(optionsPath, StandardCharsets.UTF_8));
				}
				boolean found = false;
				for (int i = 0; i < lines.size(); i++) {
					String trimmed = lines.get(i).trim();
					if (!trimmed.startsWith(decodeString(
						"",
						1753146990 - 1054589945,
						0x23be6874 ^ 0x23be68d7
					))) {
						continue;
					}
					found = true;
					int current = 0;
					try {
						// Parses the text after the prefix. If parsing fails, current stays 0,
						// which forces a rewrite.
						current = Integer.parseInt(trimmed.substring(decodeString(
							"",
							0x24535b88 ^ 0x7025a7f9,
							1020038905 - 1020038668
						).length()).trim());
					} catch (NumberFormatException ignored) {
						// Replace a malformed saved value instead of failing game startup.
					}
					// The scale is only raised, never lowered. For example, a saved 1 with
					// guiScale 2 is rewritten, while a saved 3 is kept.
					if (current == 0 || current < guiScale) {
						lines.set(
							i,
							decodeString("", -1556515784 + 979475839, -292827823 + 292827906) + guiScale
						);
					}
				}
				// Every matching line is checked. The line is appended only when no line had the
				// prefix.
				if (!found) {
					lines.add(decodeString("", 0x5d193220 ^ 0x67984638, 0x105c228f ^ 0x105c2272) + guiScale);
				}
				Files.write(optionsPath, lines, StandardCharsets.UTF_8);
				return;
		}
		throw null;
	}

	private static void fixHmiOverlay(File metadata) throws IOException {
		switch (720829424 - 2076343779 ^ 0x3946b82e) {

			case -1770863069:
				Path overlay = new File(metadata, decodeString(
					"",
					168399599 - 392029410,
					-1087919825 + 1087919872
				)).toPath();
				Path overlayVersion = new File(metadata, decodeString(
					"",
					759437359 + 1913340072,
					0x6f4d2a32 ^ 0x6f4d2a5b
				)).toPath();
				// Creates the parent directories so the later writes cannot fail on a missing
				// folder.
				Files.createDirectories(overlay.getParent());

				List<String> lines = new ArrayList<String>();
				if (Files.exists(overlay)) {
					lines.addAll(Files.readAllLines(overlay, StandardCharsets.UTF_8));
				}

				// A missing version marker forces a repair even if every line already matches.
				boolean repair = !Files.exists(overlayVersion);
				// Any line that starts with one of the three prefixes but differs from its
				// expected full value triggers a repair.
				for (String line : lines) {
					if (
						line.startsWith(decodeString(
							"",
							0xe7651b33 ^ 0x19845197,
							0xe6851742 ^ 0xe6851735
						))
						&& !line.equals(decodeString(
							"",
							0x2b190b39 ^ 0x95e5bb6c,
							-1546111401 + 1546111420
						))
					) {
						repair = true;
					}
					if (
						line.startsWith(decodeString(
							"",
							0x8e851688 ^ 0x32d4bd52,
							0x6315ae80 ^ 0x6315ae55
						))
						&& !line.equals(decodeString(
							"",
							-582595923 + 219701399,
							-345155394 + 345155583
						))
					) {
						repair = true;
					}
					if (
						line.startsWith(decodeString(
							"",
							1779953150 + 2090867829,
							0x743dbd14 ^ 0x743dbd07
						))
						&& !line.equals(decodeString(
							"",
							0x9f9d6fec ^ 0x4a06fdc1,
							851362320 - 851362167
						))
					) {
						repair = true;
					}
				}
				// If no repair is needed, the file and the marker are left untouched.
				if (!repair) {
					return;
				}

				// Drops every line with any of the three prefixes and then appends three fixed
				// lines. Other lines keep their order.
				lines.removeIf(
					line -> line.startsWith(decodeString(
						"",
						0x14857d67 ^ 0x2b98382c,
						0x1a71a621 ^ 0x1a71a6e6
					))
					|| line.startsWith(decodeString(
						"",
						0x8932b446 ^ 0xa5dd4b08,
						2038048080 - 2038047863
					))
					|| line.startsWith(decodeString(
						"",
						0x34c81cbb ^ 0xc21f4fa9,
						0x2746a305 ^ 0x2746a3d6
					))
				);
				lines.add(decodeString("", 1618485714 - 1645645891, 0xc7f6a32e ^ 0xc7f6a3b5));
				lines.add(decodeString("", 1537743934 + 1558317767, 0x92a0deea ^ 0x92a0de01));
				lines.add(decodeString("", -1248897808 - 1517940886, 0xc3e20768 ^ 0xc3e20729));

				// The overlay is written before the marker, so a failed overlay write leaves no
				// marker and the next start repairs again.
				Files.write(overlay, lines, StandardCharsets.UTF_8);
				Files.write(
					overlayVersion,
					decodeString("", 0xb9f287fb ^ 0x19ecda81, 297191653 - 297191472).getBytes(StandardCharsets.UTF_8)
				);
				return;
		}
		throw null;
	}

	private static int dimension(String property, int fallback) {
		switch (-1395456664 + 1251369342 ^ 0x6e58221a) {

			case -1724824324:
				try {
					// A missing property makes getProperty return the default string. Non-numeric
					// text falls into the catch block and returns the fallback.
					int value = Integer.parseInt(System.getProperty(
						property,
						decodeString("", -909591833, 87)
					));
					// Values from 240 to 8192 inclusive are kept. For example, 300 is used, while
					// 100 or 9000 returns the fallback.
					return value >= 240 && value <= 8192 ? value : fallback;
				} catch (NumberFormatException ignored) {
					return fallback;
				}
		}
		throw null;
	}

	static void keyboard(
		boolean volumeDown,
		boolean scrollUp,
		boolean scrollDown,
		int primaryPointer,
		int primaryX,
		int primaryY,
		int secondaryPointer,
		int secondaryX,
		int secondaryY
	) {
		switch (-1766495929 - 2020871171 ^ 0x88f6160d) {

			case -1766372535:
				// The method does nothing unless the boolean system property is set to true.
				if (!Boolean.getBoolean(decodeString(
					"",
					0x81dd4c ^ 0x5c0787ad,
					-589639720 + 589639827
				))) {
					return;
				}
				try {
					// The lookup happens only once, on the first enabled call. After a failed
					// lookup the field stays null, so the next call tries again.
					if (keyboardNotifier == null) {
						keyboardNotifier = Class.forName(decodeString(
							"",
							0xe3b0378e ^ 0xd98f50ca,
							-1325086007 + 1325086074
						)).getMethod(
							decodeString("", 0x9d59c213 ^ 0xfbb4342a, -420015470 + 420015685),
							int.class,
							int[].class
						);
					}
					// Invokes a static method with a fixed int and nine ints. The three booleans
					// become 1 or 0 and sit ahead of the two pointer id/x/y triples.
					keyboardNotifier.invoke(null, 1447381324, new int[] {
						volumeDown ? 1 : 0,
						scrollUp ? 1 : 0,
						scrollDown ? 1 : 0,
						primaryPointer,
						primaryX,
						primaryY,
						secondaryPointer,
						secondaryX,
						secondaryY
					});
				} catch (ReflectiveOperationException | LinkageError ignored) {
					// The notifier is optional; lookup or invocation failures are ignored.
				}
				return;
		}
		throw null;
	}

	private static void seed(File metadata, String path) throws IOException {
		switch (374056350 + 627787520 ^ 0xad807062) {

			case -1774805764:
				// The target sits under the metadata directory, built from a fixed prefix plus the
				// listed path.
				Path file = new File(metadata, decodeString("", 1348570782 + 1761411828, -1365464068 + 1365464289) + path).toPath();
				// An existing file is never overwritten, so user changes survive later launches.
				if (Files.exists(file)) {
					return;
				}
				try (InputStream input = VeilMobileGame.class.getResourceAsStream(decodeString(
					"",
					-124866626 - 2068137227,
					2138073085 - 2138072918
				) + path)) {
					// A resource that isn't bundled is skipped without error.
					if (input != null) {
						Files.createDirectories(file.getParent());
						Files.copy(input, file);
					}
				}
				return;
		}
		throw null;
	}

	private static Properties savedAccount() {
		switch (1675394069 - 39156264 ^ 0xf75da3a3) {

			case -1764056498:
				Properties account = new Properties();
				// The account file lives directly under root, not under the metadata directory.
				try (InputStream input = new FileInputStream(new File(root, decodeString(
					"",
					-954498786 - 1515968498,
					1344401661 - 1344401556
				)))) {
					// If loading fails partway, the entries read so far are still returned.
					account.load(input);
				} catch (IOException ignored) {
					// A missing or unreadable account file yields empty properties.
				}
				return account;
		}
		throw null;
	}

	public static String savedName() {
		switch (1502952558 + 1418933740 ^ 0x3b1c797c) {

			case -1791751386:
				// Reads the account file again on every call, so values saved by saveAccount show
				// up immediately.
				return savedAccount().getProperty(
					decodeString("", 0x51bf8b51 ^ 0xdf68a61e, 0x72edcc6b ^ 0x72edcc38),
					decodeString("", -1159336106, 105)
				);
		}
		throw null;
	}

	public static String savedPassword() {
		switch (-1960087272 - 175802049 ^ 0x161c23aa) {

			case -1767060995:
				return savedAccount().getProperty(
					decodeString("", 0x73d3df97 ^ 0x76738ae6, -756464486 + 756464525),
					decodeString("", -326064537, 67)
				);
		}
		throw null;
	}

	public static void saveAccount(String name, char[] password) throws IOException {
		switch (-1768635285 - 309480250 ^ 0x1cbde128) {

			case -1734371303:
				// Starts from the current file contents, so keys other than the two set here are
				// kept.
				Properties account = savedAccount();
				account.setProperty(
					decodeString("", 0xd7f17047 ^ 0xb4c6c7ff, 0x83e9a6a6 ^ 0x83e9a62f),
					name
				);
				account.setProperty(
					decodeString("", 0x24057dbe ^ 0xdd53b562, 0x1ad33485 ^ 0x1ad33458),
					new String(password)
				);
				try (OutputStream output = new FileOutputStream(new File(root, decodeString(
					"",
					1645963691 - 1918924962,
					-594516172 + 594516327
				)))) {
					// store rewrites the whole file with the merged properties.
					account.store(output, decodeString(
						"",
						0x41e7b883 ^ 0x73427cae,
						-1760419983 + 1760420014
					));
				}
				return;
		}
		throw null;
	}

	private static String decodeString(String encoded, int salt, int rollingKey) {
		char[] characters = encoded.toCharArray();
		// Every character is XORed with (decoded ^ mask) | 1, so the low bit always flips and the
		// output has the same length as the input.
		for (int index = 0; index < characters.length; index++) {
			// The shift cycles through 0, 4, 8 and 12 bits as the index runs 0, 1, 2, 3 and then
			// repeats. The result is then cut to 12 bits.
			int decoded = salt >>> (index & 3) * 4;
			decoded &= 0xfff;
			// Mixes the salt with index * rollingKey + 90 and keeps 14 bits, so the mask changes
			// with each position.
			int mask = (salt ^ index * rollingKey + 90);
			mask &= 0x3fff;
			characters[index] ^= decoded ^ mask | 1;
		}
		return new String(characters);
	}
}
