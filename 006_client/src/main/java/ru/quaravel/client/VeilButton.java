/*
 * Draws a round on-screen control button whose look comes from the control's veilIcon string
 * instead of the default text and background. The constructor and setProperties clear the text and
 * background each time properties are applied. onDraw paints a filled disc and an outline ring,
 * then drawIcon strokes or fills the glyph inside it, using one shared Paint and Path.
 */
package ru.quaravel.client;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.buttons.ControlButton;

public final class VeilButton extends ControlButton {
	private static final int ICON = 0xffeef4e6;
	/**
	 * The Paint and Path are reused across draws, so each drawing step sets the style, width and
	 * color it needs.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public VeilButton(ControlLayout layout, ControlData data) {
		super(layout, data);
		setGravity(Gravity.CENTER);
		setBackground(null);
		setText("");
	}

	@Override public void setProperties(ControlData data, boolean reset) {
		// Text and background are cleared again after the superclass applies the new data, then a
		// redraw is requested so the new properties show.
		super.setProperties(data, reset); setText(""); setBackground(null); invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// A control without veilIcon falls back to the default button drawing.
		if (mProperties == null || mProperties.veilIcon == null) { super.onDraw(canvas); return; }
		// A hotbar control draws nothing at all.
		if ("hotbar".equals(mProperties.veilIcon)) return;
		float w = getWidth(), h = getHeight();
		if (w <= 0f || h <= 0f) return;
		// The radius is half the smaller side; a 120 by 80 view gets r 40 centered at (60, 40).
		float cx = w * .5f, cy = h * .5f, r = Math.min(w, h) * .5f;
		// An activated or toggled button gets a brighter fill and a pure white icon.
		boolean on = isActivated() || mIsToggled;
		paint.setStyle(Paint.Style.FILL);
		int b = mProperties.bgColor; paint.setColor(on ? brighter(b) : b);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		// At r 40 the stroke is 2.2 px and the ring radius 38.2, so the stroke's outer edge at
		// 39.3 stays inside the view.
		paint.setStrokeWidth(Math.max(1.5f, r * .055f));
		paint.setColor(mProperties.strokeColor);
		canvas.drawCircle(cx, cy, r * .955f, paint);
		drawIcon(canvas, cx, cy, r * .56f, mProperties.veilIcon, on);
	}

	private static int brighter(int c) {
		// Adds 42 to each color channel, capped at 255, and keeps alpha; red 32, green 54, blue 43
		// become 74, 96 and 85.
		return Color.argb(c >>> 24, Math.min(255, ((c >>> 16) & 255) + 42), Math.min(255, ((c >>> 8) & 255) + 42), Math.min(255, (c & 255) + 42));
	}

	private void drawIcon(Canvas c, float cx, float cy, float s, String kind, boolean on) {
		paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
		// Icon strokes are at least 2 px wide.
		paint.setStrokeWidth(Math.max(2f, s * .22f)); paint.setColor(on ? 0xffffffff : ICON);
		switch (kind) {
			case "attack": c.drawLine(cx - s * .7f, cy - s * .7f, cx + s * .55f, cy + s * .55f, paint); c.drawLine(cx - s * .8f, cy + s * .2f, cx - s * .2f, cy + s * .8f, paint); break;
			// Draws a filled rounded square, then a dark plus sign over it.
			case "place": paint.setStyle(Paint.Style.FILL); RectF cube = new RectF(cx-s, cy-s, cx+s, cy+s); c.drawRoundRect(cube, s*.28f, s*.28f, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.5f, s*.18f)); paint.setColor(0xff243b2c); c.drawLine(cx-s*.48f, cy, cx+s*.48f, cy, paint); c.drawLine(cx, cy-s*.48f, cx, cy+s*.48f, paint); break;
			// Nine filled rounded squares are centered at offsets of minus g, zero and plus g on
			// each axis.
			case "inventory": paint.setStyle(Paint.Style.FILL); float g=s*.64f, ss=s*.42f; for(int y=-1;y<=1;y++) for(int x=-1;x<=1;x++){RectF rr=new RectF(cx+x*g-ss, cy+y*g-ss, cx+x*g+ss, cy+y*g+ss); c.drawRoundRect(rr,ss*.35f,ss*.35f,paint);} break;
			case "jump": c.drawLine(cx-s,cy+s*.28f,cx,cy-s*.52f,paint); c.drawLine(cx,cy-s*.52f,cx+s,cy+s*.28f,paint); c.drawLine(cx-s*.55f,cy+s*.75f,cx+s*.55f,cy+s*.75f,paint); break;
			case "flyup": c.drawLine(cx-s,cy+s*.40f,cx,cy-s*.50f,paint); c.drawLine(cx,cy-s*.50f,cx+s,cy+s*.40f,paint); break;
			case "sneak": c.drawLine(cx-s,cy-s*.28f,cx,cy+s*.52f,paint); c.drawLine(cx,cy+s*.52f,cx+s,cy-s*.28f,paint); c.drawLine(cx-s*.55f,cy-s*.75f,cx+s*.55f,cy-s*.75f,paint); break;
			case "flydown": c.drawLine(cx-s,cy-s*.40f,cx,cy+s*.50f,paint); c.drawLine(cx,cy+s*.50f,cx+s,cy-s*.40f,paint); break;
			case "chat": paint.setStyle(Paint.Style.STROKE); RectF bubble = new RectF(cx-s,cy-s*.72f,cx+s,cy+s*.42f); c.drawRoundRect(bubble,s*.34f,s*.34f,paint); path.reset(); path.moveTo(cx-s*.42f,cy+s*.40f); path.lineTo(cx-s*.16f,cy+s*.82f); path.lineTo(cx-s*.02f,cy+s*.40f); c.drawPath(path,paint); paint.setStyle(Paint.Style.FILL); c.drawCircle(cx-s*.38f,cy-s*.12f,s*.11f,paint); c.drawCircle(cx,cy-s*.12f,s*.11f,paint); c.drawCircle(cx+s*.38f,cy-s*.12f,s*.11f,paint); break;
			case "menu": c.drawLine(cx-s,cy-s*.62f,cx+s,cy-s*.62f,paint); c.drawLine(cx-s,cy,cx+s,cy,paint); c.drawLine(cx-s,cy+s*.62f,cx+s,cy+s*.62f,paint); break;
			case "close": c.drawLine(cx-s*.7f,cy-s*.7f,cx+s*.7f,cy+s*.7f,paint); c.drawLine(cx+s*.7f,cy-s*.7f,cx-s*.7f,cy+s*.7f,paint); break;
			// Any unknown icon name draws a small circle.
			default: c.drawCircle(cx,cy,s*.5f,paint); break;
		}
	}
}
