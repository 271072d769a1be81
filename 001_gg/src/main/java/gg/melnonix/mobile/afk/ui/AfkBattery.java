/*
 * Walks the user through notification permission, the battery-optimisation exemption and a device
 * maker's own power setting, offering each automatically at most once, with once-only flags kept
 * in a private preferences file. afterStart asks for notification permission on API 33 and above,
 * and otherwise passes straight to afterNotifications. afterNotifications offers the battery
 * sheet, or the maker sheet once the app is already unrestricted. When the system battery screen
 * has been opened, a static flag lets onResume continue to the maker step on return. openFromRow
 * reopens the same questions on demand and ignores the once-only flags.
 */
package gg.melnonix.mobile.afk.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.ViewCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ProjectsUi;

/** Battery exemption and notification permission. */
final class AfkBattery
{
    /**
     * Set only after the system battery screen started without throwing. onResume clears it, so
     * the maker follow-up runs at most once per trip to that screen. Being static, it lives only
     * as long as the process.
     */
    private static boolean sAwaitingBattery;

    /** Each of these is asked for on its own only once. */
    private static final String KEY_NOTIFY_ASKED  = "notify_asked";
    /**
     * Each flag is written before its question is shown, so a question is never offered
     * automatically again, even if the user dismisses it or the launch fails.
     */
    private static final String KEY_BATTERY_ASKED = "battery_asked";
    private static final String KEY_MAKER_ASKED   = "maker_asked";

    static final String KEY_CLOUD_SEEN = "cloud_offer_seen";

    private static final String PREFS = "projects_afk_ui";

    private AfkBattery() {}

    /**
     * Every once-only flag is read from and written to this single private file.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether this app may post notifications. */
    static boolean notificationsOn(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }

    /** Ask what is missing, one at a time. */
    static void afterStart(AfkScreen screen, ActivityResultLauncher<String> notifyLauncher) {
        Context ctx = screen.ctx();
        SharedPreferences prefs = prefs(ctx);

        // Notification permission is only requested at runtime from API 33. After a successful
        // launch the method returns, so the battery sheet does not stack on the permission prompt.
        // If launch throws, the flag stays set and the flow goes straight on to the battery step.
        if (Build.VERSION.SDK_INT >= 33
            && !notificationsOn(ctx)
            && !prefs.getBoolean(KEY_NOTIFY_ASKED, false)) {
            prefs.edit().putBoolean(KEY_NOTIFY_ASKED, true).apply();
            try { notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS); return; }
            catch (RuntimeException ignore) {}
        }

