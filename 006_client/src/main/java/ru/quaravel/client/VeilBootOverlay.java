/*
 * Shows a full-screen boot progress overlay over an Activity's content view and removes it once
 * the game is ready. attach starts a numbered session and builds the views on the main thread, but
 * keeps them hidden until a delayed show runnable fires. onProgress, onInputSignal and
 * onFirstFrame may run on any thread: they update the volatile snapshot and post their view work
 * to the main-thread handler. Each posted runnable captures the session id and returns if the
 * session has changed or the overlay was dismissed, so posts left over from an earlier attach do
 * nothing. dismissOnUi and clearViewsAndCallbacksOnUi cancel pending runnables, detach the views
 * and drop the weak references.
 */
package ru.quaravel.client;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Full-screen "Пелена" boot/update overlay built from native views.
 *
 * <p>Threading model: {@link #onProgress(int[])} and the other signal hooks may be called from
 * any thread; they update {@code volatile} snapshot fields and then post the view work to
 * {@link #UI}. Every view mutation and callback edit runs on {@link #UI}.
 */
public final class VeilBootOverlay {
	// Action code of a boot progress frame; anything else is ignored.
	public static final int ACTION_BOOT_PROGRESS = 9;

	// Stage codes carried in a progress frame.
	public static final int STAGE_CHECKING_UPDATES = 1;
	public static final int STAGE_VERIFYING_FILES = 2;
	public static final int STAGE_DOWNLOADING = 3;
	public static final int STAGE_INSTALLING = 4;
	public static final int STAGE_VERIFYING_ASSETS = 5;
	/**
	 * This is the highest code: validProgress only accepts stages from 1 to 6, and onProgress arms
	 * the fallback dismiss once this stage is reached.
	 */
	public static final int STAGE_LAUNCHING = 6;

	// Hold back the UI so an instant local launch doesn't flash it.
	static final long SHOW_DELAY_MS = 2000L;
	// Before the launching stage, a first frame only dismisses the overlay after this grace period.
	static final long UNSTAGE_FRAME_GRACE_MS = 3000L;
	// Once launching, the overlay is dismissed after this timeout even if no first frame arrives.
	static final long FALLBACK_DISMISS_SURFACEVIEW_MS = 2_500L;
	/**
	 * onProgress picks between the two timeouts: the SurfaceView one when
	 * LauncherPreferences.PREF_USE_ALTERNATE_SURFACE is true, and this one otherwise.
	 */
	static final long FALLBACK_DISMISS_TEXTUREVIEW_MS = 12_000L;

	/**
	 * Runs all view work and all timed show and dismiss runnables on the main looper.
	 */
	private static final Handler UI = new Handler(Looper.getMainLooper());

	/**
	 * The static fields hold only weak references, so they do not keep a finished Activity or its
	 * views alive; every reader must handle get() returning null.
	 */
	private static WeakReference<Activity> activityRef = new WeakReference<>(null);
	private static WeakReference<ViewGroup> overlayRef = new WeakReference<>(null);
	private static WeakReference<TextView> statusRef = new WeakReference<>(null);
	private static WeakReference<ProgressBar> progressRef = new WeakReference<>(null);
	/**
	 * Both runnables are kept so clearViewsAndCallbacksOnUi can remove them from the handler; they
	 * are read and written only inside main-thread code.
	 */
	private static Runnable pendingShow;
	private static Runnable pendingFallbackDismiss;
	/**
	 * Each attach increments this id; posted runnables compare their captured copy against it to
	 * detect that a newer session took over.
	 */
	private static volatile long activeSessionId;
	/**
	 * The uptime at attach, which onFirstFrame measures its grace period from.
	 */
	private static volatile long attachUptimeMs;

	// Lifecycle flags.
	private static volatile boolean attached;
	private static volatile boolean shown;
	/**
	 * Starts as true, so hooks called before any attach return at once.
	 */
	private static volatile boolean dismissed = true;

	// Progress snapshot rendered into the overlay.
	private static volatile int currentStage = STAGE_CHECKING_UPDATES;
	/**
	 * Starts at 18 and is reset to 18 by each attach. Because onProgress keeps the maximum, a
	 * frame reporting 10 percent still leaves the bar at 18.
	 */
	private static volatile int currentPercent = 18;
	/**
	 * Download counters are overwritten by each frame rather than kept at their maximum, and only
	 * the downloading message shows them.
	 */
	private static volatile int currentCur;
	private static volatile int currentTotal;

	private VeilBootOverlay() {}

	/** Attach the overlay. It stays hidden until {@link #SHOW_DELAY_MS} has passed. */
	public static void attach(Activity activity) {
		if (activity == null) return;
		// On the main thread the views are built inline, so the overlay exists when this call
		// returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			attachOnUi(activity);
			return;
		}
		// Publish the new session before posting the view build, then wait briefly for it.
		final long sessionId = beginSessionSync(activity);
		// The latch lets the calling thread wait until the posted view build has finished.
		final CountDownLatch latch = new CountDownLatch(1);
		UI.post(() -> {
			try {
				attachViewOnUi(activity, sessionId);
			} finally {
				latch.countDown();
			}
		});
		try {
			// Waits at most 400 ms. If the main thread is busy, the call returns early and the
			// build still runs later, guarded by its sessionId check.
			latch.await(400L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared, so the caller can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Synchronized so the id increment and the snapshot reset happen together. With two quick
	 * attaches, the first gets id 1 and the second id 2; a post carrying 1 then finds 2 and
	 * returns.
	 */
	private static synchronized long beginSessionSync(Activity activity) {
		final long sessionId = ++activeSessionId;
		activityRef = new WeakReference<>(activity);
		attachUptimeMs = SystemClock.uptimeMillis();
		attached = true;
		shown = false;
		dismissed = false;
		currentStage = STAGE_CHECKING_UPDATES;
		currentPercent = 18;
		currentCur = 0;
		currentTotal = 0;
		return sessionId;
	}

	private static void attachOnUi(Activity activity) {
		attachViewOnUi(activity, beginSessionSync(activity));
	}

	private static void attachViewOnUi(Activity activity, long sessionId) {
		// Skips the build if a newer attach happened or a dismiss ran between starting the session
		// and running this post.
		if (activeSessionId != sessionId || dismissed) return;
		// A finishing or destroyed Activity gets no views; dismissing with it as the expected
		// Activity ends the session it just started.
		if (activity.isFinishing() || activity.isDestroyed()) {
			dismissOnUi(activity);
			return;
		}
		// Removes an earlier session's views and callbacks but keeps the new session's flags,
		// because false is passed.
		clearViewsAndCallbacksOnUi(false);
		ViewGroup host = activity.findViewById(android.R.id.content);
		if (host == null) host = activity.findViewById(R.id.content_frame);
		// Without a host the session stays attached with no views, so later render calls find null
		// references and draw nothing.
		if (host == null) return;
		final float density = activity.getResources().getDisplayMetrics().density;
		// Converts dp to pixels; at density 2.0 the padding is 56 px and the gaps are 24 and 32
		// px.
		final int pad = Math.round(28 * density);
		final int gap = Math.round(12 * density);
		final int smallGap = Math.round(16 * density);

		FrameLayout overlay = new FrameLayout(activity);
		overlay.setBackgroundColor(Color.rgb(12, 23, 18));
		// Stays GONE until the delayed show runnable makes it visible.
		overlay.setVisibility(View.GONE);
		// A clickable, focusable full-screen view consumes touches, so they do not reach the views
		// underneath.
		overlay.setClickable(true);
		overlay.setFocusable(true);

		ScrollView scrollView = new ScrollView(activity);
		scrollView.setFillViewport(true);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(activity);
		title.setText("ПЕЛЕНА");
		title.setTextSize(32);
		title.setTextColor(0xffe4ebdc);
		title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		content.addView(title);

		TextView subtitle = new TextView(activity);
		subtitle.setText("Готовим игру к запуску…");
		subtitle.setTextSize(15);
		subtitle.setTextColor(0xffb9c7b5);
		LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subtitleParams.topMargin = gap;
		content.addView(subtitle, subtitleParams);

		TextView status = new TextView(activity);
		status.setTextSize(17);
		status.setTextColor(0xffe4ebdc);
		LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		statusParams.topMargin = pad;
		content.addView(status, statusParams);

		ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		progressBar.setProgressTintList(ColorStateList.valueOf(0xff9bceae));
		progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff20362b));
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.topMargin = gap;
		content.addView(progressBar, progressParams);

		TextView note = new TextView(activity);
		note.setText("Первый запуск после обновления может занять немного времени.");
		note.setTextSize(13);
		note.setTextColor(0xff96a893);
		LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		noteParams.topMargin = smallGap;
		content.addView(note, noteParams);

		// The card is as wide as the display less the root padding, capped at 520dp.
		int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int maxCard = Math.round(520 * density);
		// On a 1080 px display at density 2.75, the 1430 px cap leaves the card 926 px wide; on a
		// 2560 px display at density 2.0, the card is capped at 1040 px.
		int cardWidth = Math.min(displayWidth - 2 * pad, maxCard);
		root.addView(content, new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		scrollView.addView(root, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		overlay.addView(scrollView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		host.addView(overlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		overlayRef = new WeakReference<>(overlay);
		statusRef = new WeakReference<>(status);
		progressRef = new WeakReference<>(progressBar);
		// Renders at once so progress frames that arrived before the views existed still show up.
		renderProgressOnUi();

		Runnable show = () -> {
			// Checks again at fire time, because a dismiss or a newer attach may have happened
			// during the delay.
			if (dismissed || !attached || activeSessionId != sessionId) return;
			ViewGroup currentOverlay = overlayRef.get();
			if (currentOverlay == null) return;
			shown = true;
			renderProgressOnUi();
			currentOverlay.setVisibility(View.VISIBLE);
		};
		// Stored so a dismiss before the delay ends can cancel the show.
		pendingShow = show;
		UI.postDelayed(show, SHOW_DELAY_MS);
	}

	/**
	 * Strict allow-list for a progress frame: only the known action code, a stage code from the
	 * fixed vocabulary, and bounded ints may pass. Anything else returns false.
	 */
	public static boolean validProgress(int[] values) {
		// A frame holds exactly nine ints: action, stage, percent, cur, total and four reserved
		// slots.
		if (values == null || values.length != 9) return false;
		if (values[0] != ACTION_BOOT_PROGRESS) return false;
		if (values[1] < STAGE_CHECKING_UPDATES || values[1] > STAGE_LAUNCHING) return false;
		if (values[2] < 0 || values[2] > 100) return false;
		if (values[3] < 0 || values[4] < 0) return false;
		// Counts are limited to 0 through 100000.
		if (values[3] > 100000 || values[4] > 100000) return false;
		// Reserved slots must be zero.
		if (values[5] != 0 || values[6] != 0 || values[7] != 0 || values[8] != 0) return false;
		return true;
	}

	/** Message text is built here, never taken from the progress frame. */
	public static String stageMessage(int stage, int cur, int total) {
		switch (stage) {
			case STAGE_CHECKING_UPDATES: return "Проверяем обновления…";
			case STAGE_VERIFYING_FILES: return "Проверяем целостность файлов…";
			case STAGE_DOWNLOADING:
				// For example, cur 3 and total 10 give the counted message, while total 0 gives
				// the plain downloading message.
				if (total > 0) return "Загружаем обновление: " + cur + " из " + total;
				return "Загружаем обновление…";
			case STAGE_INSTALLING: return "Устанавливаем обновление…";
			case STAGE_VERIFYING_ASSETS: return "Проверяем ресурсы игры…";
			case STAGE_LAUNCHING: return "Запускаем Пелену…";
			// Returned for any stage code outside 1 to 6.
			default: return "Готовим Пелену к запуску…";
		}
	}

	/** Single entry point for a validated progress frame. Always defers to a UI post. */
	public static void onProgress(int[] values) {
		if (!validProgress(values)) return;
		// Frames that arrive before an attach or after a dismiss are dropped without posting.
		if (dismissed) return;
		final int stage = values[1];
		final int percent = values[2];
		final int cur = values[3];
		final int total = values[4];
		// Captured before posting, so the post can tell whether a newer session started in the
		// meantime.
		final long sessionId = activeSessionId;
		// Stage and percent never go backwards within a session: frames with 60 and then 40
		// percent leave 60.
		currentStage = Math.max(currentStage, stage);
		currentPercent = Math.max(currentPercent, percent);
		currentCur = cur;
		currentTotal = total;

		UI.post(() -> {
			if (dismissed || !attached || activeSessionId != sessionId) return;
			renderProgressOnUi();
			// The null check arms the fallback only once per session, however many launching
			// frames arrive.
			if (stage >= STAGE_LAUNCHING && pendingFallbackDismiss == null) {
				long delay = LauncherPreferences.PREF_USE_ALTERNATE_SURFACE
						? FALLBACK_DISMISS_SURFACEVIEW_MS : FALLBACK_DISMISS_TEXTUREVIEW_MS;
				Runnable fallback = () -> {
					if (activeSessionId != sessionId || dismissed) return;
					// A null expected Activity ends the session whatever Activity is attached.
					dismissOnUi(null);
				};
				pendingFallbackDismiss = fallback;
				UI.postDelayed(fallback, delay);
			}
		});
	}

	/** A user-input signal (touch) is always sufficient to drop the overlay. Any thread may call it. */
	public static void onInputSignal() {
		// A cheap check on the calling thread avoids posting when there is nothing to dismiss.
		if (dismissed || !attached) return;
		final long sessionId = activeSessionId;
		UI.post(() -> {
			if (dismissed || !attached || activeSessionId != sessionId) return;
			dismissOnUi(null);
		});
	}

	/** A launched-game first frame only dismisses the overlay once the game reports launching or the grace has elapsed. */
	public static void onFirstFrame() {
		if (dismissed || !attached) return;
		// With stage 3, a first frame 1200 ms after attach is ignored, while the same frame at
		// 3100 ms dismisses the overlay. This class does not retry an ignored frame.
		if (currentStage < STAGE_LAUNCHING && SystemClock.uptimeMillis() - attachUptimeMs < UNSTAGE_FRAME_GRACE_MS) return;
		final long sessionId = activeSessionId;
		UI.post(() -> {
			if (dismissed || !attached || activeSessionId != sessionId) return;
			dismissOnUi(null);
		});
	}

	/**
	 * Dismisses only if the Activity is the attached one or the attached one is gone; runs inline
	 * on the main thread and is posted from other threads.
	 */
	public static void dismissFromActivity(Activity activity) {
		Runnable r = () -> dismissOnUi(activity);
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else UI.post(r);
	}

	private static void renderProgressOnUi() {
		TextView status = statusRef.get();
		if (status != null) status.setText(stageMessage(currentStage, currentCur, currentTotal));
		ProgressBar bar = progressRef.get();
		// Clamps to the bar's 0 to 100 range.
		if (bar != null) bar.setProgress(Math.max(0, Math.min(100, currentPercent)));
	}

	/**
	 * Shares the class lock with beginSessionSync, so a dismiss cannot interleave with the start
	 * of a session.
	 */
	private static synchronized void dismissOnUi(Activity expectedActivity) {
		Activity current = activityRef.get();
		// A dismiss from an Activity other than the attached one is ignored; a null
		// expectedActivity always clears the active session.
		if (expectedActivity != null && current != null && current != expectedActivity) return;
		clearViewsAndCallbacksOnUi(true);
	}

	/**
	 * The flag is false when attachViewOnUi replaces views for a live session, and true when a
	 * dismiss ends the session.
	 */
	private static void clearViewsAndCallbacksOnUi(boolean clearActivitySession) {
		if (pendingShow != null) {
			UI.removeCallbacks(pendingShow);
			pendingShow = null;
		}
		if (pendingFallbackDismiss != null) {
			UI.removeCallbacks(pendingFallbackDismiss);
			pendingFallbackDismiss = null;
		}
		ViewGroup overlay = overlayRef.get();
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
			ViewParent parent = overlay.getParent();
			// Detaching the overlay from its host frees the content view underneath.
			if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(overlay);
		}
		overlayRef.clear();
		statusRef.clear();
		progressRef.clear();
		if (clearActivitySession) {
			activityRef.clear();
			attached = false;
			shown = false;
			dismissed = true;
		}
	}

	/** Test hook: reset all internal state so unit tests are hermetic. */
	static synchronized void resetForTest() {
		// Off the main thread the reset is posted, so state is reset only after the main looper
		// runs it.
		Runnable r = () -> {
			clearViewsAndCallbacksOnUi(true);
			activeSessionId = 0L;
			attachUptimeMs = 0L;
			currentStage = STAGE_CHECKING_UPDATES;
			currentPercent = 18;
			currentCur = 0;
			currentTotal = 0;
		};
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else UI.post(r);
	}

	static boolean isAttached() { return attached; }
	static boolean isShown() { return shown; }
	static boolean isDismissed() { return dismissed; }
	static int getCurrentStage() { return currentStage; }
	/**
	 * Returns the text actually shown when the views exist, and otherwise the message built from
	 * the snapshot.
	 */
	static String getCurrentMessage() {
		TextView status = statusRef.get();
		if (status == null) return stageMessage(currentStage, currentCur, currentTotal);
		return status.getText().toString();
	}
}
