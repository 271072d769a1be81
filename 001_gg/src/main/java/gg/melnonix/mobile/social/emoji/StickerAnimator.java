package gg.melnonix.mobile.social.emoji;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.os.Build;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Plays sticker motions on views, with at most one running or deferred motion per view; the maps
 * hold views weakly so views that go away are not kept alive.
 */
public final class StickerAnimator {
	private StickerAnimator() {}

	// Running and deferred animations per view, so a sticker is not started twice.
	private static final WeakHashMap<View, Animator> RUNNING = new WeakHashMap<>();
	private static final WeakHashMap<View, Deferred> PENDING = new WeakHashMap<>();

	private static final TimeInterpolator LINEAR = new LinearInterpolator();
	private static final TimeInterpolator STEP_END = new TimeInterpolator() {
		@Override
		public float getInterpolation(float input) {
			// Holds the start value until the very end.
			return input < 1 ? 0 : 1;
		}
	};

	// Shared curves for the common easings, built on first use.
	private static TimeInterpolator out;
	private static TimeInterpolator inOut;
	private static TimeInterpolator down;

	/** Play the motion which belongs to a sequence of tokens, on a sticker.
	 *
	 * A sticker which is already animating, or waiting to, is left as it is.
	 *
	 * @return the animation, or null if nothing was started now
	 */
	public static Animator play(final View sticker, String tokens, boolean reduced) {
		if (isRunning(sticker)) return null;
		if (PENDING.containsKey(sticker)) return null;

		StickerMotion motion = reduced ? StickerMotion.reduced() : StickerMotion.of(tokens);
		if (motion == null) return null;

		// Only translations and the pivot for rotation and scale depend on size; a motion
		// animating only alpha starts at once.
		if (needsSize(motion) && (sticker.getWidth() == 0 || sticker.getHeight() == 0)) {
			// Not laid out yet, so its size is unknown; try again after layout.
			Deferred deferred = new Deferred(sticker, motion);
			PENDING.put(sticker, deferred);
			// One retry only: if the view still has no size when this runs, nothing plays.
			sticker.post(deferred);
			return null;
		}

		return start(sticker, motion);
	}

	private static final class Deferred implements Runnable {
		private final WeakReference<View> sticker;
		private final StickerMotion       motion;

		Deferred(View sticker, StickerMotion motion) {
			this.sticker = new WeakReference<>(sticker);
			this.motion = motion;
		}

		@Override
		public void run() {
			View view = sticker.get();
			// Only if it was not cancelled or replaced in the meantime.
			if (view == null || PENDING.get(view) != this) return;

			// Cleared before the checks below, so a retry that gives up does not block later calls
			// to play.
			PENDING.remove(view);
			if (view.getWidth() == 0 || view.getHeight() == 0) return;
			if (isRunning(view)) return;
			start(view, motion);
		}
	}

	/** Whether a sticker is animating. */
	public static boolean isRunning(View sticker) {
		Animator animator = RUNNING.get(sticker);
		return animator != null && animator.isStarted();
	}

	/** Stop a sticker's pending or running motion; its animated values return to rest. */
	public static void cancel(View sticker) {
		Deferred deferred = PENDING.remove(sticker);
		// Removing the callback keeps a deferred start from firing after the cancel.
		if (deferred != null) sticker.removeCallbacks(deferred);

		Animator animator = RUNNING.get(sticker);
		// Cancelling runs the end listener, which puts the animated values back to rest and
		// restores the pivot.
		if (animator != null) animator.cancel();
	}

