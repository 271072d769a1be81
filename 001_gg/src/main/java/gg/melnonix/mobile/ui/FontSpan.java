package gg.melnonix.mobile.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies one typeface to a text run, for both drawing and measuring.
 */
public final class FontSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public FontSpan(final Typeface typeface) {
        mTypeface = typeface;
    }

    /**
     * Setting the typeface for measuring too keeps line breaks and widths in step with what is
     * drawn.
     */
    @Override
    public void updateDrawState(final TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
