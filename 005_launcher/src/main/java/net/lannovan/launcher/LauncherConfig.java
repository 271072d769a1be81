package net.lannovan.launcher;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import net.telvira.pojavlaunch.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher settings — read from {@code assets/lannovan/launcher.config.json}: endpoint for the API, the launcher's name and game folder,
 * fallback values and default Android options.
 */
public final class LauncherConfig {
	public final String apiBase;
	public final String launcherName;
	public final String gameDirName;
	public final String controlsFile;
	/**
	 * The {@code fallback} object of the config, or an empty object if it is missing.
	 */
	public final JSONObject fallback;
	/**
	 * The {@code androidDefaultOptions} object of the config, or an empty object if it is missing.
	 */
	public final JSONObject androidDefaultOptions;

	private static LauncherConfig sInstance;

	private LauncherConfig(JSONObject json) {
		String base = json.optString("apiBase", "");
		if (!base.isEmpty() && !base.endsWith("/")) base = base + "/";
		apiBase = base;
		launcherName = json.optString("launcherName", "Launcher");
		gameDirName = json.optString("gameDirName", "game");
		fallback = json.optJSONObject("fallback") != null ? json.optJSONObject("fallback") : new JSONObject();
		androidDefaultOptions = json.optJSONObject("androidDefaultOptions") != null ? json.optJSONObject("androidDefaultOptions") : new JSONObject();
		JSONObject controls = json.optJSONObject("controls");
		// Empty when either the controls object or its file key is missing.
		controlsFile = controls != null ? controls.optString("file", "") : "";
	}

	/**
	 * Cached only after a successful parse; a failure throws IllegalStateException and the next
	 * call reads the asset again.
	 */
	public static synchronized LauncherConfig get(Context context) {
		if (sInstance != null) return sInstance;
		try (InputStream in = context.getAssets().open("lannovan/launcher.config.json")) {
			sInstance = new LauncherConfig(new JSONObject(Tools.read(in)));
			return sInstance;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("assets/lannovan/launcher.config.json is missing or broken", e);
		}
	}

	public boolean apiConfigured() {
		// False for an empty base or any base containing "example.com".
		return !apiBase.isEmpty() && !apiBase.contains("example.com");
	}

	/**
	 * User-Agent for HTTP requests and the game environment.
	 */
	public String userAgent() {
		// Example: launcherName "Launcher" with NAME "1.0.1" gives "Launcher-Android/1.0.1".
		return launcherName + "-Android/" + LauncherVersion.NAME;
	}
}
