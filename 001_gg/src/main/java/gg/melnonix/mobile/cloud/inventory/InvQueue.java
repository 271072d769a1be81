package gg.melnonix.mobile.cloud.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends the plan to the host a step at a time and tracks each move until it is answered and
 * settled. Moves that are out drive the display through their predictions.
 */
public final class InvQueue {

	/** A move that gets no answer at all is written off after this, so the pane cannot stay busy. */
	public static final long ANSWER_MS = 5000L;
	/** How long a confirmed move that has seen no frame waits before it is settled. */
	public static final long SETTLE_MS = 1600L;

	/** A move that is out with the host. */
	private static final class Pending {
		/**
		 * The step never changes, and the shown code only ever sets these flags from false to
		 * true.
		 */
		final InvPlan.Step step;
		boolean answered;
		boolean framed;
		boolean ok;
		/**
		 * Holds the answer timeout until an answer comes, then the SETTLE_MS wait, and is null
		 * when neither runs.
		 */
		Object timer;
		Pending(InvPlan.Step s) { step = s; }
	}

	/** Clock and timers. */
	public interface Scheduler {
		long now();
		Object post(Runnable r, long ms);
		void cancel(Object timer);
	}

	public interface Answer {
		/** Null means the host took it. */
		void answered(InvFrames.Error error);
	}

	public interface Hooks {
		void send(InvOp op, Answer answer);
		/** The plan moved: redraw the panes and the footer. */
		void changed();
		/** One short announcement. */
		void message(String text);
		void speak(String follows, String item);
		/** Where we are looking now. */
		void origin(String id);
	}

	/**
	 * Kept in sending order, so shown() applies predictions in the order the moves went out.
	 */
	private final List<Pending> mPending = new ArrayList<>();
	private final Hooks mHooks;
	private final Scheduler mScheduler;
	private long mCoolUntil;
	private boolean mDisposed;

	public InvQueue(Hooks hooks, Scheduler scheduler) {
		mHooks = hooks;
		mScheduler = scheduler;
	}

	/** True while a rate limit from the host is in force; new moves are refused without going out. */
	public boolean coolingDown() { return mScheduler.now() < mCoolUntil; }

	/** True when no move is out with the host. */
	public boolean idle() { return mPending.isEmpty(); }

	/** The state with the predictions of moves that are out applied; collects their keys. */
	public InvRules.State shown(InvRules.State state, Set<String> expected) {
		InvRules.State shown = state;
		for (Pending p : mPending) {
			expected.addAll(p.step.keys);
			// Once a frame has arrived the host's state already includes the move.
			if (p.step.predict != null && !p.framed) shown = p.step.predict.apply(shown);
		}
		return shown;
	}

	/** The keys of every move that is still out. */
	public Set<String> waiting() {
		Set<String> waiting = new LinkedHashSet<>();
		for (Pending p : mPending) waiting.addAll(p.step.keys);
		return waiting;
	}

	/** False when the plan will not take more right now. */
	public boolean run(InvPlan.Step step) {
		// A null step or a disposed queue sends nothing, yet still reports that the plan may go
		// on.
		if (step == null || mDisposed) return true;
		if (coolingDown()) { mHooks.message("slowDown"); return false; }
		Pending pending = new Pending(step);
		mPending.add(pending);
		if (step.origin != null) mHooks.origin(step.origin);
		mHooks.changed();
		// The timeout is posted before send, so an answer that arrives inside send finds the timer
		// and cancels it.
		pending.timer = mScheduler.post(() -> {
			// The answered flag lets only one of the timeout and the real answer be handled; the
			// one that comes second is ignored.
			if (pending.answered) return;
			pending.answered = true;
			answer(pending, InvFrames.Error.of("host_offline"));
		}, ANSWER_MS);
		mHooks.send(step.op, error -> {
			if (pending.answered) return;
			pending.answered = true;
			answer(pending, error);
		});
		return true;
	}

	/**
	 * Called for each frame from the host: marks the moves that are out as framed and settles
	 * those already confirmed.
	 */
	public void frame() {
		boolean awake = false;
		// Iterates a copy because settle removes entries from mPending.
		for (Pending p : new ArrayList<>(mPending)) {
			if (!p.framed) { p.framed = true; awake = true; }
			// A move confirmed before any frame settles on the next frame, and settling cancels
			// its SETTLE_MS timer.
			if (p.ok) settle(p, true);
		}
		// One redraw per frame, not one per move.
		if (awake) mHooks.changed();
	}

	public void dispose() {
		mDisposed = true;
		for (Pending p : mPending) if (p.timer != null) mScheduler.cancel(p.timer);
		mPending.clear();
	}

	private void answer(Pending pending, InvFrames.Error error) {
		// An answer after dispose, or for a move already removed, changes nothing.
		if (mDisposed || !mPending.contains(pending)) return;
		if (pending.timer != null) mScheduler.cancel(pending.timer);
		pending.timer = null;
		if (error == null) {
			// A confirmed move settles at once if a frame has arrived, otherwise after SETTLE_MS.
			pending.ok = true;
			if (pending.framed) settle(pending, true);
			else pending.timer = mScheduler.post(() -> settle(pending, false), SETTLE_MS);
			return;
		}
		if ("rate_limited".equals(error.code))
			mCoolUntil = mScheduler.now() + Math.max(1L, error.retryAfter) * 1000L;
		// A refusal drops the move, so its prediction is gone at the redraw that remove triggers.
		remove(pending);
		String key = messageFor(error);
		if (key != null) mHooks.message(key);
	}

	private void settle(Pending pending, boolean confirmed) {
		if (!mPending.contains(pending)) return;
		remove(pending);
		InvPlan.Step step = pending.step;
		// Only a move marked mustChange complains when no frame backed it up; others settle
		// quietly.
		if (!confirmed && step.mustChange) { mHooks.message("refused"); return; }
		// Speech is only for confirmed moves and needs both texts.
		if (confirmed && step.speech != null && step.speechItem != null)
			mHooks.speak(step.speech, step.speechItem);
	}

	private void remove(Pending pending) {
		if (pending.timer != null) mScheduler.cancel(pending.timer);
		pending.timer = null;
		mPending.remove(pending);
		mHooks.changed();
	}

	/** The one line a refusal becomes, or null when it should stay quiet. */
	public static String messageFor(InvFrames.Error error) {
		switch (error.code) {
			case "busy_trade":      return "tradeLocked";
			case "rate_limited":    return "slowDown";
			// An inventory_off refusal with reason "view" gets its own line.
			case "inventory_off":   return "view".equals(error.reason) ? "viewOnly" : "off";
			case "host_offline":
			// A not_found host reads the same as the answer timeout.
			case "not_found":       return "unreachable";
			case "not_running":     return "notRunning";
			default:                return null;
		}
	}
}
