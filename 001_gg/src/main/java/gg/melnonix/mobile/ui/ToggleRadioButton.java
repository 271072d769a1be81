/*
 * Same scheme as ToggleCheckBox on a radio button: checks made during this button's touch or click
 * handling buzz, while setChecked from other code stays silent.
 */
package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatRadioButton;

/** RadioButton variant of {@link ToggleCheckBox}. */
public class ToggleRadioButton extends AppCompatRadioButton {
  private boolean mUserAction;

  public ToggleRadioButton(Context context) {
    this(context, null);
  }

  public ToggleRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final boolean prev = mUserAction;
    // Raising the flag before super lets any setChecked it triggers see a user action.
    mUserAction = true;
    try {
      return super.onTouchEvent(event);
    } finally {
      // The finally restores the flag even when super.onTouchEvent throws.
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
    final boolean changed = checked != isChecked();
    super.setChecked(checked);
    if (changed && mUserAction) Haptics.toggle(this, checked);
  }
}
