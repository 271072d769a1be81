/*
 * Applies the ToggleCheckBox pattern to SwitchCompat, so only check flips made while this switch
 * is handling a touch or click play Haptics.toggle.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/** SwitchCompat variant of {@link ToggleCheckBox}. */
public class ToggleSwitchCompat extends SwitchCompat {
  /**
   * Not reset anywhere else; each override puts back the value it found.
   */
  private boolean mUserAction;

  public ToggleSwitchCompat(Context context) {
    this(context, null);
  }

  public ToggleSwitchCompat(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final boolean prev = mUserAction;
    mUserAction = true;
    try {
      return super.onTouchEvent(event);
    } finally {
      mUserAction = prev;
    }
  }

  @Override
  public boolean performClick() {
    final boolean prev = mUserAction;
    mUserAction = true;
    try {
      return super.performClick();
    } finally {
      mUserAction = prev;
    }
  }

  @Override
  public void setChecked(boolean checked) {
    // Taken before super.setChecked changes isChecked.
    final boolean changed = checked != isChecked();
    // Super runs first, so the state is already committed when the haptic plays.
    super.setChecked(checked);
    if (changed && mUserAction) Haptics.toggle(this, checked);
  }
}
