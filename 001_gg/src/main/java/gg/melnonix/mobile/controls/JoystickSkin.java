/*
 * Styles a JoystickView for control data whose icon is "stick", then draws four direction chevrons
 * over it. The constructor fixes the knob and base size ratios, and apply copies the fill, ring
 * colour and ring width from the data and repaints. setActive and setDirection hold the touch
 * state that paint and drawOver read, so the ring, knob and chevrons take accent colours only
 * while the stick is active. drawOver is meant to run on the view's canvas after the view has
 * drawn itself.
 */
package gg.melnonix.mobile.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import net.telvira.pojavlaunch.customcontrols.ControlData;

/** Paints a {@link JoystickView}: fill and ring from the control data, knob and direction chevrons. */
public final class JoystickSkin {

  public static final float BASE_RATIO = 0.82f, KNOB_RATIO = 0.27f;
  private static final int KNOB = 0xE6F3EBDD, KNOB_ACTIVE = 0xFFF6D58E, RING_ACTIVE = 0xB3F3EBDD;
  private static final int CHEVRON = 0x6BF3EBDD, CHEVRON_LIT = 0xFFF6D58E;

  private final JoystickView v;
  private final float dp;
  private final Paint chevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path chevron = new Path();

  private int baseFill, baseRing;
  private float ringDp;
  private boolean active;
  private int dir = -1;

  public JoystickSkin(JoystickView view) {
    v = view;
    dp = view.getResources().getDisplayMetrics().density;
    chevronPaint.setStyle(Paint.Style.STROKE);
    chevronPaint.setStrokeCap(Paint.Cap.ROUND);
    chevronPaint.setStrokeJoin(Paint.Join.ROUND);
    v.setButtonSizeRatio(KNOB_RATIO);
    v.setBackgroundSizeRatio(BASE_RATIO);
  }

  public static boolean wants(ControlData d) {
    return d != null && "stick".equals(d.icon);
  }

  public void apply(ControlData d) {
    baseFill = d.bgColor;
    baseRing = d.strokeColor;
    // A stroke width below 1, including 0 or a negative value, still gives a 1 dp ring.
    ringDp = Math.max(1f, d.strokeWidth);
    paint();
  }

  private void paint() {
    v.setBackgroundColor(baseFill);
    int ring = active ? RING_ACTIVE : baseRing;
    // The unsigned shift takes the top byte as an alpha from 0 to 255; a signed shift would go
    // negative for alphas of 0x80 and above, such as RING_ACTIVE's 0xB3.
    v.setBorderAlpha(ring >>> 24);
    v.setBorderColor(ring);
    // The width is in pixels. For example, ringDp 2 at density 2.625 gives round(5.25) = 5 when
    // idle and round(6.5625) = 7 when active.
    v.setBorderWidth(Math.round((active ? ringDp + 0.5f : ringDp) * dp));
    v.setButtonColor(active ? KNOB_ACTIVE : KNOB);
    v.invalidate();
  }

  /** Accented only while active; going idle also clears the lit direction. */
  public void setActive(boolean on) {
    if (active == on) return;
    active = on;
    if (!on) dir = -1;
    paint();
  }

  public void setDirection(int direction) {
    // A repeated direction returns early and skips the redraw.
    if (dir == direction) return;
    dir = direction;
    v.invalidate();
  }

  /** Draws the four direction chevrons over the finished view. */
  public void drawOver(Canvas c) {
    int w = v.getWidth(), h = v.getHeight();
    if (w <= 0 || h <= 0) return;
    float cx = w / 2f, cy = h / 2f;
    // r matches the painted base. For example, a 200x200 px view gives r = 100 * 0.82 = 82, and at
    // dp 2 the chevrons sit 82 - 22 = 60 px from the centre with 9 px arms.
    float r = Math.min(w, h) / 2f * BASE_RATIO;
    float spot = r - 11f * dp;
    float size = 4.5f * dp;
    chevronPaint.setStrokeWidth(2f * dp);

    for (int i = 0; i < 4; i++) {
      boolean lit = active && ControlStyle.chevronLit(dir, i);
      chevronPaint.setColor(lit ? CHEVRON_LIT : CHEVRON);
      // i steps through 0, 90, 180 and 270 degrees, which is right, up, left and down; y is
      // subtracted because screen y grows downward.
      double a = Math.toRadians(i * 90.0);
      float x = cx + (float) Math.cos(a) * spot;
      float y = cy - (float) Math.sin(a) * spot;
      chevron.reset();
      // Chevron opening toward centre, built from the spot along the radial axis.
      float ax = (float) Math.cos(a), ay = (float) -Math.sin(a);
      chevron.moveTo(x - ax * size * .55f - ay * size, y - ay * size * .55f + ax * size);
      chevron.lineTo(x + ax * size * .55f, y + ay * size * .55f);
      chevron.lineTo(x - ax * size * .55f + ay * size, y - ay * size * .55f - ax * size);
      c.drawPath(chevron, chevronPaint);
    }
  }
}
