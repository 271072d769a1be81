package gg.melnonix.mobile.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * Card motion helpers.
 *
 * <ul>
 *   <li><b>Layout change</b>: one {@code TransitionSet} run by the framework — a quick fade-out,
 *       the bounds change, and a delayed fade-in, all together.</li>
 *   <li><b>Content swap</b>: {@link #crossfade} fades out a bitmap snapshot of the previous content
 *       while the live view rises and fades in.</li>
 * </ul>
 *
 * <p>{@link #canAnimate} guards everything: when motion is disabled (see {@link Motion}) or the view
 * is not shown, nothing here animates.
 */
public final class CardMotion
{
	private CardMotion() {}

	/** Whether motion should play at all (motion enabled, view attached, laid out and shown). */
	public static boolean canAnimate(View view)
	{
		// isShown checks every ancestor's visibility. isLaidOut makes sure the size and position
		// are real before they are snapshotted or animated.
		return Motion.enabled(view.getContext()) && view.isAttachedToWindow() && view.isLaidOut()
			&& view.isShown();
	}

	/**
	 * Arms the transition for the next layout change of {@code container}: disappearing views fade
	 * out, bounds animate, and appearing views fade in slightly later.
	 */
	public static void beginLayoutChange(ViewGroup container)
	{
		if (!canAnimate(container)) return;

		TransitionSet drift = new TransitionSet();
		// The three parts overlap. The exit runs 0–190 ms, the bounds 0–340 ms and the enter
		// 70–350 ms.
		drift.setOrdering(TransitionSet.ORDERING_TOGETHER);

		Fade exit = new Fade(Fade.OUT);
		exit.setDuration(190L);
		exit.setInterpolator(Motion.EASE_IN);

		ChangeBounds change = new ChangeBounds();
		change.setDuration(340L);
		change.setInterpolator(Motion.EASE_OUT);

		Fade enter = new Fade(Fade.IN);
		enter.setDuration(280L);
		enter.setStartDelay(70L);
		enter.setInterpolator(Motion.EASE_OUT);

		drift.addTransition(exit).addTransition(change).addTransition(enter);
		// Must be called before the children change; the framework captures the start state now
		// and the end state at the next layout.
		TransitionManager.beginDelayedTransition(container, drift);
	}

	/**
	 * Fades {@code block}'s current content away (a bitmap snapshot left in its place) while the live
	 * view rises and fades in — call immediately <em>before</em> rebinding it.
	 */
	public static void crossfade(View block)
	{
		// A ghost still running from an earlier call is ended first. Its end listener removes the
		// old snapshot and clears the tag, so only one ghost is ever in the overlay.
		Object pending = block.getTag(R.id.projects_motion_ghost);
		if (pending instanceof Animator) ((Animator) pending).end();

		// A zero width or height would make createBitmap throw.
		if (!canAnimate(block) || block.getVisibility() != View.VISIBLE || block.getWidth() == 0 || block.getHeight() == 0) {
			return;
		}

		// The ghost lives in the parent's overlay, so its bounds use the parent's coordinates,
		// which is why getLeft and getTop are used.
		ViewGroup parent = (ViewGroup) block.getParent();
		if (parent == null) return;

		// A failed snapshot only skips the animation.
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(block.getWidth(), block.getHeight(), Bitmap.Config.ARGB_8888);
			block.draw(new Canvas(bitmap));
		} catch (RuntimeException | OutOfMemoryError ignored) {
			return;
		}

		BitmapDrawable ghost = new BitmapDrawable(block.getResources(), bitmap);
		// Start the snapshot where the view currently is, including its translation.
		int left = block.getLeft() + Math.round(block.getTranslationX());
		int top = block.getTop() + Math.round(block.getTranslationY());
		ghost.setBounds(left, top, left + block.getWidth(), top + block.getHeight());
		final float startAlpha = block.getAlpha();
		// View alpha 0–1 maps to drawable alpha 0–255; 0.5 gives 128.
		ghost.setAlpha(Math.round(255f * startAlpha));

		ViewGroupOverlay overlay = parent.getOverlay();
		overlay.add(ghost);

		final int fromTop = top;
		final float lift = 3f * block.getResources().getDisplayMetrics().density;
		ValueAnimator out = ValueAnimator.ofFloat(0f, 1f);
		out.setDuration(190L);
		out.setInterpolator(Motion.EASE_IN);
		out.addUpdateListener(a -> {
			float t = (float) a.getAnimatedValue();
			// A negative offset moves the ghost up. At density 2, t = 1 gives a drop of -6 px.
			int drop = Math.round(-lift * t);
			ghost.setBounds(left, fromTop + drop, left + block.getWidth(), fromTop + drop + block.getHeight());
			ghost.setAlpha(Math.round(startAlpha * 255f * (1f - t)));
		});
		out.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator a)
			{
				overlay.remove(ghost);
				block.setTag(R.id.projects_motion_ghost, null);
			}
		});
		// The tag lets the next call find and end this animator.
		block.setTag(R.id.projects_motion_ghost, out);
		out.start();

		// Fade and rise the live view in, starting slightly after the snapshot begins to leave.
		float entryLift = 6f * block.getResources().getDisplayMetrics().density;
		// Cancelling stops an earlier fade from overriding the alpha and translation set next.
		block.animate().cancel();
		block.setAlpha(0f);
		block.setTranslationY(entryLift);
		block.animate().alpha(1f).translationY(0f)
			.setStartDelay(50L)
			.setDuration(280L).setInterpolator(Motion.EASE_OUT).start();
	}

	/** Fades in {@code view}. No-op when motion is unavailable. */
	public static void fadeIn(View view)
	{
		if (!canAnimate(view)) return;
		view.animate().cancel();
		view.setAlpha(0f);
		// The start delay is reset because the animator keeps the 50 ms delay a crossfade may have
		// set.
		view.animate().alpha(1f).setStartDelay(0L).setDuration(280L).setInterpolator(Motion.EASE_OUT).start();
	}
}
