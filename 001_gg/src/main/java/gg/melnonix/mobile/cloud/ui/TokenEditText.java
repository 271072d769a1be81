/*
 * Keeps placeholder chips in step with the text. After every edit, and when `setNames` is called,
 * all Chip spans are removed. A new one is then set over each placeholder that
 * `CloudPlaceholders.tokens` finds and that `mNames` has a name for. Chip is a ReplacementSpan, so
 * the field draws the name in place of the placeholder characters while the Editable still holds
 * them.
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.widget.EditText;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudPlaceholders;

/**
 * A reply field that shows its placeholders ({@code {u}}, {@code {1}}…) as named chips, e.g.
 * "sender" or "part 1", while the text itself keeps the placeholders.
 */
public class TokenEditText extends EditText {

    /** The chip name of a placeholder: part 0 is the sender, n the pattern's group n. */
    public interface Names {
        String name(int part);
    }

    /**
     * Without names no chips are shown.
     */
    private Names mNames;

    public TokenEditText(Context context) {
        super(context);
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                chips(s);
            }
        });
    }

    public void setNames(Names names) {
        mNames = names;
        // Applies the new names to text already in the field.
        if (getText() != null) chips(getText());
    }

    private void chips(Editable text) {
        // Starting with no chips keeps them from stacking up or outliving an edited placeholder.
        for (Chip chip : text.getSpans(0, text.length(), Chip.class)) text.removeSpan(chip);
        if (mNames == null) return;
        String plain = text.toString();
        for (CloudPlaceholders.Token token : CloudPlaceholders.tokens(plain)) {
            // The chip covers the token up to and including the next closing brace. With no brace
            // after it, `indexOf` gives -1, end becomes 0, and the token is skipped.
            int end = plain.indexOf('}', token.at) + 1;
            if (end <= token.at) continue;
            String name = mNames.name(token.part);
            // Placeholders with no name stay as plain text.
            if (name == null) continue;
            // Exclusive at both ends, so text typed right beside a chip is not pulled into it.
            text.setSpan(new Chip(name), token.at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Draws a placeholder as a rounded gold chip with its name. */
    private final class Chip extends ReplacementSpan {
        private final String mName;

        Chip(String name) {
            mName = name;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Reserves the name's width plus 6 dp padding on each side, the same space that `draw`
            // fills.
            return Math.round(paint.measureText(mName)) + CloudUi.dp(getContext(), 12);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            int pad = CloudUi.dp(getContext(), 6);
            float width = paint.measureText(mName) + 2 * pad;
            // The paint is shared with the surrounding text, so its colour is restored after
            // drawing.
            int color = paint.getColor();
            paint.setColor(CloudUi.color(getContext(), R.color.projects_obsidian_700));
            // The background is inset 2 px at top and bottom, and its corner radius equals the
            // padding.
            canvas.drawRoundRect(new RectF(x, top + 2, x + width, bottom - 2), pad, pad, paint);
            paint.setColor(CloudUi.color(getContext(), R.color.projects_gold_300));
            canvas.drawText(mName, x + pad, y, paint);
            paint.setColor(color);
        }
    }
}