	/** A motion, turned into an animation without starting it. */
	public static Animator build(View sticker, StickerMotion motion) {
		List<StickerMotion.Frame> frames = motion.frames;
		List<PropertyValuesHolder> channels = new ArrayList<>();

		for (StickerMotion.Channel channel: StickerMotion.Channel.values()) {
			if (!motion.animates(channel)) continue;

			// Translations are given as fractions of the view's size.
			float distance = 1;
			// Other channels use their values as they are; a translation of 0.5 on a 200 px wide
			// view moves 100 px.
			if (channel == StickerMotion.Channel.TRANSLATION_X) distance = sticker.getWidth();
			else if (channel == StickerMotion.Channel.TRANSLATION_Y) distance = sticker.getHeight();

			Keyframe[] keyframes = new Keyframe[frames.size()];
			for (int i = 0; i < keyframes.length; i++) {
				StickerMotion.Frame frame = frames.get(i);
				keyframes[i] = Keyframe.ofFloat(frame.offset, frame.value(channel) * distance);
				// A frame's easing applies to the segment leaving it, which is set on the next keyframe.
				if (i > 0) keyframes[i].setInterpolator(interpolator(frames.get(i - 1).easing));
			}
			channels.add(PropertyValuesHolder.ofKeyframe(property(channel), keyframes));
		}

		ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(sticker, channels.toArray(new PropertyValuesHolder[0]));
		animation.setDuration(motion.duration);
		// The whole animation runs linearly so only the per-keyframe easings shape it; the default
		// ObjectAnimator interpolator would add its own acceleration and deceleration on top.
		animation.setInterpolator(LINEAR);
		animation.setRepeatCount(0);
		return animation;
	}

	private static boolean needsSize(StickerMotion motion) {
		return motion.animates(StickerMotion.Channel.TRANSLATION_X)
			|| motion.animates(StickerMotion.Channel.TRANSLATION_Y)
			|| turns(motion);
	}

	private static boolean turns(StickerMotion motion) {
		return motion.animates(StickerMotion.Channel.ROTATION)
			|| motion.animates(StickerMotion.Channel.SCALE_X)
			|| motion.animates(StickerMotion.Channel.SCALE_Y);
	}

	private static Animator start(final View sticker, final StickerMotion motion) {
		// Rotation and scale turn about the motion's pivot; the old pivot is restored afterwards.
		final boolean pivot = turns(motion);
		final float centre_x = sticker.getPivotX();
		final float centre_y = sticker.getPivotY();
		// isPivotSet needs API 28; a pivot that was not set is reset rather than fixed at its old value.
		final boolean centre_set = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sticker.isPivotSet();
		if (pivot) {
			// The pivot is a fraction of the size: 0.5 on a 200 px wide view puts it at 100 px.
			sticker.setPivotX(motion.pivotX * sticker.getWidth());
			sticker.setPivotY(motion.pivotY * sticker.getHeight());
		}

		Animator animator = build(sticker, motion);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator done) {
				// Only this animator's own entry is removed, never one registered later for the
				// same view.
				if (RUNNING.get(sticker) == done) RUNNING.remove(sticker);

				// Only the channels which were animated are reset, since the
				// others are where the layout put them.
				for (StickerMotion.Channel channel: StickerMotion.Channel.values()) {
					if (motion.animates(channel)) property(channel).set(sticker, channel.rest);
				}

				if (pivot) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !centre_set) sticker.resetPivot();
					else {
						sticker.setPivotX(centre_x);
						sticker.setPivotY(centre_y);
					}
				}
			}
		});

		// Registered before starting so the end listener finds this animator in the map.
		RUNNING.put(sticker, animator);
		animator.start();
		return animator;
	}

	private static Property<View, Float> property(StickerMotion.Channel channel) {
		switch (channel) {
			case TRANSLATION_X: return View.TRANSLATION_X;
			case TRANSLATION_Y: return View.TRANSLATION_Y;
			case ROTATION:      return View.ROTATION;
			case SCALE_X:       return View.SCALE_X;
			case SCALE_Y:       return View.SCALE_Y;
			default:            return View.ALPHA;
		}
	}

	private static TimeInterpolator interpolator(StickerMotion.Easing easing) {
		if (easing.stepEnd) return STEP_END;
		// A null keyframe interpolator means linear.
		if (easing.isLinear()) return null;

		// The common curves are cached; others are built each time.
		if (easing == StickerMotion.Easing.OUT) return out != null ? out : (out = curve(easing));
		if (easing == StickerMotion.Easing.IN_OUT) return inOut != null ? inOut : (inOut = curve(easing));
		if (easing == StickerMotion.Easing.DOWN) return down != null ? down : (down = curve(easing));
		return curve(easing);
	}

	private static TimeInterpolator curve(StickerMotion.Easing easing) {
		return new PathInterpolator(
			easing.x1,
			easing.y1,
			easing.x2,
			easing.y2
		);
	}
}
