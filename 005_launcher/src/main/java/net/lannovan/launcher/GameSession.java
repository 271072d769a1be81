package net.lannovan.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.system.Os;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.Tools;

import org.json.JSONObject;

/**
 * Holds the current session's login token and ticket, keeps the session alive on the server, and passes extra JVM and game
 * arguments for multiplayer auto-join.
 * <p>
 * • {@code lannovan.*} extras are passed on through {@code Tools.LANNOVAN_EXTRA_GAME_ARGS} / {@code Tools.LANNOVAN_EXTRA_JVM_ARGS}
 * • {@code PCL_TICKET} / {@code PCL_LAUNCHER} are set with {@code setenv} • Tokens never reach the log
 */
public final class GameSession {

	public static final String EXTRA_TOKEN = "lannovan.token";
	public static final String EXTRA_TICKET = "lannovan.ticket";
	public static final String EXTRA_SERVER = "lannovan.server";
	public static final String EXTRA_PLAYER = "lannovan.player";
	public static final String EXTRA_CLOSED_MESSAGE = "lannovan.closed";

	private static final String TAG = "PocketGameSession";
	private static final long KEEPALIVE_MS = 120_000;

	/**
	 * Both start as empty strings, never null, so isEmpty() checks are valid before beforeLaunch
	 * runs. They are volatile because the keepalive, end-session and shutdown-hook threads read
	 * them.
	 */
	private static volatile String sToken = "";
	private static volatile String sTicket = "";
	private static volatile boolean sEnded;
	/**
	 * Null until beforeLaunch runs; endBlocking skips the server call while it is null.
	 */
	private static Context sAppContext;

	private GameSession() {}

	/**
	 * Run this before the game starts: reads credentials/server from the intent, sets up the extra JVM and game arguments and
	 * removes the ticket from the intent.
	 */
	public static void beforeLaunch(Activity activity) {
		sAppContext = activity.getApplicationContext();
		Intent intent = activity.getIntent();
		sToken = nonNull(intent.getStringExtra(EXTRA_TOKEN));
		sTicket = nonNull(intent.getStringExtra(EXTRA_TICKET));
		String server = nonNull(intent.getStringExtra(EXTRA_SERVER));

		// Remove the ticket from the intent; it is passed on through an environment variable below
		intent.removeExtra(EXTRA_TICKET);

		LauncherConfig config = LauncherConfig.get(activity);
		Net.setUserAgent(config.userAgent());

		try {
			// The third argument overwrites any existing value. A failure is only logged, and the
			// launch continues without these variables.
			Os.setenv("PCL_TICKET", sTicket, true);
			Os.setenv("PCL_LAUNCHER", config.userAgent(), true);
		} catch (Exception e) {
			Log.e(TAG, "setenv failed", e);
		}

		// Auto-join server: pass the arguments --quickPlayMultiplayer <ip>.
		List<String> game = new ArrayList<>();
		if (!server.isEmpty()) {
			game.add("--quickPlayMultiplayer");
			game.add(server);
		}
		Tools.LANNOVAN_EXTRA_GAME_ARGS = game;

		// Block attaching and dynamically loading agents into the game JVM
		List<String> jvm = new ArrayList<>();
		jvm.add("-XX:+DisableAttachMechanism");
		jvm.add("-XX:-EnableDynamicAgentLoading");
		Tools.LANNOVAN_EXTRA_JVM_ARGS = jvm;

		// With no token there is no keepalive and no shutdown hook, so the server session is never
		// kept alive or ended from here.
		if (!sToken.isEmpty()) {
			Thread keepalive = new Thread(GameSession::keepaliveLoop, "lannovan-keepalive");
			keepalive.setDaemon(true);
			keepalive.start();
			// The hook and closeGame share endBlocking; its sEnded guard means only the first
			// caller reaches the server.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> endBlocking(3000)));
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static void keepaliveLoop() {
		// The loop sleeps before each call, so the first keepalive goes out 120 s after launch.
		// sEnded is checked again after the sleep because the session may have ended during it.
		while (!sEnded) {
			try {
				Thread.sleep(KEEPALIVE_MS);
			} catch (InterruptedException e) {
				return;
			}
			if (sEnded) return;
			try {
				JSONObject res = Api.keepalive(sAppContext, sToken, sTicket);
				if (res.optBoolean("ok", false)) {
					String newToken = res.optString("token", "");
					// The server may rotate the token; a reply without one keeps the current
					// token.
					if (!newToken.isEmpty()) sToken = newToken;
					continue;
				}
				// Only these three codes close the game. Any other failed reply waits for the next
				// round.
				switch (res.optString("code", "")) {
					case "BANNED" -> closeGame("บัญชีนี้ถูกระงับ");
					case "INVALID_TICKET" -> closeGame("ปิดเกมแล้ว เพราะไอดีนี้หรือเครื่องนี้เปิดเกมอีกเกมพร้อมกัน (เล่นได้ทีละ 1 เกม)");
					case "MAINTENANCE" -> closeGame(res.optString("message", "เซิร์ฟเวอร์ปิดปรับปรุง"));
					default -> { /* other codes don't close the game */ }
				}
			} catch (Exception e) {
				// เน็ตตัดชั่วคราว: ไม่เตะคนเล่น แค่เช็กใหม่รอบหน้า
				Log.w(TAG, "keepalive failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Close the game immediately with the given reason: end the session, return to the launcher screen, and kill this process.
	 */
	private static void closeGame(String reason) {
		Log.i(TAG, "closing the game: " + reason);
		// The session ends before killProcess, which stops every thread. The wait is capped at 3
		// s.
		endBlocking(3000);
		try {
			Intent intent = new Intent(sAppContext, PocketLauncherActivity.class);
			intent.putExtra(EXTRA_CLOSED_MESSAGE, reason);
			// NEW_TASK is required when starting an activity from an application context.
			// CLEAR_TASK drops the task the game was running in.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			sAppContext.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "launcher screen not started", e);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Release the session: call end-session and wait for it at most {@code timeoutMs} milliseconds.
	 */
	public static void endBlocking(long timeoutMs) {
		if (sEnded) return;
		// This is set before the early return, so the keepalive loop stops even when there is
		// nothing to send.
		sEnded = true;
		// The worker sends the values current at this moment, even if a later keepalive rotates
		// sToken.
		String token = sToken;
		String ticket = sTicket;
		if (token.isEmpty() || ticket.isEmpty() || sAppContext == null) return;
		Thread t = new Thread(() -> {
			try {
				Api.endSession(sAppContext, token, ticket);
			} catch (Exception e) {
				Log.w(TAG, "end session failed: " + e.getMessage());
			}
		}, "lannovan-end-session");
		t.start();
		try {
			// After the timeout, this returns while the request may still be running; an interrupt
			// is ignored.
			t.join(timeoutMs);
		} catch (InterruptedException ignored) {}
	}
}
