package gg.melnonix.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.DefaultVersion;
import gg.melnonix.mobile.join.DefaultProfiles;

/**
 * Marks the recommended game version with a badge next to its name.
 */
public final class VersionMark {

    private VersionMark() {
    }

    /**
     * A version string with the "recommended" badge appended when it is the recommended version. Any other version
     * comes back unchanged.
     */
    public static CharSequence label(Context context, String version) {
        if (!DefaultVersion.isRecommended(version, DefaultProfiles.recommended())) {
            return version;
        }
        // The space keeps the badge apart from the name; marginStart subtracts its width so the
        // gap stays exact.
        SpannableStringBuilder label = new SpannableStringBuilder(version).append(' ');
        int start = label.length();
        label.append(context.getString(R.string.projects_version_recommended));
        // The span covers only the badge text, so the space before it is drawn as ordinary text.
        label.setSpan(new Badge(context), start, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /** Puts the labelled version into a {@link TextView}; any other view is returned untouched. */
    @Nullable
    public static View mark(@Nullable View name, String version) {
        if (name instanceof TextView) {
            ((TextView) name).setText(label(name.getContext(), version));
        }
        return name;
    }

    /**
     * Draws the badge text on its background, vertically centered on the surrounding line.
     */
    private static final class Badge extends ReplacementSpan {

        private final Drawable background;

        private final TextPaint label;

        private final int padH;

        private final int padV;

        private final int gap;

        Badge(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            background = ContextCompat.getDrawable(context, R.drawable.projects_badge_gold);
            label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            label.setColor(ContextCompat.getColor(context, R.color.projects_gold_300));
            label.setTypeface(ResourcesCompat.getFont(context, R.font.figtree_semibold));
            label.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.5f, dm));
            padH = Math.round(6 * dm.density);
            padV = Math.round(1 * dm.density);
            gap = Math.round(8 * dm.density);
        }

        /**
         * Space before the badge, less the width of the space character already in the text, so the badge sits
         * {@code gap} pixels from the name.
         */
        private int marginStart(Paint paint) {
            // Example: gap 16 px at density 2 and a 9 px space give a 7 px margin. Never negative.
            return Math.max(0, gap - Math.round(paint.measureText(" ")));
        }

        private int width(CharSequence text, int start, int end) {
            // Text width plus padH on both sides.
            return Math.round(label.measureText(text, start, end)) + 2 * padH;
        }

        private int height() {
            Paint.FontMetricsInt fm = label.getFontMetricsInt();
            // Uses top to bottom, the font's full extent, so no glyph pokes out of the background.
            return fm.bottom - fm.top + 2 * padV;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Start from the text's own metrics and widen them so the line is tall enough for the badge.
                paint.getFontMetricsInt(fm);
                // The extra height is split between ascent and descent, with any odd pixel going
                // below. Example: need 5 moves ascent up 2 and descent down 3.
                int need = height() - (fm.descent - fm.ascent);
                if (need > 0) {
                    fm.ascent -= need / 2;
                    fm.descent += need - need / 2;
                    // top and bottom must still enclose the widened ascent and descent.
                    fm.top = Math.min(fm.top, fm.ascent);
                    fm.bottom = Math.max(fm.bottom, fm.descent);
                }
            }
            // The width includes the margin; draw() shifts the badge right by the same amount.
            return marginStart(paint) + width(text, start, end);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            int h = height();

            int left = Math.round(x) + marginStart(paint);
            // Centers the badge on the midpoint of the surrounding text's ascent and descent,
            // measured from baseline y.
            int vis = y + (fm.ascent + fm.descent) / 2 - h / 2;

            // With no drawable, only the text is drawn.
            if (background != null) {
                background.setBounds(left, vis, left + width(text, start, end), vis + h);
                background.draw(canvas);
            }

            // The baseline comes from the badge's own font metrics, not the surrounding text's.
            canvas.drawText(text, start, end, left + padH, vis + padV - label.getFontMetricsInt().top, label);
        }
    }
}
