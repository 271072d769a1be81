/*
 * Draws a touch button face: a translucent fill and outline on a bevel-inset shape with its
 * top-left and bottom-right corners cut, plus a tinted icon centered on it. The colors turn warmer
 * while the view is pressed or activated. Shape and icon size are rebuilt only in onBoundsChange,
 * so bounds must be set before draw. forKey picks the icon resource for a key code.
 */
package ru.quaravel.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.telvira.pojavlaunch.R;

final class VeilTouchArt extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path bezel = new Path();
    private final Drawable glyph;
    private boolean active;

    VeilTouchArt(Context context, int icon) {
        // mutate() gives this drawable its own state, so the setTint calls in draw do not change
        // other users of the same resource.
        glyph = context.getDrawable(icon).mutate();
    }

    /**
     * Pressed and activated both count as active; a change is reported and redrawn only when the
     * flag actually flips.
     */
    @Override protected boolean onStateChange(int[] states) {
        boolean was = active;
        active = false;
        for (int state : states) if (state == android.R.attr.state_activated ||
                state == android.R.attr.state_pressed) active = true;
        if (active != was) invalidateSelf();
        return active != was;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // Example for 100 by 100 bounds: bevel is 7, the inset rectangle runs from 7 to 93, and
        // edge is 12.25, so each cut corner removes 12.25 along both sides.
        float bevel = Math.min(bounds.width(), bounds.height()) * 0.07f;
        float left = bounds.left + bevel, top = bounds.top + bevel;
        float right = bounds.right - bevel, bottom = bounds.bottom - bevel;
        float edge = bevel * 1.75f;
        bezel.reset();
        bezel.moveTo(left + edge, top);
        bezel.lineTo(right, top);
        bezel.lineTo(right, bottom - edge);
        bezel.lineTo(right - edge, bottom);
        bezel.lineTo(left, bottom);
        bezel.lineTo(left, top + edge);
        bezel.close();
        // glyphSize is a half-size: for 100 by 100 bounds it is round(23.5) = 24, giving a 48 by
        // 48 icon centered at 50,50.
        int glyphSize = Math.round(Math.min(bounds.width(), bounds.height()) * 0.235f);
        int centerX = bounds.centerX(), centerY = bounds.centerY();
        glyph.setBounds(centerX - glyphSize, centerY - glyphSize,
                centerX + glyphSize, centerY + glyphSize);
        // The stroke grows with the bevel (2.24 at 100 by 100) but never drops below one pixel.
        paint.setStrokeWidth(Math.max(1f, bevel * 0.32f));
    }

    @Override public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(active ? 0xc8544938 : 0x9615181d);
        canvas.drawPath(bezel, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(active ? 0xffedc78a : 0xbab9bbc0);
        canvas.drawPath(bezel, paint);
        glyph.setTint(active ? 0xffffdc9f : 0xfff2f1eb);
        glyph.draw(canvas);
    }

    @Override public void setAlpha(int alpha) { glyph.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { glyph.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }

    /**
     * Returns 0 for a key with no icon. For 256 the flag chooses the close icon over the pause
     * icon; install passes the button's displayInMenu value as that flag.
     */
    static int forKey(int key, boolean inventory) {
        switch (key) {
            case -9: return R.drawable.touch_settings_2;
            case -1: return R.drawable.touch_keyboard;
            case 32: return R.drawable.touch_arrow_up_from_line;
            case 84: return R.drawable.touch_message_square;
            case 256:
                if (inventory) return R.drawable.touch_x;
                return R.drawable.touch_pause;
            case 340: return R.drawable.touch_arrow_down_to_line;
            case -4: return R.drawable.touch_package_plus;
            case -3: return R.drawable.touch_sword;
            default: return 0;
        }
    }
}
