package net.lannovan.launcher;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's server API: every call goes to {@code LauncherConfig.apiBase + <name>} over {@link Net}'s prefer-IPv4 client
 * and returns the server's JSON reply. A refusal ({@code ok=false} with {@code code}/{@code message}) is returned, not thrown;
 * a reply that is not JSON throws.
 */
public final class Api {

	private Api() {}

	/** Public server info: server, minecraft, links, news, slides, patch, register, launcher, anticheat, ban. */
	public static JSONObject info(Context context) throws IOException {
		return get(context, "info");
	}

	/** Change counters {@code ban} and {@code content}. */
	public static JSONObject live(Context context) throws IOException {
		return get(context, "live");
	}

	/** Ban and maintenance state of a player (token, or the name when there is no token yet). */
	public static JSONObject status(Context context, String token, String username) throws IOException {
		return post(context, "status", body("token", token, "username", username));
	}

	public static JSONObject register(Context context, String username, String password, String email) throws IOException {
		return post(context, "register", body("username", username, "password", password, "email", email));
	}

	/** Returns {@code username} and {@code token} on success. */
	public static JSONObject login(Context context, String username, String password) throws IOException {
		return post(context, "login", body("username", username, "password", password));
	}

	/** Exchanges the login token for a game session: {@code token} and {@code ticket}. */
	public static JSONObject session(Context context, String token) throws IOException {
		return post(context, "session", body("token", token));
	}

	/** Keeps the game session alive; the reply may carry a rotated {@code token}. */
	public static JSONObject keepalive(Context context, String token, String ticket) throws IOException {
		return post(context, "keepalive", body("token", token, "ticket", ticket));
	}

	public static JSONObject endSession(Context context, String token, String ticket) throws IOException {
		return post(context, "end", body("token", token, "ticket", ticket));
	}

	private static String base(Context context) throws IOException {
		LauncherConfig config = LauncherConfig.get(context);
		if (!config.apiConfigured()) throw new IOException("ยังไม่ได้ตั้งค่าเซิร์ฟเวอร์ API");
		return config.apiBase;
	}

	private static JSONObject get(Context context, String name) throws IOException {
		return parse("200", Net.getString(base(context) + name, true));
	}

	private static JSONObject post(Context context, String name, JSONObject body) throws IOException {
		String[] reply = Net.postJsonIpv4(base(context) + name, body.toString());
		return parse(reply[0], reply[1]);
	}

	private static JSONObject parse(String code, String text) throws IOException {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IOException("เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง (HTTP " + code + ")", e);
		}
	}

	private static JSONObject body(String... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
		} catch (JSONException ignored) {
		}
		return json;
	}
}
