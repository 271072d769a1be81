/*
 * Builds every view of the cloud screens in code from static factories that all draw colours and
 * fonts from the same resources: rounded shapes for cards, buttons and notices, text styles,
 * pickers, inputs and rows. Most factories return plain platform views, but Field, Row and
 * StateLine keep references to their inner views so a caller can later change an error, a line, a
 * count or a status without rebuilding. Pickers keep their selection inside the views they build
 * and report taps through the Toggle and Pick callbacks. Sizes are given in dp or sp and converted
 * per call with dp().
 */
package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.ui.PixelSpriteDrawable;
import gg.melnonix.mobile.ui.PixelSprites;

/**
 * The views the cloud screens (and the phone AFK and crew screens) are built from, in code: text,
 * cards, rows, fields, switches, segmented pickers, notices and the status line. One look for all
 * of them: dark cards, bone text, gold for what acts.
 */
public final class CloudUi {

    /** A switch was flipped. */
    public interface Toggle {
        void changed(boolean on);
    }

    /** A choice was picked, by index. */
    public interface Pick {
        void picked(int index);
    }

    private CloudUi() {
    }

    // -- Units, colours, fonts -------------------------------------------------------------

    public static int dp(Context context, float value) {
        // Rounds to whole pixels: at density 2.625, 16dp is 42px and 1dp is 3px; at density 0.75,
        // 1dp rounds to 1px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int color(Context context, int res) {
        return ContextCompat.getColor(context, res);
    }

