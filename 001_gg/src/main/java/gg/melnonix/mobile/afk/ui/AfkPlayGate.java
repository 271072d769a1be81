package gg.melnonix.mobile.afk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvira.mcgui.mcAccountSpinner;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.ui.ChamferDrawable;
import gg.melnonix.mobile.ui.ConfirmDialog;
import gg.melnonix.mobile.ui.Press;

import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.MinecraftAccount;

/**
 * THE PRE-GAME CONFIRMATIONS WHILE AFK BOTS RUN ON THIS PHONE:
 * the selected account already running as a bot, and a game that
 * may not fit in memory beside the running bots.
 *
 * this class decides nothing itself; the order of the questions
 * comes from [AfkPlayRules].
 */
public final class AfkPlayGate {

    private AfkPlayGate() {}

    /**
     * The confirmations before starting a game — runs [then], and
     * never if the user backs out of any of them. without running
     * AFK bots the path is unchanged: [then] right away.
     *
     * @param host anchor for the modals
     * @param btn the play button
     */
    public static void check(Fragment host, View btn, Runnable then) {
        FragmentActivity tv = host.getActivity();
        // With no activity or a detached fragment nothing runs, not even [then], so the launch is
        // dropped.
        if (tv == null || !host.isAdded()) return;
        // When AFK is unavailable, the game launches without any questions.
        if (!AfkUi.available(tv)) { then.run(); return; }

        PhoneAfk afk = PhoneAfk.get(tv);
        int afks = afk.runningCount();
        if (afks == 0) { then.run(); return; }

        String selected = selectedName(tv);
        AfkStatus same = selected == null ? null : afk.afkByName(selected);
        // The selected account's own bot is left out of the count, so the memory rule only counts
        // bots that keep running beside the game.
        int others = afks - (same == null ? 0 : 1);
        // Compares free device memory with the configured heap allocation plus
        // AfkPlayRules.MARGIN_MB.
        boolean fits = AfkPlayRules.memoryFits(
                Tools.getFreeDeviceMemory(tv), LauncherPreferences.PREF_RAM_ALLOCATION);

        switch (AfkPlayRules.first(same != null, others, fits)) {
            case SAME_NAME:
                askSameName(tv, host, afk, same, others, fits, then);
                break;
            case MEMORY:
                askMemory(tv, host, then);
                break;
            default:
                then.run();
        }
    }

    /**
     * The name the launch goes for: the account spinner's selection,
     * else the current profile name; null when there is none.
     */
    private static String selectedName(Activity tv) {
        View spn = tv.findViewById(R.id.account_spinner);
        // If the spinner is present, it decides. With no selected account it returns null and does
        // not fall back to the profile name.
        if (spn instanceof mcAccountSpinner) {
            MinecraftAccount a = ((mcAccountSpinner) spn).getSelectedAccount();
            return a == null ? null : a.username;
        }
        String n = PojavProfile.getCurrentProfileName(tv);
        return TextUtils.isEmpty(n) ? null : n;
    }

    /** The account this very launch would start is already out there. */
    private static void askSameName(Activity tv, Fragment host, PhoneAfk afk,
                                    AfkStatus same, int others, boolean fits, Runnable then) {
        question(tv,
                tv.getString(R.string.projects_afk_ui_guard_title, same.name),
                tv.getString(R.string.projects_afk_ui_guard_body),
                tv.getString(R.string.projects_afk_ui_guard_stop), () -> {
                    // A dialog callback can arrive after the fragment is detached; in that case
                    // nothing runs.
                    if (!host.isAdded()) return;
                    // the bot is stopped only once the launch actually goes ahead.
                    Runnable launch = () -> { afk.stopForGame(same.accountId); then.run(); };
                    // keptRunning is false here because this bot will stop. With no other bots,
                    // the game then plays without the memory question.
                    next(tv, host, AfkPlayRules.afterSameName(false, others, fits), launch);
                },
                tv.getString(R.string.projects_afk_ui_guard_keep), () -> {
                    if (!host.isAdded()) return;
                    // Keeping the bot means it still uses memory, so the memory question can
                    // follow even when no other bot runs.
                    next(tv, host, AfkPlayRules.afterSameName(true, others, fits), then);
                });
    }

    /** Asks the memory question when [step] calls for it, otherwise runs [then]. */
    private static void next(Activity tv, Fragment host, AfkPlayRules.Step step, Runnable then) {
        if (step == AfkPlayRules.Step.MEMORY) askMemory(tv, host, then);
        else then.run();
    }

    /** The game does not fit in memory beside the bots running here. */
    private static void askMemory(Activity tv, Fragment host, Runnable then) {
        ConfirmDialog.show(tv,
                tv.getString(R.string.projects_afk_ui_memory_title),
                tv.getString(R.string.projects_afk_ui_memory_body),
                tv.getString(R.string.projects_afk_ui_memory_play), false,
                () -> { if (host.isAdded()) then.run(); });
    }

