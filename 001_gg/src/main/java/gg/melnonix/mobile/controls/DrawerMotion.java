/*
 * Animates a list of drawer rows opening and closing around an anchor view. reveal cancels running
 * animations, clears the leaving tag, and shows each row; with motion it fades and scales the rows
 * in from 92% about the anchor's centre, staggered per row. conceal tags visible rows as leaving
 * and fades them to 96%, hiding each at the end only if StillClosed still reports closed. Opacity
 * supplies each row's resting alpha, and without motion both paths jump straight to rest.
 */
package gg.melnonix.mobile.controls;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;

import java.util.List;

public final class DrawerMotion {
    static final long ENTER_MS = 180L;
    static final long EXIT_MS = 110L;
    static final long STAGGER_MS = 12L;
    static final float FROM_SCALE = 0.92f;
    private static final Interpolator EASE_OUT = new PathInterpolator(0.23f, 1f, 0.32f, 1f);

    private DrawerMotion() {}

    public static void reveal(View anchor, List<? extends View> rows, Opacity opacity) {
        boolean motion = Motion.enabled(anchor.getContext());
        float pivotX = anchor.getX() + anchor.getWidth() / 2f;
        float pivotY = anchor.getY() + anchor.getHeight() / 2f;
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            float alpha = opacity.of(row);
            row.animate().cancel();
            row.setTag(R.id.projects_drawer_leaving, null);
            row.setVisibility(View.VISIBLE);
            if (!motion) {
                rest(row, alpha);
                continue;
            }
            // The pivot is converted to row-local coordinates so every row grows out of the
            // anchor's centre; an anchor centre at x 200 and a row at x 150 give pivotX 50.
            row.setPivotX(pivotX - row.getX());
            row.setPivotY(pivotY - row.getY());
            row.setAlpha(0f);
            row.setScaleX(FROM_SCALE);
            row.setScaleY(FROM_SCALE);
            // Row i starts i times 12 ms late, so the tenth row waits 108 ms.
            row.animate().alpha(alpha).scaleX(1f).scaleY(1f)
                    .setStartDelay(i * STAGGER_MS).setDuration(ENTER_MS)
                    .setInterpolator(EASE_OUT).withLayer();
        }
    }

    public static void conceal(View anchor, List<? extends View> rows, Opacity opacity,
                        StillClosed stillClosed) {
        boolean motion = Motion.enabled(anchor.getContext());
        for (View row : rows) {
            float alpha = opacity.of(row);
            row.animate().cancel();
            // Rows that are already hidden, and every row under reduced motion, go away at once.
            if (!motion || row.getVisibility() != View.VISIBLE) {
                row.setTag(R.id.projects_drawer_leaving, null);
                row.setVisibility(View.GONE);
                rest(row, alpha);
                continue;
            }
            row.setTag(R.id.projects_drawer_leaving, Boolean.TRUE);
            row.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f)
                    .setStartDelay(0L).setDuration(EXIT_MS)
                    .setInterpolator(EASE_OUT).withLayer()
                    .withEndAction(() -> {
                        row.setTag(R.id.projects_drawer_leaving, null);
                        // The row is hidden only if the caller still reports the drawer closed
                        // when the exit ends.
                        if (stillClosed.closed()) row.setVisibility(View.GONE);
                        // Alpha and scale are restored so a later reveal or static display starts
                        // from rest.
                        rest(row, alpha);
                    });
        }
    }

    public static boolean isLeaving(View row) {
        return Boolean.TRUE.equals(row.getTag(R.id.projects_drawer_leaving));
    }

    public static void rest(View row, float alpha) {
        row.setAlpha(alpha);
        row.setScaleX(1f);
        row.setScaleY(1f);
    }

    public interface Opacity { float of(View row); }
    public interface StillClosed { boolean closed(); }
}