    /** The font resource, or the default typeface if it can't be loaded. */
    public static Typeface font(Context context, int font) {
        Typeface typeface = ResourcesCompat.getFont(context, font);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    public static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** A zero-width share of a horizontal row. */
    public static LinearLayout.LayoutParams weight(float weight) {
        // Width 0 with a weight lets the row share its free space by weight; two weight(1f)
        // children get half each.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    /** A drawable tinted and sized for a compound slot. */
    public static Drawable tinted(Context context, int drawable, int colorRes, float sizeDp) {
        // mutate() gives this drawable its own state, so tinting it doesn't recolour other
        // drawables loaded from the same resource. Bounds are set because compound drawables are
        // drawn at their bounds.
        Drawable d = ContextCompat.getDrawable(context, drawable).mutate();
        d.setTint(color(context, colorRes));
        int size = dp(context, sizeDp);
        d.setBounds(0, 0, size, size);
        return d;
    }

    /**
     * strokeRes 0 means no border. The stroke is at least one pixel, so it stays visible on
     * densities where 1dp would round to 0.
     */
    private static GradientDrawable shape(Context context, int fillRes, int strokeRes, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color(context, fillRes));
        if (strokeRes != 0) shape.setStroke(Math.max(1, dp(context, 1)), color(context, strokeRes));
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    // -- Text ------------------------------------------------------------------------------

    public static TextView text(Context context, CharSequence text, float sp, int colorRes, boolean bold) {
        // Every text helper starts here: size in sp, colour by resource, and the semibold or
        // regular face.
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color(context, colorRes));
        view.setTypeface(font(context, bold ? R.font.figtree_semibold : R.font.figtree_regular));
        return view;
    }

    /** A number or short value set in the display face. */
    public static TextView figure(Context context, CharSequence text, float sp, int colorRes) {
        // Starts from the regular text style and swaps the face for the display font.
        TextView view = text(context, text, sp, colorRes, false);
        view.setTypeface(font(context, R.font.tektur_semibold));
        return view;
    }

    /** A clock time with even-width digits, so a ticking time doesn't jump. */
    public static TextView time(Context context, float sp, int colorRes) {
        // tnum turns on the font's tabular figures; the text starts empty for the caller to set.
        TextView view = text(context, "", sp, colorRes, false);
        view.setFontFeatureSettings("tnum");
        view.setSingleLine(true);
        return view;
    }

    /** A small explaining line under a block. */
    public static TextView note(Context context, CharSequence text) {
        TextView view = text(context, text, 13, R.color.projects_ash_300, false);
        // The 8dp side padding lines the note up with section headings.
        view.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
        view.setLayoutParams(matchWrap());
        return view;
    }

    /** A heading above a card. */
    public static TextView section(Context context, CharSequence text) {
        TextView view = text(context, text, 13, R.color.projects_ash_400, true);
        // Uppercase with wide letter spacing and marked as a heading for accessibility; the 20dp
        // top padding separates it from the card above.
        view.setAllCaps(true);
        view.setLetterSpacing(0.06f);
        view.setPadding(dp(context, 8), dp(context, 20), dp(context, 8), dp(context, 8));
        view.setAccessibilityHeading(true);
        view.setLayoutParams(matchWrap());
        return view;
    }

    /** Marks a status text as a warning (a small sign before it), or takes the mark away. */
    public static void warnMark(TextView view, boolean warn) {
        // The sign goes at the start of the text, tinted gold at 14dp; passing false clears both
        // the drawable and its padding.
        Context context = view.getContext();
        Drawable mark = warn ? tinted(context, R.drawable.projects_ic_warning, R.color.projects_gold_300, 14) : null;
        view.setCompoundDrawablesRelative(mark, null, null, null);
        view.setCompoundDrawablePadding(warn ? dp(context, 4) : 0);
    }

    // -- Blocks ----------------------------------------------------------------------------

    /** A card that rows go in. */
    public static LinearLayout group(Context context) {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        // No border and 10dp corners; the rows added later bring their own padding.
        group.setBackground(shape(context, R.color.projects_obsidian_800, 0, 10));
        group.setLayoutParams(matchWrap());
        return group;
    }

    /** Adds rows to a card with a divider between each two. */
    public static void fill(LinearLayout group, List<View> rows) {
        // Dividers go only between rows: three rows give row, divider, row, divider, row, and an
        // empty list adds nothing.
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) group.addView(rowDivider(group.getContext()));
            group.addView(rows.get(i));
        }
    }

    /** A hairline between rows that carry an icon: it starts past the icon. */
    public static View rowDivider(Context context) {
        // The 50dp start margin equals a row's 16dp start padding, 22dp icon and 12dp gap, so the
        // line begins under the title.
        View line = hairline(context);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();
        lp.setMarginStart(dp(context, 50));
        return line;
    }

    /** A hairline between text-only rows. */
    public static View textDivider(Context context) {
        // 16dp on both sides matches the side padding of the text-only rows that choices() builds.
        View line = hairline(context);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();
        lp.setMarginStart(dp(context, 16));
        lp.setMarginEnd(dp(context, 16));
        return line;
    }

    private static View hairline(Context context) {
        View line = new View(context);
        line.setBackgroundColor(color(context, R.color.projects_obsidian_700));
        // At least one pixel tall, as with shape strokes.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1))));
        return line;
    }

    /** Empty room of a fixed size, for either direction of a row. */
    public static View gap(Context context, float dp) {
        // The same size in both directions, so it spaces out a vertical list or a horizontal row
        // alike.
        View gap = new View(context);
        int size = dp(context, dp);
        gap.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return gap;
    }

    /** A spinner while something loads. */
    public static View loading(Context context) {
        FrameLayout box = new FrameLayout(context);
        // The spinner is a fixed 36dp and centred; 48dp of padding above and below gives the page
        // its height while it loads.
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(color(context, R.color.projects_gold_300)));
        box.addView(spinner, new FrameLayout.LayoutParams(dp(context, 36), dp(context, 36), Gravity.CENTER));
        box.setPadding(0, dp(context, 48), 0, dp(context, 48));
        box.setLayoutParams(matchWrap());
        return box;
    }

    /** A centred picture and words for an empty, failed or signed-out page; buttons go below. */
    public static LinearLayout empty(Context context, PixelSprites.Sprite sprite, CharSequence words) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(context, 24), dp(context, 40), dp(context, 24), dp(context, 24));
        // The art is hidden from accessibility; the words below it carry the meaning.
        ImageView art = new ImageView(context);
        art.setImageDrawable(new PixelSpriteDrawable(sprite, false));
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(art, new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72)));
        TextView text = text(context, words, 15, R.color.projects_bone_100, false);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = matchWrap();
        lp.topMargin = dp(context, 14);
        lp.bottomMargin = dp(context, 10);
        box.addView(text, lp);
        box.setLayoutParams(matchWrap());
        return box;
    }

    /** A framed notice with an icon in the colour that tells what it is. */
    public static View notice(Context context, int iconRes, int colorRes, CharSequence words) {
        // The icon and the border share the colour given, so one resource sets the notice's kind
        // while the text stays bone.
        TextView text = text(context, words, 14, R.color.projects_bone_100, false);
        text.setCompoundDrawablesRelative(tinted(context, iconRes, colorRes, 20), null, null, null);
        text.setCompoundDrawablePadding(dp(context, 10));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        text.setBackground(shape(context, R.color.projects_obsidian_800, colorRes, 10));
        LinearLayout.LayoutParams lp = matchWrap();
        lp.topMargin = dp(context, 10);
        lp.bottomMargin = dp(context, 4);
        text.setLayoutParams(lp);
        return text;
    }

    // -- Buttons ---------------------------------------------------------------------------

    public static Button button(Context context, CharSequence text, boolean primary, View.OnClickListener click) {
        // Text is kept as given rather than forced to uppercase, and the 46dp minimum height sets
        // the touch size.
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setMinHeight(dp(context, 46));
        styleButton(context, button, primary);
        button.setOnClickListener(click);
        return button;
    }

    /** Gold for the main action, a framed dark button for the others; dimmed when disabled. */
    public static void styleButton(Context context, Button button, boolean primary) {
        button.setTypeface(font(context, R.font.figtree_semibold));
        // The disabled entry comes first because a colour state list takes the first matching
        // entry, and the empty set matches everything.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{color(context, R.color.projects_ash_400),
                        color(context, primary ? R.color.projects_on_gold : R.color.projects_bone_100)}));
        GradientDrawable face = primary
                ? shape(context, R.color.projects_gold_400, 0, 8)
                : shape(context, R.color.projects_obsidian_800, R.color.projects_obsidian_600, 8);
        GradientDrawable off = shape(context, R.color.projects_obsidian_700, 0, 8);
        // StateListDrawable also takes the first matching state, so disabled wins over pressed and
        // the empty default has to come last.
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled}, off);
        states.addState(new int[]{android.R.attr.state_pressed},
                shape(context, primary ? R.color.projects_gold_300 : R.color.projects_obsidian_700, 0, 8));
        states.addState(new int[]{}, face);
        button.setBackground(states);
        // Removing the state animator drops the platform button's raise on press, keeping the flat
        // face.
        button.setStateListAnimator(null);
    }

    /** A flat button in gold text. */
    public static Button textButton(Context context, CharSequence text, View.OnClickListener click) {
        // Built with the borderless style, whose background the ripple resource then replaces;
        // both minimums are set because TextView and View each keep their own minimum height.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(font(context, R.font.figtree_semibold));
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{color(context, R.color.projects_ash_400), color(context, R.color.projects_gold_300)}));
        button.setBackgroundResource(R.drawable.projects_row_ripple);
        button.setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6));
        button.setMinHeight(dp(context, 40));
        button.setMinimumHeight(dp(context, 40));
        button.setOnClickListener(click);
        return button;
    }

    /** A link to the vendor's site: a text button with an outward arrow. */
    public static Button siteLink(Context context, CharSequence text, View.OnClickListener click) {
        // The caret sits at the end of the text; the click stays the one given to textButton().
        Button button = textButton(context, text, click);
        button.setCompoundDrawablesRelative(null, null,
                tinted(context, R.drawable.projects_ic_caret_right, R.color.projects_gold_300, 16), null);
        button.setCompoundDrawablePadding(dp(context, 6));
        return button;
    }

    /** The Discord sign-in button, in Discord's blurple. */
    public static View discordButton(Context context, CharSequence text, View.OnClickListener click) {
        // Starts from a primary button for its font, size, height and click, then replaces the
        // state-list background with one flat rounded face in a fixed colour, sets fixed white
        // text and 20dp side padding with no vertical padding.
        Button button = button(context, text, true, click);
        GradientDrawable face = new GradientDrawable();
        face.setColor(0xFF5865F2);
        face.setCornerRadius(dp(context, 8));
        button.setBackground(face);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(dp(context, 20), 0, dp(context, 20), 0);
        return button;
    }

    // -- Switches and pickers --------------------------------------------------------------

    public static SwitchCompat toggle(Context context, CharSequence label, boolean on, Toggle changed) {
        SwitchCompat view = new SwitchCompat(context);
        view.setText(label);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(color(context, R.color.projects_bone_100));
        view.setTypeface(font(context, R.font.figtree_regular));
        view.setChecked(on);
        // Thumb and track each have a checked colour and a default; the empty state set comes last
        // so it only applies when unchecked.
        view.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color(context, R.color.projects_gold_300), color(context, R.color.projects_ash_300)}));
        view.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color(context, R.color.projects_gold_600), color(context, R.color.projects_obsidian_600)}));
        // The 16dp start padding and 52dp minimum height match the rows, so a switch lines up with
        // them inside a card.
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 12), dp(context, 12));
        view.setMinHeight(dp(context, 52));
        view.setLayoutParams(matchWrap());
        // Only the user's flips are reported, after the initial state is set.
        view.setOnCheckedChangeListener((button, checked) -> changed.changed(checked));
        return view;
    }

    /** Side-by-side segments, one of them chosen. */
    public static LinearLayout segmented(Context context, CharSequence[] labels, int selected, Pick pick) {
        // The box is a framed track with a 3dp inset, and each segment gets an equal weight, so
        // two labels split the width in half.
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setBackground(shape(context, R.color.projects_obsidian_900, R.color.projects_obsidian_700, 8));
        int pad = dp(context, 3);
        box.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView segment = text(context, labels[i], 14, R.color.projects_ash_300, true);
            segment.setGravity(Gravity.CENTER);
            // Long labels wrap to two lines and then end in an ellipsis.
            segment.setMaxLines(2);
            segment.setEllipsize(TextUtils.TruncateAt.END);
            segment.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
            segment.setMinHeight(dp(context, 40));
            // A tap restyles the segments first and then reports, even when the tapped segment was
            // already chosen.
            segment.setOnClickListener(v -> {
                selectSegment(box, index);
                pick.picked(index);
            });
            box.addView(segment, weight(1f));
        }
        // A selected index out of range, such as -1, leaves every segment unchosen.
        selectSegment(box, selected);
        LinearLayout.LayoutParams lp = matchWrap();
        lp.topMargin = dp(context, 6);
        lp.bottomMargin = dp(context, 6);
        box.setLayoutParams(lp);
        return box;
    }

    /** Shows the segment at {@code index} as chosen (no callback). */
    public static void selectSegment(LinearLayout segments, int index) {
        // Works by child position, since segmented() adds nothing but segments; the chosen one
        // gets a raised background and gold text, the rest lose both.
        Context context = segments.getContext();
        for (int i = 0; i < segments.getChildCount(); i++) {
            View child = segments.getChildAt(i);
            boolean on = i == index;
            child.setSelected(on);
            child.setBackground(on ? shape(context, R.color.projects_obsidian_700, 0, 6) : null);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color(context, on ? R.color.projects_gold_300 : R.color.projects_ash_300));
            }
        }
    }

    /** A list of one-of choices; a tap on the chosen one is not reported again. */
    public static LinearLayout choices(Context context, CharSequence[] labels, int selected, Pick pick) {
        // Passes again as false.
        return choices(context, labels, selected, false, pick);
    }

    /**
     * A list of one-of choices, each a row with a check when chosen. With {@code again} a tap on
     * the chosen row is reported too.
     */
    public static LinearLayout choices(Context context, CharSequence[] labels, int selected, boolean again, Pick pick) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(matchWrap());
        // The selection lives in a one-element array so each row's click lambda can read and
        // change it.
        int[] chosen = {selected};
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // A divider goes before every row but the first, so child positions and choice indexes
            // differ.
            if (i > 0) box.addView(textDivider(context));
            TextView row = text(context, labels[i], 15, R.color.projects_bone_100, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Each row is at least 48dp tall and shows the ripple when tapped.
            row.setMinHeight(dp(context, 48));
            row.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
            row.setBackgroundResource(R.drawable.projects_row_ripple);
            row.setOnClickListener(v -> {
                // Without again, a tap on the chosen row returns before restyling or reporting.
                if (chosen[0] == index && !again) return;
                chosen[0] = index;
                markChoice(box, index);
                pick.picked(index);
            });
            box.addView(row, matchWrap());
        }
        // A selected of -1 leaves every row without a check until one is tapped.
        markChoice(box, selected);
        return box;
    }

    private static void markChoice(LinearLayout box, int index) {
        // Counts only TextView children, skipping the plain divider views: children row, divider,
        // row, divider, row put choice 2 at child 4.
        Context context = box.getContext();
        int n = 0;
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            boolean on = n++ == index;
            TextView row = (TextView) child;
            row.setSelected(on);
            row.setCompoundDrawablesRelative(null, null,
                    on ? tinted(context, R.drawable.projects_ic_check, R.color.projects_gold_300, 18) : null, null);
        }
    }

    // -- Fields ----------------------------------------------------------------------------

    public static Field field(Context context, CharSequence label, String value, String hint, int inputType) {
        return new Field(context, label, value, hint, inputType);
    }

    /** A labelled text input with a help line that an error replaces. */
    public static final class Field {
        /**
         * view is the whole field to add to a layout; label and input are open to callers, while
         * the input line and help text are changed only through unit(), setHelp() and setError().
         */
        public final LinearLayout view;
        public final TextView label;
        public final EditText input;
        private final LinearLayout mLine;
        private final TextView mHelp;
        private String mHelpText;
        private String mError;

        Field(Context context, CharSequence labelText, String value, String hint, int inputType) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
            view.setLayoutParams(matchWrap());
            label = text(context, labelText, 13, R.color.projects_ash_300, true);
            view.addView(label, matchWrap());
            mLine = new LinearLayout(context);
            mLine.setOrientation(LinearLayout.HORIZONTAL);
            mLine.setGravity(Gravity.CENTER_VERTICAL);
            input = new EditText(context);
            // An input type of 0 falls back to plain text.
            input.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
            input.setText(value);
            input.setHint(hint);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            input.setTextColor(color(context, R.color.projects_bone_100));
            input.setHintTextColor(color(context, R.color.projects_ash_500));
            input.setTypeface(font(context, R.font.figtree_regular));
            input.setBackgroundResource(R.drawable.projects_input);
            input.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
            // The label also becomes the input's content description, so screen readers name the
            // input.
            if (labelText != null) input.setContentDescription(labelText);
            // The input takes the line's free width by weight, leaving room for a unit added
            // later.
            mLine.addView(input, weight(1f));
            LinearLayout.LayoutParams lineLp = matchWrap();
            lineLp.topMargin = dp(context, 6);
            view.addView(mLine, lineLp);
            mHelp = text(context, "", 12.5f, R.color.projects_ash_400, false);
            // The help line starts hidden until show() has words for it.
            mHelp.setVisibility(View.GONE);
            LinearLayout.LayoutParams helpLp = matchWrap();
            helpLp.topMargin = dp(context, 4);
            view.addView(mHelp, helpLp);
        }

        public String value() {
            // Never null: a missing text reads as empty.
            return input.getText() == null ? "" : input.getText().toString();
        }

        /** Shows an error in place of the help line; null takes it away. */
        public void setError(String error) {
            mError = error;
            show();
        }

        /**
         * Help shows only while no error does; help set during an error is kept for when the error
         * clears.
         */
        public void setHelp(String help) {
            mHelpText = help;
            show();
        }

        /** A unit after the input ("seconds"). */
        public Field unit(String unit) {
            // The unit keeps its natural width after the input, and the same field is returned so
            // calls can be chained.
            TextView text = text(view.getContext(), unit, 14, R.color.projects_ash_300, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(dp(view.getContext(), 10));
            mLine.addView(text, lp);
            return this;
        }

        private void show() {
            Context context = view.getContext();
            // A non-empty error replaces the help words and turns the line flare, while an empty
            // string counts as no error. With no words at all the line hides, and the input is
            // marked activated only while an error shows.
            boolean error = mError != null && !mError.isEmpty();
            String words = error ? mError : mHelpText;
            mHelp.setText(words);
            mHelp.setTextColor(color(context, error ? R.color.projects_flare_400 : R.color.projects_ash_400));
            mHelp.setVisibility(words == null || words.isEmpty() ? View.GONE : View.VISIBLE);
            input.setActivated(error);
        }
    }

    // -- Rows ------------------------------------------------------------------------------

    /** A row: icon, title with an optional line under it, and a count or value at the end. */
    public static Row row(Context context, int iconRes, CharSequence title, View.OnClickListener click) {
        return new Row(context, iconRes, title, click);
    }

    /** A row that shows its current value at the end. */
    public static Row valueRow(Context context, CharSequence title, String value, View.OnClickListener click) {
        // No icon; the end slot used for counts carries the value instead, in bone rather than
        // gold.
        Row row = new Row(context, 0, title, click);
        row.count.setText(value);
        row.count.setVisibility(View.VISIBLE);
        row.count.setTextColor(color(context, R.color.projects_bone_100));
        return row;
    }

    /** A label and a figure, read-only. */
    public static Row figureRow(Context context, CharSequence label, CharSequence value) {
        // A null click makes the row read-only, with no ripple and no focus.
        Row row = new Row(context, 0, label, null);
        row.count.setText(value);
        row.count.setTypeface(font(context, R.font.tektur_semibold));
        row.count.setTextColor(color(context, R.color.projects_bone_100));
        row.count.setVisibility(View.VISIBLE);
        return row;
    }

    /** "Add …" in gold with a plus sign. */
    public static Row addRow(Context context, CharSequence title, View.OnClickListener click) {
        // The plus icon and the title are both tinted gold, overriding the grey tint Row gives
        // icons.
        Row row = new Row(context, R.drawable.projects_ic_plus, title, click);
        row.title.setTextColor(color(context, R.color.projects_gold_300));
        row.mIcon.setImageTintList(ColorStateList.valueOf(color(context, R.color.projects_gold_300)));
        return row;
    }

    /** A row that does something rather than open a page. */
    public static Row actionRow(Context context, int iconRes, CharSequence title, View.OnClickListener click) {
        Row row = new Row(context, iconRes, title, click);
        row.title.setTypeface(font(context, R.font.figtree_semibold));
        return row;
    }

    /** Enables or dims a row. */
    public static void enable(Row row, boolean on) {
        // A row built without a click never becomes clickable here; a disabled row fades to 45%
        // opacity.
        row.view.setEnabled(on);
        row.view.setClickable(on && row.mClickable);
        row.view.setAlpha(on ? 1f : 0.45f);
    }

    public static final class Row {
        public final LinearLayout view;
        public final TextView title;
        public final TextView count;
        public final TextView line;
        /**
         * mIcon exists even for rows without an icon but is added to the row only when an icon
         * resource was given; mClickable records whether a click was given, for enable().
         */
        final ImageView mIcon;
        final boolean mClickable;

        Row(Context context, int iconRes, CharSequence titleText, View.OnClickListener click) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(dp(context, 52));
            view.setPadding(dp(context, 16), dp(context, 10), dp(context, 14), dp(context, 10));
            view.setLayoutParams(matchWrap());
            mIcon = new ImageView(context);
            mIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Icon 0 leaves out the icon and its 12dp gap, so the title starts right at the row's
            // padding.
            if (iconRes != 0) {
                mIcon.setImageResource(iconRes);
                mIcon.setImageTintList(ColorStateList.valueOf(color(context, R.color.projects_ash_300)));
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(context, 22), dp(context, 22));
                iconLp.setMarginEnd(dp(context, 12));
                view.addView(mIcon, iconLp);
            }
            LinearLayout words = new LinearLayout(context);
            words.setOrientation(LinearLayout.VERTICAL);
            title = text(context, titleText, 15, R.color.projects_bone_100, false);
            words.addView(title);
            // The line under the title starts hidden; setLine() shows it.
            line = text(context, "", 13, R.color.projects_ash_400, false);
            line.setVisibility(View.GONE);
            words.addView(line);
            // The title column takes all free width, pushing the count to the row's end.
            view.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            count = text(context, "", 14, R.color.projects_gold_300, true);
            count.setVisibility(View.GONE);
            LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            countLp.setMarginStart(dp(context, 10));
            view.addView(count, countLp);
            mClickable = click != null;
            // Only rows with a click get the ripple, the listener and focus.
            if (click != null) {
                view.setBackgroundResource(R.drawable.projects_row_ripple);
                view.setOnClickListener(click);
                view.setFocusable(true);
            }
        }

        /** The line under the title; null or empty hides it. */
        public void setLine(String text, int colorRes) {
            line.setText(text);
            line.setTextColor(color(view.getContext(), colorRes));
            line.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }

        /** A count badge at the end; zero hides it. */
        public void setCount(int n) {
            // Zero or a negative count hides the badge; 3 shows "3".
            count.setText(n > 0 ? String.valueOf(n) : "");
            count.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // -- Status ----------------------------------------------------------------------------

    public static StateLine stateLine(Context context, float sp) {
        return new StateLine(context, sp);
    }

    /** A signal glyph and the status words, tinted by tone and marked when it is a warning. */
    public static final class StateLine {
        public final LinearLayout view;
        public final TextView text;
        private final SignalGlyph mGlyph;

        StateLine(Context context, float sp) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            // The glyph's stroke is 1.25dp rounded, at least one pixel: 1px at density 1, 4px at
            // density 3.
            int stroke = Math.max(1, Math.round(1.25f * context.getResources().getDisplayMetrics().density));
            mGlyph = new SignalGlyph(stroke);
            ImageView mark = new ImageView(context);
            mark.setImageDrawable(mGlyph);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(mark, new LinearLayout.LayoutParams(mGlyph.getIntrinsicWidth(), mGlyph.getIntrinsicHeight()));
            text = CloudUi.text(context, "", sp, R.color.projects_ash_300, false);
            // Status words wrap to two lines at most, then end in an ellipsis.
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginStart(dp(context, 8));
            view.addView(text, lp);
        }

        public void set(String words, CloudStatus.Line line) {
            Context context = view.getContext();
            // The text is only set when the words differ from those already shown.
            if (!TextUtils.equals(words, text.getText())) text.setText(words);
            int tint;
            // OK and WARN both read in bone, ERROR in flare and any other tone in grey; WARN alone
            // also gets the warning sign.
            switch (line.tone) {
                case OK:
                case WARN:
                    tint = R.color.projects_bone_100;
                    break;
                case ERROR:
                    tint = R.color.projects_flare_400;
                    break;
                default:
                    tint = R.color.projects_ash_300;
            }
            text.setTextColor(color(context, tint));
            warnMark(text, line.tone == CloudStatus.Tone.WARN);
            mGlyph.setSignal(line.signal);
        }
    }

    /** A thin meter: how much of something is used, red-gold when it is a warning. */
    public static final class Bar extends View {
        /**
         * Track and fill paints; mPct is the filled share, 0 to 100.
         */
        private final Paint mTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mPct;

        public Bar(Context context) {
            super(context);
            mTrack.setColor(color(context, R.color.projects_obsidian_700));
            mFill.setColor(color(context, R.color.projects_gold_400));
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        public void set(int pct, boolean warn) {
            // Clamps to 0..100, so 130 draws a full bar; a full bar or a warning turns the fill
            // flare, otherwise gold.
            mPct = Math.max(0, Math.min(100, pct));
            mFill.setColor(color(getContext(), warn || mPct >= 100 ? R.color.projects_flare_400 : R.color.projects_gold_400));
            // invalidate() schedules onDraw() with the new share.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight();
            // A radius of half the height makes both ends round.
            float r = h / 2f;
            canvas.drawRoundRect(0, 0, getWidth(), h, r, r, mTrack);
            // Nothing is filled at 0; otherwise the fill is at least as wide as the bar is tall so
            // its rounded ends stay whole. For example width 200 and height 6 at 1% give 2, drawn
            // as 6.
            if (mPct > 0) canvas.drawRoundRect(0, 0, Math.max(h, getWidth() * mPct / 100f), h, r, r, mFill);
        }
    }
}