    /**
     * A two-choice question with a cancel button and a close
     * button; cancelling or closing runs nothing.
     */
    static AlertDialog question(Activity tv, CharSequence title,
                                CharSequence body,
                                CharSequence primary, Runnable onPrimary,
                                CharSequence secondary, Runnable onSecond) {
        // This one-element holder lets click listeners that are built before the dialog exists
        // still reach it. It is filled and shown before any click can happen.
        AlertDialog[] box = new AlertDialog[1];

        LinearLayout view = new LinearLayout(tv);
        view.setOrientation(LinearLayout.VERTICAL);
        // The end padding of 12 dp plus the 8 dp end margins on the body and the buttons gives 20
        // dp, which matches the start padding.
        view.setPadding(AfkUi.dp(tv, 20), AfkUi.dp(tv, 14), AfkUi.dp(tv, 12), AfkUi.dp(tv, 12));

        // --- title + close ---
        LinearLayout head = new LinearLayout(tv);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        TextView t = new TextView(tv);
        t.setTypeface(AfkUi.font(tv, R.font.tektur_semibold));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        t.setTextColor(AfkUi.color(tv, R.color.projects_bone_100));
        t.setText(title);
        ViewCompat.setAccessibilityHeading(t, true);
        // Width 0 with weight 1 lets the title take the leftover width and wrap, while the close
        // button keeps 40 dp.
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // the close button only dismisses, like the cancel below.
        ImageButton x = new ImageButton(tv);
        x.setImageResource(R.drawable.projects_ic_x);
        x.setImageTintList(ColorStateList.valueOf(
                AfkUi.color(tv, R.color.projects_ash_300)));
        x.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        x.setContentDescription(tv.getString(R.string.projects_close));
        int p = AfkUi.dp(tv, 10);
        x.setPadding(p, p, p, p);
        x.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Press.attach(x, Press.Style.ICON);
        x.setOnClickListener(v -> box[0].dismiss());
        head.addView(x, new LinearLayout.LayoutParams(
                AfkUi.dp(tv, 40), AfkUi.dp(tv, 40)));
        view.addView(head);

        // --- body: end margin matches the buttons' inset below.
        TextView b = new TextView(tv);
        b.setText(body);
        b.setTypeface(AfkUi.font(tv, R.font.figtree_regular));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(AfkUi.color(tv, R.color.projects_bone_100));
        b.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = AfkUi.dp(tv, 6);
        bodyLp.setMarginEnd(AfkUi.dp(tv, 8));
        view.addView(b, bodyLp);

        // --- choices: stacked, full width ---
        LinearLayout col = new LinearLayout(tv);
        col.setOrientation(LinearLayout.VERTICAL);
        // The dialog is dismissed before the callback runs, so a follow-up question such as the
        // memory dialog opens with this one already gone.
        col.addView(choice(tv, primary, true, v -> { box[0].dismiss(); onPrimary.run(); }),
                lp(tv, 18));
        col.addView(choice(tv, secondary, false, v -> { box[0].dismiss(); onSecond.run(); }),
                lp(tv, 8));

        Button cancel = new Button(tv, null, android.R.attr.borderlessButtonStyle);
        cancel.setText(R.string.projects_afk_ui_cancel);
        cancel.setAllCaps(false);
        cancel.setTypeface(AfkUi.font(tv, R.font.figtree_semibold));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        cancel.setTextColor(AfkUi.color(tv, R.color.projects_ash_300));
        cancel.setBackgroundResource(R.drawable.projects_row_ripple);
        cancel.setMinHeight(AfkUi.dp(tv, 44));
        // setMinHeight sets the text minimum and setMinimumHeight sets the view minimum; both are
        // set so 44 dp holds either way.
        cancel.setMinimumHeight(AfkUi.dp(tv, 44));
        Press.attach(cancel, Press.Style.BUTTON);
        // Cancel only dismisses, and neither callback runs; this is the same as the close button.
        cancel.setOnClickListener(v -> box[0].dismiss());
        col.addView(cancel, lp(tv, 4));
        LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stackLp.setMarginEnd(AfkUi.dp(tv, 8));
        view.addView(col, stackLp);

        box[0] = new AlertDialog.Builder(tv)
                .setView(view)
                .create();
        box[0].show();
        return box[0];
    }

    private static Button choice(Context cx, CharSequence text, boolean primary,
                                 View.OnClickListener click) {
        Button btn = new Button(cx, null, android.R.attr.borderlessButtonStyle);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setBackground(primary
                ? ChamferDrawable.primary(cx) : ChamferDrawable.outlined(cx));
        btn.setTypeface(AfkUi.font(cx, R.font.figtree_semibold));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setTextColor(AfkUi.color(cx, primary ? R.color.projects_on_gold : R.color.projects_bone_100));
        btn.setMinHeight(AfkUi.dp(cx, 48));
        btn.setMinimumHeight(AfkUi.dp(cx, 48));
        btn.setLetterSpacing(0f);
        Press.attach(btn, Press.Style.BUTTON);
        btn.setOnClickListener(click);
        return btn;
    }

    private static LinearLayout.LayoutParams lp(Context cx, int topDp) {
        LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        out.topMargin = AfkUi.dp(cx, topDp);
        return out;
    }
}
