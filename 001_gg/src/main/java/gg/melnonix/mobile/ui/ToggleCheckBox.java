/*
 * Raises a per-instance flag around touch and click handling, and setChecked plays Haptics.toggle
 * only when the state flips while that flag is up.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * CheckBox that plays a haptic on a *user-initiated* check change only; programmatic changes stay
 * silent.
 */
public class ToggleCheckBox extends AppCompatCheckBox {
  /**
   * True only while onTouchEvent or performClick runs on this view.
   */
  private boolean mUserAction;

  public ToggleCheckBox(Context context) {
    this(context, null);
  }

  public ToggleCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final boolean prev = mUserAction;
    mUserAction = true;
    try {
      return super.onTouchEvent(event);
    } finally {
      // Restoring the saved value rather than false keeps the flag up for a nested call.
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
    // Compared before super.setChecked, because afterwards isChecked already equals checked.
    final boolean changed = checked != isChecked();
    super.setChecked(checked);
    if (changed && mUserAction) Haptics.toggle(this, checked);
  }
}
