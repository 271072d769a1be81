package gg.melnonix.mobile.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * A reminder bell toggle. The icon cross-fades between the off and on glyphs and swings when it is
 * set. Accessibility sees it as a checkable {@link ToggleButton}.
 */
public final class ReminderBellView extends FrameLayout {
  /**
   * The damped swing lasts this long; its first peak of +14 degrees lands at 0.18 of it, about
   * 76ms in.
   */
  private static final long SWING_MS = 420;
  private static final long FILL_MS = 200;
  private static final long SETTLE_MS = 120;
  private static final int RIPPLE = 536270222;

  private final FrameLayout mSwing;
  private final ImageView mOff;
  private final ImageView mOn;

  private boolean mSet;
  private float mShift;
  private ObjectAnimator mMotion;

  public ReminderBellView(Context c) {
    this(c, null);
  }

  public ReminderBellView(Context c, AttributeSet attrs) {
    super(c, attrs);
    setClickable(true);
    setFocusable(true);
    setContentDescription(c.getString(R.string.projects_reminder_bell));
    // 22dp in pixels, used for both sides of the rotating child; at density 3 this is 66px.
    int badge =
        Math.round(22 * getResources().getDisplayMetrics().density);

    mSwing = new FrameLayout(c);
    // The glyphs rotate inside this child, so the root itself never moves.
    addView(mSwing, new FrameLayout.LayoutParams(badge, badge, android.view.Gravity.CENTER));

    // Both glyphs stacked; only one is visible at a time and they cross-fade on change.
    mOff = icon(c, R.drawable.projects_ic_bell, R.color.projects_ash_300);
    mOn = icon(c, R.drawable.projects_ic_bell_on, R.color.projects_gold_300);
    mOn.setAlpha(0f);
    mSwing.addView(mOff, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mSwing.addView(mOn, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // A bell hangs from its crown, so it pivots near the top rather than at the centre.
    mSwing.setPivotX(badge / 2f);
    // 14% of the badge height from its top; for a 66px badge the pivot sits about 9.2px down.
    mSwing.setPivotY(badge * 0.14f);
  }

  private static ImageView icon(Context c, int res, int tint) {
    ImageView v = new ImageView(c);
    // Decoration only - the root's content description is what gets read.
    v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    v.setImageResource(res);
    v.setImageTintList(ColorStateList.valueOf(
        ContextCompat.getColor(c, tint)));
    return v;
  }

  public void setIconShift(float px) {
    mShift = px;
    mSwing.setTranslationX(px);
    // Keep the ripple under the shifted icon.
    updateRipple(getWidth(), getHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    updateRipple(w, h);
  }

  private void updateRipple(int w, int h) {
    // Skipped until the view has a size, so a shift set before layout takes effect in
    // onSizeChanged, which reads the stored mShift.
    if (w == 0 || h == 0) return;
    float den = getResources().getDisplayMetrics().density;
    // A circle 10dp smaller than the view's shorter side.
    int d = Math.max(0, Math.min(w, h) - Math.round(den * 10f));
    // Moved horizontally by the icon's shift instead of staying centred in the view.
    int off = Math.round(mShift);
    int gap = w - d;
    int left = Math.max(0, gap / 2 + off);
    int right = Math.max(0, gap - left);
    int vgap = h - d;
    int up = vgap / 2;
    ShapeDrawable s =
        new ShapeDrawable(new OvalShape());
    // Only the mask's shape bounds the ripple; the opaque colour just makes the whole oval count.
    s.getPaint().setColor(0xFFFFFFFF);
    setBackground(new RippleDrawable(
        ColorStateList.valueOf(RIPPLE), null,
        new InsetDrawable(s, left, up, right, vgap - up)));
  }

  public boolean isSet() {
    return mSet;
  }

  public void setSet(boolean set, boolean animate) {
    // Compared before mSet is overwritten.
    boolean changed = set != mSet;
    mSet = set;

    // The state always changes; only the motion honours the preference.
    boolean go = animate && changed && Motion.enabled(getContext()) && isAttachedToWindow();

    // Cancelling first stops an earlier fade from overwriting the alphas set below in either
    // branch.
    mOff.animate().cancel();
    mOn.animate().cancel();

    if (go) {
      mOff.animate().alpha(set ? 0f : 1f).setDuration(FILL_MS)
          .setInterpolator(Motion.EASE_OUT).start();
      mOn.animate().alpha(set ? 1f : 0f).setDuration(FILL_MS)
          .setInterpolator(Motion.EASE_OUT).start();

      // Swing only when turning on; turning off just settles back to rest.
      if (set) swing();
      else settle();
    } else {
      if (mMotion != null) mMotion.cancel();
      mSwing.setRotation(0f);
      mOff.setAlpha(set ? 0f : 1f);
      mOn.setAlpha(set ? 1f : 0f);
    }
  }

  // A damped swing: +14, -10, +6, -3 degrees, then back to rest.
  private void swing() {
    if (mMotion != null) mMotion.cancel();
    float[] k = {0f, 0.18f, 0.40f, 0.62f, 0.82f, 1f};
    // Starting from the current angle lets a new swing take over mid-motion without a jump.
    float[] d = {mSwing.getRotation(), 14f, -10f, 6f, -3f, 0f};
    Keyframe[] frames = new Keyframe[k.length];
    for (int i = 0; i < k.length; i++) {
      // The first frame starts from the current rotation.
      frames[i] = Keyframe.ofFloat(k[i], d[i]);
      // A keyframe's interpolator shapes the stretch leading into it, so the first frame has none.
      if (i > 0) frames[i].setInterpolator(new AccelerateDecelerateInterpolator());
    }
    PropertyValuesHolder holder =
        PropertyValuesHolder.ofKeyframe(View.ROTATION, frames);
    mMotion = ObjectAnimator.ofPropertyValuesHolder(mSwing, holder);
    mMotion.setDuration(SWING_MS);
    mMotion.start();
  }

  private void settle() {
    if (mMotion != null) mMotion.cancel();
    // Already at rest, so there is nothing to animate; mMotion keeps the cancelled animator.
    if (mSwing.getRotation() == 0f) return;
    mMotion = ObjectAnimator.ofFloat(mSwing, View.ROTATION, mSwing.getRotation(), 0f);
    mMotion.setDuration(SETTLE_MS);
    mMotion.setInterpolator(Motion.EASE_OUT);
    mMotion.start();
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(
      AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    // Announce as a toggle button with its checked state.
    info.setClassName(ToggleButton.class.getName());
    info.setCheckable(true);
    // Read fresh each time the node is built, so it follows the latest setSet.
    info.setChecked(mSet);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stop a running swing once the view leaves the window.
    if (mMotion != null) mMotion.cancel();
    mSwing.setRotation(0f);
    super.onDetachedFromWindow();
  }
}
