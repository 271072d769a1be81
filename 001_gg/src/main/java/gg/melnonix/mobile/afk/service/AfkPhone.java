package gg.melnonix.mobile.afk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import gg.melnonix.mobile.afk.api.AfkLimits;
import gg.melnonix.mobile.afk.core.AfkEngine;

/**
 * Watches the phone's network, battery and heat, and reports them to a listener.
 *
 * <p>This only reports; whether to reconnect or stop is up to the listener. It also
 * holds a partial wakelock on request.
 */
final class AfkPhone {
	interface Listener {
		void network(AfkEngine.Net net);
		void batteryLow();
		void tooHot();
	}

	/** The wakelock times out on its own after this long unless acquired again. */
	private static final long WAKE_TIMEOUT_MS = 15 * 60 * 1000;

	private final Context app;
	private final Listener listener;

	private ConnectivityManager.NetworkCallback networkCallback;
	private BroadcastReceiver batteryReceiver;
	/**
	 * Typed Object and cast back only in unwatchHeat, which runs only on API 29 and up.
	 */
	private Object thermalListener;
	private PowerManager.WakeLock wakeLock;

	AfkPhone(Context context, Listener listener) {
		// The application context, so callbacks and receivers do not hold on to a shorter-lived
		// context.
		this.app = context.getApplicationContext();
		this.listener = listener;
	}

	void start() {
		watchNetwork();
		watchBattery();
		if (Build.VERSION.SDK_INT >= 29) watchHeat();
	}

	void stop() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && networkCallback != null) {
			// Unregistering something already unregistered throws. That is ignored here and below.
			try { cm.unregisterNetworkCallback(networkCallback); }
			catch (RuntimeException ignored) { /* already gone */ }
		}
		networkCallback = null;

		if (batteryReceiver != null) {
			try { app.unregisterReceiver(batteryReceiver); }
			catch (RuntimeException ignored) { /* already gone */ }
		}
		batteryReceiver = null;

		if (Build.VERSION.SDK_INT >= 29) unwatchHeat();
		holdAwake(false);
	}

	/** Keep the CPU running with the screen off, or let it go. */
	void holdAwake(boolean awake) {
		PowerManager.WakeLock wl = wakeLock;
		if (awake) {
			if (wl == null) {
				PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
				if (pm == null) return;
				wakeLock = wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"ProjectsLauncher:afk");
				// Not reference counted: each acquire renews the timeout, and one release frees
				// the lock however often it was acquired.
				wl.setReferenceCounted(false);
			}
			// Acquiring again restarts the 15-minute timeout. A caller must keep calling to stay
			// awake beyond it.
			wl.acquire(WAKE_TIMEOUT_MS);
		} else if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}

	/* ---- network ----------------------------------------------------------- */

	private void watchNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return;

		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
				listener.network(netOf(caps));
			}

			@Override
			public void onLost(Network network) {
				listener.network(AfkEngine.Net.NONE);
			}
		};
		try {
			// Callbacks are delivered on the main thread.
			cm.registerDefaultNetworkCallback(networkCallback, new Handler(Looper.getMainLooper()));
		} catch (RuntimeException e) {
			// Carry on without network updates.
			networkCallback = null;
			return;
		}

		// Report the current state right away.
		Network active = cm.getActiveNetwork();
		NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
		listener.network(caps == null ? AfkEngine.Net.NONE : netOf(caps));
	}

	static AfkEngine.Net netOf(NetworkCapabilities caps) {
		if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
			return AfkEngine.Net.NONE;
		}
		boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
			|| caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
		boolean cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
		// Wi-Fi or ethernet wins; otherwise an unmetered non-cellular network counts as Wi-Fi.
		if (wifi) return AfkEngine.Net.WIFI;
		// Example: an unmetered network without the cellular transport reports WIFI. A metered
		// one, or any cellular one, reports MOBILE.
		if (cellular || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
			return AfkEngine.Net.MOBILE;
		}
		return AfkEngine.Net.WIFI;
	}

	/* ---- battery ----------------------------------------------------------- */

	private void watchBattery() {
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				check(intent);
			}
		};
		// Registering returns the sticky last battery broadcast, so the current level is checked
		// at once.
		Intent sticky = app.registerReceiver(batteryReceiver,
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (sticky != null) check(sticky);
	}

	/** Reports a low battery: 15% or less and not charging. */
	private void check(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// Missing extras mean no report rather than a guess.
		if (level < 0 || scale <= 0) return;
		// Any plugged source (AC, USB, wireless) counts as charging.
		if (plugged != 0) return; // charging
		// Integer division rounds down. Level 31 of 200 is 15.5%, which becomes 15 and counts as
		// low.
		if (level * 100 / scale <= AfkLimits.BATTERY_STOP_PERCENT) listener.batteryLow();
	}

	/** Whether the battery is low right now: 15% or less and not charging. */
	boolean batteryLowNow() {
		// A null receiver only reads the sticky broadcast and registers nothing.
		Intent sticky = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (sticky == null) return false;
		int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return level >= 0 && scale > 0 && plugged == 0
			&& level * 100 / scale <= AfkLimits.BATTERY_STOP_PERCENT;
	}

	/* ---- heat -------------------------------------------------------------- */

	/** Thermal callbacks exist only from API 29; severe or worse counts as too hot. */
	private void watchHeat() {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		if (pm == null) return;
		PowerManager.OnThermalStatusChangedListener tl = status -> {
			// Fires on every change at or above SEVERE, so moving from SEVERE to CRITICAL reports
			// twice.
			if (status >= PowerManager.THERMAL_STATUS_SEVERE) listener.tooHot();
		};
		pm.addThermalStatusListener(tl);
		thermalListener = tl;
	}

	private void unwatchHeat() {
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		if (pm != null && thermalListener != null) {
			pm.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
		}
		thermalListener = null;
	}

	/** Whether the phone already says it is too hot. */
	boolean tooHotNow() {
		if (Build.VERSION.SDK_INT < 29) return false;
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
	}
}
