package gg.melnonix.mobile.social.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

import java.util.concurrent.Callable;

/**
 * A bottom panel: a {@link Dialog} docked to the bottom of the screen that slides up over a dim
 * scrim. It dismisses on back, on a tap on the scrim, and on a downward drag or fling of the grab
 * handle.
 *
 * <p><b>Sizing</b>: the content is wrapped in a {@link ContentFrame}, which sizes the child to its
 * preferred height (the wrapped view's {@code LayoutParams.height} when positive), clamped to what
 * the parent allows. The shell is a {@link MaxHeightFrame} capped at {@code screenH * heightFraction}
 * in height and at {@code @dimen/projects_sheet_max} in width.
 *
 * <p>Use {@link #of(Context, View, float)}, then {@link #show()} / {@link #dismiss()}.
 */
public final class BottomPanel {

	/** Hosts the content, sizing it to its preferred height clamped to the available height. */
	private static final class ContentFrame extends FrameLayout {
		int mPreferred;

		ContentFrame(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// No preferred height: measure normally.
			if (mPreferred <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			int available = MeasureSpec.getSize(heightMeasureSpec);
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			// Example: a preferred 800px with 600px available measures exactly 600px; under
			// UNSPECIFIED it gets the full 800px.
			int target = mode == MeasureSpec.UNSPECIFIED
					? mPreferred
					: Math.min(mPreferred, available);
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Caps the shell at {@code screenH * heightFraction} and at {@code maxWidth}, letting its child
	 * (the sheet) wrap up to that.
	 */
	private static final class MaxHeightFrame extends FrameLayout {
		private final int mMax;
		private final int mMaxWidth;

		MaxHeightFrame(Context context, int max, int maxWidth, View child) {
			super(context);
			mMax = max;
			mMaxWidth = maxWidth;
			addView(child, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int available = MeasureSpec.getSize(heightMeasureSpec);
			int mode = MeasureSpec.getMode(heightMeasureSpec);
			// AT_MOST lets the sheet wrap shorter than the cap. Example: a 2000px-tall screen at
			// fraction 0.9 caps at 1800px.
			int target = mode == MeasureSpec.UNSPECIFIED ? mMax : Math.min(mMax, available);
			// Wider than the cap: measure at exactly the cap width.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (mMaxWidth > 0 && width > mMaxWidth)
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(target, MeasureSpec.AT_MOST));
		}
	}

	private final Dialog mDialog;
	private final LinearLayout mSheet;
	private final ContentFrame mContent;
	private Callable<Boolean> mBack;
	private Runnable mOnClosed;
	private boolean mClosing;
	private boolean mClosed;
	private boolean mBackDown;

	private BottomPanel(final Context context, final float heightFraction) {
		mDialog = new Dialog(context, R.style.ProjectsBottomPanel);

		final float density = context.getResources().getDisplayMetrics().density;

		FrameLayout root = new FrameLayout(context);
		root.setOnClickListener(v -> dismiss()); // tapping the dim scrim closes

		mSheet = new LinearLayout(context);
		mSheet.setOrientation(LinearLayout.VERTICAL);
		mSheet.setClickable(true); // swallow clicks so they don't reach the scrim under it
		// Rounded TOP corners only — the sheet hangs off the bottom edge. A surface fill, then a
		// hairline border layered on top.
		final float radius = 16 * density;
		// Radii go in x/y pairs: top-left, top-right, bottom-right, bottom-left.
		final float[] topRadii = {radius, radius, radius, radius, 0, 0, 0, 0};
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadii(topRadii);
		background.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_900));

		GradientDrawable border = new GradientDrawable();
		border.setCornerRadii(topRadii);
		border.setColor(Color.TRANSPARENT);
		// At least 1px so a low density never rounds the stroke to zero.
		int borderPx = Math.max(1, Math.round(1 * density));
		border.setStroke(borderPx, ContextCompat.getColor(context, R.color.projects_hairline));
		// When the sheet spans the full screen width, push the border's sides and bottom outside the
		// bounds so only its top edge shows.
		android.graphics.drawable.Drawable[] layers = new android.graphics.drawable.Drawable[2];
		layers[0] = background;
		layers[1] = border;
		LayerDrawable surface = new LayerDrawable(layers);
		if (context.getResources().getDimensionPixelSize(R.dimen.projects_sheet_max)
				>= context.getResources().getDisplayMetrics().widthPixels)
			surface.setLayerInset(1, -borderPx, 0, -borderPx, -borderPx);
		mSheet.setBackground(surface);
		mSheet.setElevation(12 * density);

		// Grab handle.
		View handle = new View(context);
		GradientDrawable handleShape = new GradientDrawable();
		handleShape.setCornerRadius(2 * density);
		handleShape.setColor(ContextCompat.getColor(context, R.color.projects_obsidian_600));
		handle.setBackground(handleShape);

		// The grab zone: a fixed-height strip carrying the handle. Dragging down anywhere on it
		// moves the sheet; a quick flick or a drag past the threshold dismisses.
		FrameLayout grab = new FrameLayout(context);
		FrameLayout.LayoutParams handleLp = new FrameLayout.LayoutParams(Math.round(36 * density),
				Math.round(4 * density), Gravity.CENTER);
		grab.addView(handle, handleLp);
		grab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		mSheet.addView(grab, new LinearLayout.LayoutParams(MATCH_PARENT, Math.round(20 * density)));

		// Content wrapper, sized by the ContentFrame measure pass above.
		mContent = new ContentFrame(context);
		mSheet.addView(mContent, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		int maxHeight = Math.round(context.getResources().getDisplayMetrics().heightPixels * heightFraction);
		int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.projects_sheet_max);
		// Bottom-anchored and horizontally centered, capped in height and width.
		FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		root.addView(new MaxHeightFrame(context, maxHeight, maxWidth, mSheet), sheetLp);

		attachDrag(grab, density);

		mDialog.setContentView(root);
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		if (window != null) {
			// Full-window, transparent, dimmed behind; ADJUST_RESIZE so the keyboard resizes the window.
			window.setLayout(MATCH_PARENT, MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setDimAmount(0.55f);
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		// Back: fire on the key's UP, and only if the down was ours.
		mDialog.setOnKeyListener((d, keyCode, event) -> {
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			// Consuming DOWN keeps the dialog's own back handling from cancelling it. Only the
			// first DOWN (repeat count 0) arms mBackDown; key repeats are swallowed.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0)
					mBackDown = true;
				return true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// An UP whose DOWN did not arrive here, or a cancelled key, is swallowed without
				// acting.
				boolean ours = mBackDown && !event.isCanceled();
				mBackDown = false;
				if (ours && !ownBack())
					dismiss();
				return true;
			}
			return false;
		});

		mDialog.setOnDismissListener(d -> closed());
		// Also report closing once the sheet leaves its window.
		mSheet.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				closed();
			}
		});
	}

	/**
	 * @param content        the view docked in the panel. A positive {@code LayoutParams.height}
	 *                       on {@code content} gives a fixed-height panel; otherwise the panel
	 *                       wraps the content.
	 * @param heightFraction maximum height as a fraction of the screen height.
	 */
	public static BottomPanel of(Context context, View content, float heightFraction) {
		BottomPanel panel = new BottomPanel(context, heightFraction);
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		// A pinned child is MATCH_PARENT so it fills exactly the height ContentFrame forces;
		// otherwise it wraps.
		boolean pinned = lp != null && lp.height > 0;
		panel.mContent.mPreferred = pinned ? lp.height : 0;
		panel.mContent.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT,
				pinned ? MATCH_PARENT : WRAP_CONTENT));
		return panel;
	}

	/**
	 * Re-pin the content to a new preferred height (0 or less to clear). A positive height makes the
	 * child MATCH_PARENT, otherwise WRAP_CONTENT.
	 */
	public void setContentHeight(int px) {
		// Negative sizes clear the pin the same as 0.
		mContent.mPreferred = Math.max(0, px);
		View child = mContent.getChildCount() > 0 ? mContent.getChildAt(0) : null;
		if (child != null && child.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
			lp.height = px > 0 ? MATCH_PARENT : WRAP_CONTENT;
			child.setLayoutParams(lp);
		}
		mContent.requestLayout();
	}

	/**
	 * Handle system back. Return true to consume it; otherwise the panel dismisses.
	 */
	public BottomPanel onBack(Callable<Boolean> handler) {
		mBack = handler;
		return this;
	}

	private boolean ownBack() {
		if (mBack == null) return false;
		try {
			// A null result or a thrown exception counts as not handled, so the panel dismisses.
			return Boolean.TRUE.equals(mBack.call());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reached from dismiss(), the dialog's dismiss listener and the sheet's detach; mClosed makes
	 * mOnClosed run once. It is never reset, so a panel shown again after closing does not report
	 * a second close.
	 */
	private void closed() {
		if (mClosed) return;
		mClosed = true;
		if (mOnClosed != null) mOnClosed.run();
	}

	/** Run once when the panel has closed (any dismissal path). */
	public BottomPanel onClosed(Runnable closed) {
		mOnClosed = closed;
		return this;
	}

	/** The underlying dialog — for window work the panel doesn't wrap (e.g. softInputMode). */
	public Dialog dialog() {
		return mDialog;
	}

	public boolean showing() {
		// False once a slide-out has begun, even while the dialog is still showing.
		return mDialog.isShowing() && !mClosing;
	}

	/** Show the panel; the slide-in starts after the first layout, once the sheet height is known. */
	public void show() {
		mClosing = false;
		mDialog.show();
		// Hidden until the posted runnable runs after layout, so the sheet is never drawn at rest
		// for a frame before its off-screen translation is set.
		mSheet.setVisibility(View.INVISIBLE);
		mSheet.post(() -> {
			mSheet.setVisibility(View.VISIBLE);
			if (!Motion.enabled(mSheet.getContext()))
				return;
			// Start one full sheet height below the rest position, just off the bottom edge.
			mSheet.setTranslationY(mSheet.getHeight());
			mSheet.animate()
					.translationY(0f)
					.setDuration(280)
					.setInterpolator(Motion.EASE_DRAWER)
					.start();
		});
	}

	public void dismiss() {
		// mClosing turns repeat calls during the slide-out into no-ops.
		if (mClosing || !mDialog.isShowing())
			return;
		mClosing = true;
		Runnable end = () -> {
			try { mDialog.dismiss(); } catch (RuntimeException ignored) {} // window already gone
			closed();
		};
		// With motion off, or before the first layout (height 0, nothing to slide), close at once.
		if (!Motion.enabled(mSheet.getContext()) || mSheet.getHeight() == 0) {
			end.run();
			return;
		}
		// Cancel a running slide-in or spring-back so the slide-out starts from the current
		// offset.
		mSheet.animate().cancel();
		mSheet.animate()
				.translationY(mSheet.getHeight())
				.setDuration(190)
				.setInterpolator(Motion.EASE_IN)
				.withEndAction(end)
				.start();
	}

	/** Live-follow the finger in {@code grab} below the rest position; release past threshold (or a fling) dismisses. */
	private void attachDrag(View grab, float density) {
		final int slop = ViewConfiguration.get(grab.getContext()).getScaledTouchSlop();
		final float flingVelocity = 900 * density;

		grab.setOnTouchListener(new View.OnTouchListener() {
			private float startY;
			private boolean dragging;
			private VelocityTracker tracker;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are swallowed while closing so a drag cannot move the sheet during the
				// slide-out.
				if (mClosing)
					return true;
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startY = event.getRawY();
					dragging = false;
					tracker = VelocityTracker.obtain();
					tracker.addMovement(event);
					// A new touch stops any running animation, so the sheet stays where it is when
					// grabbed.
					mSheet.animate().cancel();
					return true;

				case MotionEvent.ACTION_MOVE:
					if (tracker != null)
						tracker.addMovement(event);
					float dy = event.getRawY() - startY;
					// Moves within the touch slop count as taps; once past it, dragging stays on
					// until release.
					if (!dragging && Math.abs(dy) > slop)
						dragging = true;
					if (dragging)
						mSheet.setTranslationY(Math.max(0f, dy)); // never above the rest position
					return true;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					float velocity = 0f;
					if (tracker != null) {
						tracker.addMovement(event);
						// Units of 1000 give pixels per second; positive is downward.
						tracker.computeCurrentVelocity(1000);
						velocity = tracker.getYVelocity();
						tracker.recycle();
						tracker = null;
					}
					float offset = mSheet.getTranslationY();
					// Only a real drag dismisses: a downward fling faster than 900dp/s (1800px/s
					// at density 2), or an offset past 40% of the sheet, e.g. 200px on a 500px
					// sheet. Anything less springs back to rest.
					boolean dismiss = dragging
							&& (velocity > flingVelocity || offset > mSheet.getHeight() * 0.4f);
					if (dismiss)
						dismiss();
					else
						mSheet.animate()
								.translationY(0f)
								.setDuration(220)
								.setInterpolator(Motion.EASE_OUT)
								.start();
					dragging = false;
					return true;
				}
				return false;
			}
		});
	}
}
