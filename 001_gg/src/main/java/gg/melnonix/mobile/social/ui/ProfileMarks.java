package gg.melnonix.mobile.social.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.MarkCatalog;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Draws a profile's marks next to names in text views: as a trailing compound
 * drawable, as a list of rows, or embedded in a sentence after the name.
 */
public final class ProfileMarks {
    /**
     * 179 is about 70% of the full alpha of 255.
     */
    private static final int DIMMED_ALPHA = 179;
    private static final int GAP_DP = 4;
    private static final int LIST_GAP_DP = 6;
    private static final int LIST_LINE_GAP_DP = 4;
    private static final int LIST_MARK_DP = 14;

    private ProfileMarks() {}

    /** The marks drawn for a profile; empty when it has none. */
    static List<MarkCatalog.Def> shown(Context c, SocialModel.Profile p) {
        if (p == null || p.marks.isEmpty()) return Collections.emptyList();
        return SocialService.get(c).marks().shown(p.marks);
    }

    /** Whether the device language is Turkish, for mark names and spoken forms. */
    static boolean turkish(Context c) {
        // The first configured locale decides. A missing locale counts as not Turkish.
        Locale l = ConfigurationCompat.getLocales(c.getResources().getConfiguration()).get(0);
        return l != null && "tr".equals(l.getLanguage());
    }

    /**
     * A cache key for a profile's marks: empty when there are none, otherwise
     * the catalog revision plus the profile's marks key.
     */
    public static String key(SocialService s, SocialModel.Profile p) {
        if (p == null || p.marks.isEmpty()) return "";
        // The catalog revision is part of the key, so a catalog update changes the key even when
        // the profile's marks stay the same.
        return s.marks().rev + ":" + p.marksKey();
    }

    /** The profile's name followed by its marks, as read aloud. */
    public static String spoken(Context c, SocialModel.Profile p) {
        return MarkCatalog.spoken(p.name(), shown(c, p), turkish(c));
    }

    /** The explicit content description when one is set, otherwise the visible text. */
    public static CharSequence spoken(TextView v) {
        CharSequence d = v.getContentDescription();
        return d != null ? d : v.getText();
    }

    /** The inline treatment at full opacity, without a badge. */
    public static void inline(TextView v, SocialModel.Profile p, int dp) {
        inline(v, p, dp, false, null);
    }

    /**
     * Shows the first mark as the end compound drawable, dimmed when asked, and
     * sets the spoken label: the text with its marks, plus the badge tag when
     * one is given.
     */
    public static void inline(TextView v, SocialModel.Profile p, int dp,
                              boolean dimmed, SocialModel.Badge b) {
        Context c = v.getContext();
        float den = c.getResources().getDisplayMetrics().density;
        List<MarkCatalog.Def> shown = shown(c, p);
        // Pixel edge of the mark; for example, 16 dp at density 2.75 gives 44 px.
        int edge = Math.round(dp * den);
        Drawable[] cur = v.getCompoundDrawablesRelative();
        Drawable end = cur[2];
        MarkDrawable md = null;
        if (!shown.isEmpty()) {
            MarkCatalog.Def d = shown.get(0);
            // Reuse the current drawable when it already draws this mark at this size.
            md = end instanceof MarkDrawable && ((MarkDrawable) end).draws(d, edge)
                    ? (MarkDrawable) end : MarkDrawable.of(d, dp, den);
        }
        // Drop anything stacked behind the mark; true when that changed it.
        boolean weakened = md != null && md.setTrailing(null, 0);
        if (md != null) {
            md.setAlpha(dimmed ? DIMMED_ALPHA : 255);
            md.anchor(v);
        }
        Drawable d = md;
        if (d != null) {
            // The drawables are set again when the mark is new or its trailing part was dropped,
            // so the view takes up the change in width.
            if (cur[2] != d || weakened) v.setCompoundDrawablesRelative(cur[0], cur[1], d, cur[3]);
            // The padding is compared first so an unchanged padding is not set again.
            if (v.getCompoundDrawablePadding() != Math.round(GAP_DP * den)) v.setCompoundDrawablePadding(Math.round(GAP_DP * den));
        } else if (end instanceof MarkDrawable) {
            // No marks any more: clear only a mark from the end slot.
            v.setCompoundDrawablesRelative(cur[0], cur[1], null, cur[3]);
        }
        // Built from the view's current text, so call this after the text is set. Otherwise the
        // description speaks the old text.
        String spoken = MarkCatalog.spoken(v.getText().toString(), shown, turkish(c));
        // With a badge a description is always set. With neither a badge nor marks it is cleared,
        // and screen readers fall back to the text.
        v.setContentDescription(b != null
                ? c.getString(R.string.projects_badge_row_label, spoken, b.tag)
                : (!shown.isEmpty() ? spoken : null));
    }

    /**
     * Puts a drawable in the end slot. When a mark already sits there, the
     * drawable is stacked behind the mark instead of replacing it.
     */
    public static void endIcon(TextView v, Drawable end, int pad) {
        Drawable[] cur = v.getCompoundDrawablesRelative();
        Drawable merged = cur[2];
        // The padding goes to the mark as the gap before the stacked drawable. Passing null
        // removes what was stacked and keeps the mark.
        if (merged instanceof MarkDrawable) {
            MarkDrawable mark = (MarkDrawable) merged;
            mark.setTrailing(end, pad);
            v.setCompoundDrawablesRelative(cur[0], cur[1], mark, cur[3]);
        } else {
            // A null drawable clears the end slot but leaves the old padding in place.
            v.setCompoundDrawablesRelative(cur[0], cur[1], end, cur[3]);
            if (end != null) v.setCompoundDrawablePadding(pad);
        }
    }

