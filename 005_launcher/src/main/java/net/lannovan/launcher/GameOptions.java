package net.lannovan.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.telvira.pojavlaunch.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * options.txt of the game folder: default values for a new player and the server's resource packs.
 */
public final class GameOptions {

	private GameOptions() {}

	/**
	 * Data version of the first release that names folder packs "file/&lt;name&gt;" (1.13).
	 */
	private static final int FILE_PACKS_DATA_VERSION = 1519;

	/**
	 * {@code world_version} from {@code version.json} in the client jar; 0 when the jar or the value is missing.
	 */
	public static int gameDataVersion(File clientJar) {
		if (clientJar == null || !clientJar.isFile()) return 0;
		try (ZipFile zip = new ZipFile(clientJar)) {
			ZipEntry entry = zip.getEntry("version.json");
			if (entry == null) return 0;
			try (InputStream in = zip.getInputStream(entry)) {
				return Math.max(0, new JSONObject(Tools.read(in)).optInt("world_version", 0));
			}
		} catch (IOException | JSONException e) {
			return 0;
		}
	}

	/**
	 * Adds each default the file doesn't have yet; values the player already set stay. A new file also gets the data version,
	 * so the game doesn't upgrade the options as if they came from an old version.
	 */
	public static void setDefaultOptions(File gameDir, Map<String, String> defaults, int dataVersion) throws IOException {
		Map<String, String> options = read(gameDir);
		if (!options.containsKey("version") && dataVersion > 0) options.put("version", String.valueOf(dataVersion));
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			if (!options.containsKey(entry.getKey())) options.put(entry.getKey(), entry.getValue());
		}
		write(gameDir, options);
	}

	/**
	 * Turns on exactly the server's packs, on top of the game's own ones ("vanilla", and "fabric" under Fabric).
	 */
	public static void enforceResourcePacks(File gameDir, List<String> packs, String loader, File clientJar) throws IOException {
		int dataVersion = gameDataVersion(clientJar);
		// Before 1.13 a pack file is listed by its bare name.
		boolean filePrefix = dataVersion == 0 || dataVersion >= FILE_PACKS_DATA_VERSION;
		StringBuilder list = new StringBuilder("[\"vanilla\"");
		if ("fabric".equals(loader)) list.append(",\"fabric\"");
		for (String pack : packs) {
			String name = filePrefix && !pack.startsWith("file/") ? "file/" + pack : pack;
			list.append(",\"").append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		Map<String, String> options = read(gameDir);
		options.put("resourcePacks", list.append(']').toString());
		write(gameDir, options);
	}

	/** Lines "key:value" in file order; lines without a key are dropped. */
	private static Map<String, String> read(File gameDir) throws IOException {
		Map<String, String> options = new LinkedHashMap<>();
		File file = new File(gameDir, "options.txt");
		if (!file.isFile()) return options;
		for (String line : Tools.read(file).split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) options.put(line.substring(0, colon), line.substring(colon + 1));
		}
		return options;
	}

	private static void write(File gameDir, Map<String, String> options) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : options.entrySet()) {
			text.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
		}
		Tools.write(new File(gameDir, "options.txt").getAbsolutePath(), text.toString());
	}
}
