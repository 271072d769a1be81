package gg.melnonix.mobile.voice.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.voice.VoiceHub;

/**
 * The shared "LIVE" micro-pill: a small jade pill (translucent jade fill) that marks a live voice
 * room, e.g. beside a person row's name line.
 */
public final class LiveTag {

    /** Tag key for the dynamically-added pill, so binding a recycled row reuses it. */
    private static final String ROW_TAG = "projects-live-tag";

    private LiveTag() {}

    /** Build a LIVE pill. {@code compact} is the smaller size. */
    public static TextView make(Context context, boolean compact) {
        // Every size below is in dp times this density. At density 2.75 the 18dp pill is
        // round(49.5) = 50px tall.
        float density = context.getResources().getDisplayMetrics().density;
        TextView pill = new TextView(context);
        pill.setText(R.string.projects_voice_live_tag);
        pill.setGravity(Gravity.CENTER);
        pill.setIncludeFontPadding(false);
        pill.setMaxLines(1);
        pill.setLetterSpacing(0.06f);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 10f : 11f);
        int jade = ContextCompat.getColor(context, R.color.projects_jade_400);
        pill.setTextColor(jade);
        // If the font fails to load with a runtime exception, the pill keeps the default typeface
        // instead of failing to build.
        try {
            pill.setTypeface(ResourcesCompat.getFont(context, R.font.tektur_semibold));
        } catch (RuntimeException ignored) {
        }
        // Both the min height and the fixed height are set, so the pill stays 16 or 18dp tall
        // whatever the font metrics are.
        int height = Math.round((compact ? 16 : 18) * density);
        pill.setMinHeight(height);
        pill.setHeight(height);
        int sidePadding = Math.round((compact ? 4 : 6) * density);
        pill.setPadding(sidePadding, 0, sidePadding, 0);
        // The fill is the text colour at alpha round(255 × 0.15) = 38 of 255. state() reapplies
        // the same alpha when it changes the colour.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(4f * density);
        // The design's jade at ~15%.
        shape.setColor(ColorUtils.setAlphaComponent(jade, Math.round(255 * 0.15f)));
        pill.setBackground(shape);
        // Decorative.
        pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The pill starts hidden. Callers must call show() to reveal it, as bindRow does.
        pill.setVisibility(View.GONE);
        return pill;
    }

    /**
     * GONE, not INVISIBLE, so a hidden pill takes no space in the name line.
     */
    public static void show(View pill, boolean live) {
        pill.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /** The pill's three states: LIVE (jade), PAUSED on hold and minimized (both ash-300). */
    public static void state(TextView pill, String code) {
        // Only "hold" and "min" change the pill. Any other code, including null, gives LIVE in
        // jade, because equals() is called on the literal.
        Context context = pill.getContext();
        boolean hold = "hold".equals(code);
        boolean min = "min".equals(code);
        pill.setText(hold ? R.string.projects_voice_paused_tag
                : min ? R.string.projects_voice_minimized_tag : R.string.projects_voice_live_tag);
        int color = hold || min ? ContextCompat.getColor(context, R.color.projects_ash_300) : ContextCompat.getColor(context, R.color.projects_jade_400);
        pill.setTextColor(color);
        // Only a pill built by make() has a GradientDrawable background. mutate() keeps the
        // recolour from reaching drawables that share its constant state.
        if (pill.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) pill.getBackground().mutate()).setColor(ColorUtils.setAlphaComponent(color, Math.round(255 * 0.15f)));
        }
    }

    /** The pill's spoken state: voice, then reason ("paused", "minimized"). */
    public static String spoken(Context context, String base, boolean live, String code) {
        // Not live means the base label is returned unchanged. A live room with an unknown or null
        // code falls through to the three-argument overload and gets the LIVE word.
        if (!live) {
            return base;
        }
        if ("hold".equals(code)) {
            return base + ", " + context.getString(R.string.projects_voice_paused_spoken);
        }
        return "min".equals(code)
                ? base + ", " + context.getString(R.string.projects_voice_minimized_spoken) : spoken(context, base, true);
    }

    /** Bind LIVE onto a person row: after the name line's label.
     *  Reuses the row's pill on a recycled bind. */
    public static void bindRow(View row, boolean live) {
        View line = row.findViewById(R.id.projects_person_name_line);
        // Rows whose name line is missing or isn't a LinearLayout are skipped silently.
        if (!(line instanceof LinearLayout)) {
            return;
        }
        LinearLayout nameLine = (LinearLayout) line;
        View found = nameLine.findViewWithTag(ROW_TAG);
        View pill;
        if (found == null) {
            // A pill is only created when the row is live, so rows that were never live never hold
            // a hidden pill.
            if (!live) {
                return;
            }
            pill = make(row.getContext(), false);
            pill.setTag(ROW_TAG);
            // The pill is appended last, so it follows the existing label. Its tag lets later
            // binds find it, which keeps one pill per row.
            nameLine.addView(pill, after(row.getContext()));
        } else {
            pill = found;
        }
        show(pill, live);
    }

    /** The design's label margin: 6dp after the trailing label. */
    public static LinearLayout.LayoutParams after(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 6dp of start margin, e.g. 18px at density 3.
        params.setMarginStart(Math.round(6 * context.getResources().getDisplayMetrics().density));
        return params;
    }

    /** Whether voice is enabled and the room is sharing. */
    public static boolean sharing(String id) {
        VoiceHub hub = VoiceHub.instance();
        // With no hub, or voice disabled, a room never counts as sharing.
        return hub != null && hub.prefs().enabled() && hub.rings().sharing(id);
    }

    /** The occupancy code for a room: "v" in voice, "l" sharing, "" when voice is off,
     *  so the row reconciles whenever either changes. */
    public static String key(String id) {
        VoiceHub hub = VoiceHub.instance();
        // "" covers both voice off and a room that is neither in voice nor sharing. Examples: both
        // gives "vl", voice only gives "v", sharing only gives "l".
        if (hub == null || !hub.prefs().enabled()) {
            return "";
        }
        return (hub.rings().inVoice(id) ? "v" : "") + (hub.rings().sharing(id) ? "l" : "");
    }

    /** "Name, LIVE" for the room name a11y label. */
    public static String spoken(Context context, String name, boolean live) {
        return live ? name + ", " + context.getString(R.string.projects_voice_live_spoken) : name;
    }
}
