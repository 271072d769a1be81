package gg.melnonix.mobile.afk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.cloud.CloudStatus;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.cloud.ui.SignalGlyph;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.ui.HeadPlaceholderDrawable;
import gg.melnonix.mobile.ui.PixelHeadDrawable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.value.MinecraftAccount;

public final class AfkUi {

    /** The cloud AFK page, tagged with where the visit came from. */
    public static final String CLOUD_URL = "https://afk.vendor.example/?kaynak=telefon-afk";

    /** Heads by name and size; cleared once it grows past 64. */
    private static final Map<String, Drawable> HEADS = new HashMap<>();

    private AfkUi() { }

    /**
     * Whether phone AFK can be used: the phone must support it, then the
     * current content snapshot decides, or the service itself when there is
     * no snapshot.
     */
    public static boolean available(@NonNull Context context) {
        // Without phone support, nothing else is checked.
        if (!PhoneAfk.phoneSupported()) return false;
        // Read here, so that it counts before anything has built PhoneAfk.
        PhoneAfk.readDebugSwitch(context);

        Snapshot snapshot = ProjectsContent.current();
        // A snapshot's config takes precedence over the service's own current answer.
        return snapshot != null ? PhoneAfk.available(snapshot.config) : PhoneAfk.get(context).availableNow();
    }

    /** Opens the AFK list. */
    public static void openList(@NonNull FragmentActivity activity) {
        Tools.swapFragment(activity, AfkFragment.class, "ProjectsAfkFragment", null);
    }

    /** Opens one account's console over the list. */
    public static void openAccount(@NonNull FragmentActivity activity, @NonNull String accountId) {
        // The list is opened first so the console sits above it.
        openList(activity);
        Tools.swapFragment(activity, AfkConsoleFragment.class, "ProjectsAfkConsoleFragment", AfkConsoleFragment.args(accountId));
    }

    /**
     * One status line: the time in game while playing, otherwise the reason
     * it stopped, otherwise the plain state.
     */
    @NonNull
    public static String state(@NonNull Context context, @NonNull AfkStatus status, long now) {
        long session = AfkLook.uptime(status, now);
        // A non-negative uptime means in game. Otherwise the stop reason, then the plain state, is
        // used.
        if (session >= 0) return context.getString(R.string.projects_afk_ui_state_in_game, span(context, session));

        if (AfkLook.stoppedBecause(status)) {
            return context.getString(R.string.projects_afk_ui_state_stopped_because, reason(context, status.reason));
        }

        return AfkTexts.state(context, status, now);
    }

    /** A duration in one or two units, as {@link AfkLook#span} splits it. */
    @NonNull
    public static String span(@NonNull Context context, long millis) {
        // parts holds quantity and unit pairs: 2 entries for one unit, 4 for two.
        int[] parts = AfkLook.span(millis);

        StringBuilder text = new StringBuilder(unit(context, parts[0], parts[1]));
        if (parts.length > 2) {
            text.append(' ').append(unit(context, parts[2], parts[3]));
        }

        return text.toString();
    }

    @NonNull
    private static String unit(@NonNull Context context, int quantity, int unit) {
        int id;
        // The unit arrives as an ordinal of AfkLook.Unit. Any ordinal other than second, minute or
        // hour is shown as days.
        switch (AfkLook.Unit.values()[unit]) {
            case SECOND:
                id = R.plurals.projects_afk_ui_span_seconds;
                break;

            case MINUTE:
                id = R.plurals.projects_afk_ui_span_minutes;
                break;

            case HOUR:
                id = R.plurals.projects_afk_ui_span_hours;
                break;

            default:
                id = R.plurals.projects_afk_ui_span_days;
        }

        // quantity is passed twice: once to pick the plural form and once as the format argument.
        return context.getResources().getQuantityString(id, quantity, quantity);
    }

    /** A reason in plain words. */
    @NonNull
    public static String reason(@NonNull Context context, @Nullable AfkReason reason) {
        return AfkTexts.reason(context, reason);
    }

    public static int dp(@NonNull Context context, float value) {
        // For example, 10 dp at density 2.75 is 27.5, which rounds to 28 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int color(@NonNull Context context, int res) {
        return ContextCompat.getColor(context, res);
    }

