package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

/**
 * The top bar's end button, showing either a settings gear or a home glyph. Switching between
 * them rotates and scales the outgoing glyph away and the incoming one in.
 *
 * <p>Both glyphs are {@code IMPORTANT_FOR_ACCESSIBILITY_NO}; the button's own content description
 * is what gets read.
 */
public final class TopBarButton extends FrameLayout {
  private final ImageView mSettings;
  private final ImageView mHome;
  private boolean mIsHome;

  public TopBarButton(Context c) {
    this(c, null);
  }

  public TopBarButton(Context c, AttributeSet attrs) {
    super(c, attrs);

    int size = getResources().getDimensionPixelSize(R.dimen.projects_icon);
    ColorStateList tint =
        ColorStateList.valueOf(ContextCompat.getColor(c, R.color.projects_bone_100));

    mSettings = glyph(c, R.drawable.projects_ic_gear_six, tint, size);
    mHome = glyph(c, R.drawable.projects_ic_house, tint, size);
    // Starts on the gear, which matches mIsHome defaulting to false.
    mHome.setAlpha(0f);
    mHome.setVisibility(INVISIBLE);

    setClickable(true);
    setFocusable(true);
    setBackgroundResource(R.drawable.projects_icon_button_ripple);
    setContentDescription(c.getString(R.string.projects_top_settings));
    Press.attach(this, Press.Style.ICON);
  }

  private ImageView glyph(Context c, int res, ColorStateList tint, int size) {
    ImageView v = new ImageView(c);
    v.setImageResource(res);
    v.setImageTintList(tint);
    v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(v, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
    return v;
  }

  /** Idempotent: setting the same state again doesn't replay the motion. */
  public void setHome(boolean home) {
    // Also skips the content description update, which only changes together with the state.
    if (home == mIsHome) return;
    mIsHome = home;
    setContentDescription(
        getContext()
            .getString(home ? R.string.projects_top_home : R.string.projects_top_settings));

    final ImageView in = home ? mHome : mSettings;
    final ImageView out = home ? mSettings : mHome;
    // Off screen, not laid out or with motion disabled, the glyphs snap straight to their end
    // state.
    final boolean animate =
        Motion.enabled(getContext())
            && isAttachedToWindow()
            && isLaidOut()
            && isShown();

    // A cancelled animation does not run its end action, so a pending hide from an interrupted
    // swap is dropped along with its motion.
    in.animate().cancel();
    out.animate().cancel();

    if (!animate) {
      show(in);
      hide(out);
      return;
    }

    // The rotation direction flips depending on which way the swap goes.
    float dir = home ? 1f : -1f;

    // The start delay is reset because this view may have used 40ms last time as the incoming
    // glyph, and the delay carries over.
    out.animate()
        .alpha(0f)
        .rotation(dir * 90f)
        .scaleX(0.6f)
        .scaleY(0.6f)
        .setStartDelay(0)
        .setDuration(140)
        .setInterpolator(Motion.EASE_IN)
        .withEndAction(() -> out.setVisibility(INVISIBLE))
        .start();

    // The incoming glyph starts a little after the outgoing one, rotated and scaled down unless it
    // was still partly visible.
    in.setVisibility(VISIBLE);
    // A glyph caught mid-fade continues from its current pose, so a quick reversal does not jump.
    if (in.getAlpha() == 0f) {
      in.setRotation(-dir * 90f);
      in.setScaleX(0.6f);
      in.setScaleY(0.6f);
    }
    // Starts at 40ms and ends at 280ms, overlapping the 140ms fade-out between 40ms and 140ms.
    in.animate()
        .alpha(1f)
        .rotation(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setStartDelay(40)
        .setDuration(240)
        .setInterpolator(Motion.EASE_OUT)
        .withEndAction(null)
        .start();
  }

  private static void show(View v) {
    v.setVisibility(VISIBLE);
    v.setAlpha(1f);
    v.setRotation(0f);
    v.setScaleX(1f);
    v.setScaleY(1f);
  }

  /**
   * Rotation and scale are left as they are; show resets them before the glyph is seen again.
   */
  private static void hide(View v) {
    v.setVisibility(INVISIBLE);
    v.setAlpha(0f);
  }
}
