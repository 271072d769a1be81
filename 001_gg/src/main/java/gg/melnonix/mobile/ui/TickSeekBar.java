package gg.melnonix.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar with haptic feedback: a press when tracking starts and a tick for every user-driven
 * progress change. The caller's listener still receives every callback.
 */
public class TickSeekBar extends AppCompatSeekBar {
  public TickSeekBar(Context context) {
    this(context, null);
  }

  public TickSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Installs the haptic wrapper even when no caller sets a listener.
    setOnSeekBarChangeListener(null);
  }

  @Override
  public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
    // The caller's listener gets wrapped, not replaced.
    super.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Calls to setProgress from code arrive with fromUser false and give no tick.
            if (fromUser) Haptics.tick(bar);
            if (l != null) l.onProgressChanged(bar, progress, fromUser);
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
            Haptics.rowPress(bar);
            if (l != null) l.onStartTrackingTouch(bar);
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
            // Stopping gives no haptic, only the caller's callback.
            if (l != null) l.onStopTrackingTouch(bar);
          }
        });
  }
}