    /** The font resource, or the default typeface if it can't be loaded. */
    @NonNull
    public static Typeface font(@NonNull Context context, int font) {
        Typeface typeface = ResourcesCompat.getFont(context, font);
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    public static int toneColor(@NonNull AfkLook.Tone tone) {
        switch (tone) {
            // OK and WARN share a colour. A warning is told apart by the mark set in StateLine.
            case OK:
            case WARN:
                return R.color.projects_bone_100;

            case ERROR:
                return R.color.projects_flare_400;

            default:
                return R.color.projects_ash_300;
        }
    }

    @NonNull
    public static CloudStatus.Signal signal(@NonNull AfkLook.Signal signal) {
        switch (signal) {
            case ONLINE:
                return CloudStatus.Signal.ONLINE;

            case PENDING:
                return CloudStatus.Signal.PENDING;

            case OFFLINE:
                    return CloudStatus.Signal.OFFLINE;

            default:
                return CloudStatus.Signal.IDLE;
        }
    }

    /**
     * An account's head in the size asked, cached by name and size. Without
     * a skin face a placeholder of the same size is returned (not cached).
     */
    @NonNull
    public static Drawable head(@NonNull Context context, @NonNull String name, int dp) {
        // The name is lowercased with Locale.ROOT, so names differing only in case share an entry
        // whatever the device locale.
        String key = name.toLowerCase(Locale.ROOT) + '@' + dp;
        Drawable cached = HEADS.get(key);
        if (cached != null) return cached;

        float density = context.getResources().getDisplayMetrics().density;

        Bitmap face = null;
        try {
            face = MinecraftAccount.getSkinFace(name);
        } catch (RuntimeException ignored) /* no face; the placeholder covers it */ {
        }

        // The placeholder is not cached, so a face that becomes available later is picked up on
        // the next call.
        if (face == null) {
            return new HeadPlaceholderDrawable(context, Math.round(dp * density), 3f * density);
        }

        Drawable head = new PixelHeadDrawable(face, Math.round(dp * density), 3f * density);
        // The cache is cleared before the put, so it holds at most 65 entries, then drops back to
        // 1.
        if (HEADS.size() > 64) HEADS.clear();
        HEADS.put(key, head);

        return head;
    }

    /** A monochrome status glyph in the muted body tint. */
    @NonNull
    public static ImageView glyph(@NonNull Context context, int res) {
        ImageView image = new ImageView(context);
        image.setImageResource(res);
        image.setImageTintList(ColorStateList.valueOf(color(context, R.color.projects_ash_300)));
        // The glyph is decorative, and the status words carry the meaning.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        return image;
    }

    // region - StateLine

    /**
     * A status line: a signal glyph and the status words, tinted by tone and
     * marked when the tone is a warning ({@link CloudUi#warnMark}).
     */
    public static final class StateLine {

        @NonNull
        public final LinearLayout view;

        @NonNull
        public final TextView text;

        @NonNull
        private final SignalGlyph mGlyph;

        @Nullable
        private AfkLook.Tone mTone;

        @NonNull
        private String mShown = "";

        public StateLine(@NonNull Context context, float textSize) {
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);

            // At density 3 the stroke is 3.75, which rounds to 4. Very low densities would round
            // to 0, and the floor keeps it at 1 px.
            int stroke = Math.max(1, Math.round(1.25f * context.getResources().getDisplayMetrics().density));
            mGlyph = new SignalGlyph(stroke);
            ImageView mark = new ImageView(context);
            mark.setImageDrawable(mGlyph);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            view.addView(mark, new LinearLayout.LayoutParams(mGlyph.getIntrinsicWidth(), mGlyph.getIntrinsicHeight()));

            text = CloudUi.text(context, "", textSize, R.color.projects_ash_300, false);
            /* Up to two lines, ellipsized at the end. */
            text.setSingleLine(false);
            text.setMaxLines(2);
            text.setEllipsize(TextUtils.TruncateAt.END);

            // Zero width with weight 1 lets the text take the rest of the row, so it wraps and
            // ellipsizes instead of pushing the glyph out.
            LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            width.setMarginStart(AfkUi.dp(context, 8));
            view.addView(text, width);
        }

        /** Renders a status as of `now`: words, tone, signal. */
        public void set(@NonNull AfkStatus status, long now) {
            Context context = view.getContext();

            // Only the words and tone that changed are set again.
            String words = AfkUi.state(context, status, now);
            AfkLook.Tone tone = AfkLook.tone(status);
            if (!words.equals(mShown)) {
                mShown = words;
                text.setText(words);
            }

            // mTone starts null, so the first call always applies colour and mark.
            if (tone != mTone) {
                mTone = tone;
                text.setTextColor(AfkUi.color(context, AfkUi.toneColor(tone)));
                CloudUi.warnMark(text, tone == AfkLook.Tone.WARN);
            }

            // The signal is set on every call, unlike the words and tone.
            mGlyph.setSignal(AfkUi.signal(AfkLook.signal(status)));
        }

        /** The words currently shown. */
        @NonNull
        public String words() {
            return mShown;
        }
    }

    // endregion
}