        afterNotifications(screen);
    }

    static void afterNotifications(AfkScreen screen) {
        Context ctx = screen.ctx();
        PhoneAfk afk = PhoneAfk.get(ctx);
        SharedPreferences prefs = prefs(ctx);

        // A null batteryIntent means there is no screen to send the user to, so nothing is asked.
        // If the battery question was already asked and the app is still restricted, nothing
        // happens here, because the maker step waits until the app is unrestricted.
        if (!afk.batteryUnrestricted() && afk.batteryIntent() != null
            && !prefs.getBoolean(KEY_BATTERY_ASKED, false)) {
            prefs.edit().putBoolean(KEY_BATTERY_ASKED, true).apply();
            askBattery(screen);
            return;
        }
        if (afk.batteryUnrestricted()) maybeMaker(screen);
    }

    static void onResume(AfkScreen screen) {
        // Returning from anywhere other than the battery screen does nothing. The flag is cleared
        // before the check, so a second resume cannot ask again.
        if (!sAwaitingBattery) return;
        sAwaitingBattery = false;
        if (PhoneAfk.get(screen.ctx()).batteryUnrestricted()) maybeMaker(screen);
    }

    private static void maybeMaker(AfkScreen screen) {
        SharedPreferences prefs = prefs(screen.ctx());
        // An empty maker id means this device has no maker-specific setting to offer.
        if (PhoneAfk.batteryMaker().isEmpty()) return;
        if (prefs.getBoolean(KEY_MAKER_ASKED, false)) return;
        prefs.edit().putBoolean(KEY_MAKER_ASKED, true).apply();
        askMaker(screen);
    }

    /**
     * Unlike the automatic path, this ignores the once-only flags. It tries the battery sheet
     * first, then the maker sheet, and finally the app's details page.
     */
    static void openFromRow(AfkScreen screen) {
        PhoneAfk afk = PhoneAfk.get(screen.ctx());
        if (!afk.batteryUnrestricted() && afk.batteryIntent() != null) {
            askBattery(screen);
            return;
        }
        if (!PhoneAfk.batteryMaker().isEmpty()) { askMaker(screen); return; }
        openAppSettings(screen.requireActivity());
    }

    static void askBattery(AfkScreen screen) {
        Context ctx = screen.ctx();
        // The one-slot array lets the button lambdas refer to the panel before it is assigned.
        // They run only after show(), by which time the slot is filled.
        final BottomPanel[] panel = new BottomPanel[1];
        panel[0] = screen.keep(BottomPanel.of(ctx,
            sheet(ctx, ctx.getString(R.string.projects_afk_ui_battery),
                  ctx.getString(R.string.projects_afk_ui_battery_body),
                  ctx.getString(R.string.projects_afk_ui_allow),
                  v -> { panel[0].dismiss(); openSystem(screen); },
                  () -> panel[0].dismiss()),
            0.9f));
        panel[0].show();
    }

    private static void openSystem(AfkScreen screen) {
        Activity act = screen.getActivity();
        if (act == null) return;
        Intent in = PhoneAfk.get(act).batteryIntent();
        if (in == null) return;
        // The awaiting flag is set only once startActivity has returned. On failure the app
        // details page opens instead and the flag stays false.
        try { act.startActivity(in); sAwaitingBattery = true; }
        catch (RuntimeException e) { openAppSettings(act); }
    }

    static void askMaker(AfkScreen screen) {
        Context ctx = screen.ctx();
        final BottomPanel[] panel = new BottomPanel[1];
        // The body is formatted with the maker's display name and this app's visible label.
        String body = ctx.getString(R.string.projects_afk_ui_maker_body,
                                    makerName(PhoneAfk.batteryMaker()),
                                    ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString());
        panel[0] = screen.keep(BottomPanel.of(ctx,
            sheet(ctx, ctx.getString(R.string.projects_afk_ui_maker_title), body,
                  ctx.getString(R.string.projects_afk_ui_maker_open),
                  v -> { panel[0].dismiss(); openMaker(screen.getActivity()); },
                  () -> panel[0].dismiss()),
            0.9f));
        panel[0].show();
    }

    private static void openMaker(Activity act) {
        if (act == null) return;
        Intent in = PhoneAfk.batteryMakerIntent();
        // Fallback chain: the maker's own settings screen, then the maker's web page, then the app
        // details page.
        if (in != null) { try { act.startActivity(in); return; } catch (RuntimeException ignore) {} }
        String page = PhoneAfk.batteryMakerPage();
        if (page != null) { ProjectsUi.openUrl(act, page); return; }
        openAppSettings(act);
    }

    // ── OS settings ──

    static void openNotificationSettings(Activity act) {
        try {
            // Devices without a per-app notification screen fall back to the app details page.
            act.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                  .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName()));
        } catch (RuntimeException e) { openAppSettings(act); }
    }

    static void openAppSettings(Activity act) {
        // Last resort in every fallback chain, so a failure here is swallowed and nothing more is
        // tried.
        try {
            act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", act.getPackageName(), null)));
        } catch (RuntimeException ignore) {}
    }

    static String makerName(String id) {
        // Unknown ids come back unchanged, for example "motorola" stays "motorola".
        switch (id) {
            case "xiaomi": return "Xiaomi";
            case "huawei": return "Huawei";
            case "honor":  return "Honor";
            case "oppo":   return "OPPO";
            case "vivo":   return "vivo";
            case "realme": return "realme";
            case "samsung":return "Samsung";
            case "oneplus":return "OnePlus";
            default:       return id;
        }
    }

    // ── the question itself ──

    /** A sheet with a title, a body, one action button and a "Not now" button. */
    static View sheet(Context ctx, CharSequence title, CharSequence body,
                      CharSequence action, View.OnClickListener onAction, Runnable onSkip) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AfkUi.dp(ctx, 20), AfkUi.dp(ctx, 8), AfkUi.dp(ctx, 20), AfkUi.dp(ctx, 16));

        TextView head = CloudUi.text(ctx, title, 18f, R.color.projects_bone_100, false);
        head.setTypeface(AfkUi.font(ctx, R.font.tektur_semibold));
        ViewCompat.setAccessibilityHeading(head, true);
        root.addView(head, CloudUi.matchWrap());

        TextView bodyView = CloudUi.text(ctx, body, 15f, R.color.projects_bone_100, false);
        bodyView.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams bp = CloudUi.matchWrap();
        bp.topMargin = AfkUi.dp(ctx, 8);
        root.addView(bodyView, bp);

        Button yes = CloudUi.button(ctx, action, true, onAction);
        LinearLayout.LayoutParams yp = CloudUi.matchWrap();
        yp.topMargin = AfkUi.dp(ctx, 20);
        root.addView(yes, yp);

        // Borderless secondary button under the action.
        Button later = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
        // The "Not now" button is built by hand rather than with CloudUi.button, so it can be
        // borderless and muted under the main action.
        later.setText(R.string.projects_afk_ui_not_now);
        later.setAllCaps(false);
        later.setTypeface(AfkUi.font(ctx, R.font.figtree_semibold));
        later.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        later.setTextColor(AfkUi.color(ctx, R.color.projects_ash_300));
        later.setBackgroundResource(R.drawable.projects_row_ripple);
        // Both the TextView and the View minimum heights are set to 48dp, so the button keeps a
        // full touch target.
        later.setMinHeight(AfkUi.dp(ctx, 48));
        later.setMinimumHeight(AfkUi.dp(ctx, 48));
        Press.attach(later, Press.Style.BUTTON);
        // The skip action comes from the caller; in both sheets here it only dismisses the panel.
        later.setOnClickListener(v -> onSkip.run());
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        kp.topMargin = AfkUi.dp(ctx, 4);
        root.addView(later, kp);

        return root;
    }
}