    /** Fills the layout with one row per mark, its icon and name; hidden when there are none. */
    public static void list(LinearLayout out, SocialModel.Profile p) {
        // Old rows are removed first, so repeated calls never stack rows.
        out.removeAllViews();
        Context c = out.getContext();
        List<MarkCatalog.Def> shown = shown(c, p);
        out.setVisibility(shown.isEmpty() ? View.GONE : View.VISIBLE);
        if (shown.isEmpty()) return;
        float den = c.getResources().getDisplayMetrics().density;
        boolean tr = turkish(c);
        for (int i = 0; i < shown.size(); i++) {
            MarkCatalog.Def d = shown.get(i);
            TextView row = new TextView(c);
            row.setText(d.name(tr));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.setTextColor(ContextCompat.getColor(c, R.color.projects_ash_300));
            row.setMaxLines(1);
            row.setEllipsize(TextUtils.TruncateAt.END);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            row.setCompoundDrawablesRelative(MarkDrawable.of(d, LIST_MARK_DP, den), null, null, null);
            row.setCompoundDrawablePadding(Math.round(LIST_GAP_DP * den));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap goes only between rows, not above the first one.
            if (i > 0) lp.topMargin = Math.round(LIST_LINE_GAP_DP * den);
            out.addView(row, lp);
        }
    }

    /**
     * Sets a sentence on the view with the profile's first mark drawn right
     * after the name, and a content description that speaks the marks with
     * the name. Without a mark or a match of the name, the plain sentence is
     * set. Returns the spoken form.
     */
    public static String sentence(TextView name, String text,
                                   SocialModel.Profile p, int dp) {
        Context c = name.getContext();
        float den = c.getResources().getDisplayMetrics().density;
        List<MarkCatalog.Def> shown = shown(c, p);
        // The name is only searched for when there is a mark to draw.
        int nameEnd = p != null && !shown.isEmpty()
                ? nameEnd(text, p.name()) : -1;
        MarkDrawable md = nameEnd >= 0
                ? MarkDrawable.of(shown.get(0), dp, den) : null;
        if (md == null) {
            name.setText(text);
            name.setContentDescription(null);
            return text;
        }
        boolean rtl = name.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The mark replaces a no-break space inserted right after the name.
        SpannableStringBuilder sb = new SpannableStringBuilder(text, 0, nameEnd);
        sb.append('\u00a0');
        // The span covers exactly the inserted character, and its exclusive ends keep neighbouring
        // text out of it.
        sb.setSpan(new MarkSpan(md, Math.round(GAP_DP * den), rtl), nameEnd, nameEnd + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(text, nameEnd, text.length());
        name.setText(sb);
        // Spoken: the name with its marks, then a comma pause before the rest.
        String rest = text.substring(nameEnd);
        String joined = MarkCatalog.spoken(text.substring(0, nameEnd), shown, turkish(c))
                + (rest.startsWith(" ") ? "," : "") + rest;
        name.setContentDescription(joined);
        return joined;
    }

    /**
     * Where the first whole-word match of the name ends in the text; a letter,
     * digit or underscore on either side rules a match out. A possessive suffix
     * after an apostrophe is taken into the name. -1 when there is no match.
     */
    static int nameEnd(String text, String name) {
        if (name == null || name.isEmpty()) return -1;
        // After a rejected match the search resumes one character on, so overlapping matches are
        // tried. For example, "Al" in "Alan and Al" fails at 0 and matches at 9, returning 11.
        for (int i = 0; (i = text.indexOf(name, i)) >= 0; i++) {
            int e = i + name.length();
            // Code points are used so letters outside the BMP on either side also rule a match
            // out.
            boolean left = i == 0 || !inName(text.codePointBefore(i));
            boolean right = e == text.length() || !inName(text.codePointAt(e));
            if (left && right) {
                // For example, "Ana's turn" returns 5, after the "s". An apostrophe not followed
                // by letters is left out, and 3 is returned.
                if (e < text.length() && isApostrophe(text.charAt(e))) {
                    int p = e + 1;
                    while (p < text.length() && Character.isLetter(text.charAt(p))) p++;
                    if (p > e + 1) return p;
                }
                return e;
            }
        }
        return -1;
    }

    private static boolean inName(int cp) {
        return Character.isLetterOrDigit(cp) || cp == '_';
    }

    private static boolean isApostrophe(char ch) { return ch == '\'' || ch == '\u2019'; }

    /** Draws the mark in place of one character, with a gap beside it. */
    private static final class MarkSpan extends ReplacementSpan {
        private final MarkDrawable mMark;
        private final int mGap;
        private final boolean mRtl;
        MarkSpan(MarkDrawable mark, int gap, boolean rtl) { mMark = mark; mGap = gap; mRtl = rtl; }

        @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The paint's own metrics are reported, so the mark does not change the line height.
            if (fm != null) paint.getFontMetricsInt(fm);
            // The reported width includes the gap, so the gap is reserved on the same line in
            // either direction.
            return mGap + mMark.getIntrinsicWidth();
        }

        @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                                   float x, int top, int y, int bottom, Paint paint) {
            // Centered vertically between the text's ascent and descent.
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // The ascent is negative, so with an ascent of -28 and a descent of 8 the center sits
            // 10 px above the baseline.
            float center = y + (fm.ascent + fm.descent) / 2f;
            // LTR: the gap comes first, then the mark; RTL: the mark first.
            int save = canvas.save();
            canvas.translate(mRtl ? x : x + mGap, center - mMark.getIntrinsicHeight() / 2f);
            mMark.draw(canvas);
            // Restored so the translation does not shift the text drawn after the span.
            canvas.restoreToCount(save);
        }
    }
}
