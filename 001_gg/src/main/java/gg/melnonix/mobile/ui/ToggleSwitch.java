/*
 * Mirrors ToggleCheckBox on the framework Switch: a flag raised during touch and click handling
 * gates the haptic.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/** Switch variant of {@link ToggleCheckBox}. */
public class ToggleSwitch extends Switch {
  private boolean mUserAction;

  public ToggleSwitch(Context context) {
    this(context, null);
  }

  public ToggleSwitch(Context context, AttributeSet attrs) {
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
    // The previous value is saved so a nested call doesn't clear the flag early.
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
    final boolean changed = checked != isChecked();
    super.setChecked(checked);
    // Both conditions are needed: a setChecked with the current value, or one from outside touch
    // and click handling, plays nothing.
    if (changed && mUserAction) Haptics.toggle(this, checked);
  }
}
