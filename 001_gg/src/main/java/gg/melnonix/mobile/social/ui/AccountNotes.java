/*
 * Builds the account's modal dialogs with AlertDialog: a list of what a limited stay blocks, and
 * one notice dialog that gathers moderation notices or, when there are none, identity-link
 * notices. showNotices sorts the account's notices into moderation, identity and own-identity
 * groups and hides the own ones through the service. It hands off to showIdentityNotes only when
 * no moderation notice is present. Both notice dialogs share the static sShowing flag, which is
 * set before show and cleared in the dismiss listener or when the activity is destroyed, so a
 * second call while one is open returns
 * false; that same listener passes the shown ids to noticesSeen.
 */
package gg.melnonix.mobile.social.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.telvira.pojavlaunch.Tools;

/** Account dialogs: limited stays, moderation notices and identity-link notes. */
public final class AccountNotes {
    /**
     * True from just before a notice dialog is shown until its dismiss listener runs or its
     * activity is destroyed. Both notice
     * dialogs share it, and limited() never touches it, so the limited popup can open on top of a
     * notice.
     */
    private static boolean sShowing;
    private AccountNotes() {}

    /** Clears sShowing if the activity is destroyed while its notice dialog is still open. */
    private static LifecycleEventObserver releaseOnDestroy(FragmentActivity activity) {
        final LifecycleEventObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) sShowing = false;
        };
        activity.getLifecycle().addObserver(observer);
        return observer;
    }

    /** Popup listing what this limited stay blocks. */
    public static void limited(FragmentActivity activity, SocialModel.Limited limited) {
        // Pixel scale for the dp sizes: at density 2.0 the 22dp side padding becomes 44px.
        // Math.round keeps each size a whole pixel.
        final float d = activity.getResources().getDisplayMetrics().density;
        final LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Math.round(22 * d), Math.round(4 * d), Math.round(22 * d), 0);
        final TextView intro = new TextView(activity);
        // The intro uses the account-age body when limited.accountAge() is true, and in both cases
        // fills in the end day of the stay from limited.until.
        intro.setText(activity.getString(limited.accountAge()
                ? R.string.projects_limited_body_account : R.string.projects_limited_body,
                SocialUi.day(activity, limited.until)));
        intro.setTextSize(15);
        intro.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        wrap.addView(intro);
        // One locked row per restriction the stay carries, always in this fixed order. Keys the
        // stay lacks add nothing, so an empty stay shows only the intro and the closing line.
        if (limited.has("crew_found")) item(activity, wrap, activity.getString(R.string.projects_limited_crew_found));
        if (limited.has("crew_invites")) item(activity, wrap,
                activity.getString(R.string.projects_limited_crew_invites, limited.perDay("crew_invites")));
        if (limited.has("code_lookups")) item(activity, wrap,
                activity.getString(R.string.projects_limited_code_lookups, limited.perDay("code_lookups")));
        if (limited.has("chat_messages")) item(activity, wrap, activity.getString(R.string.projects_limited_chat,
                limited.perDay("chat_messages")));
        if (limited.has("chat_links")) item(activity, wrap, activity.getString(R.string.projects_limited_chat_links));
        if (limited.has("chat_stickers")) {
            // Stickers and reactions use plurals so the count picks the grammatical form. n is
            // passed twice: once to choose the quantity and once as the format argument.
            int n = limited.perDay("chat_stickers");
            item(activity, wrap, activity.getResources().getQuantityString(
                    R.plurals.projects_limited_chat_stickers, n, n));
        }
        if (limited.has("chat_reactions")) {
            int n = limited.perDay("chat_reactions");
            item(activity, wrap, activity.getResources().getQuantityString(
                    R.plurals.projects_limited_chat_reactions, n, n));
        }
        if (limited.has("crew_link")) item(activity, wrap, activity.getString(R.string.projects_limited_crew_link));
        if (limited.has("crew_plans")) item(activity, wrap, activity.getString(R.string.projects_limited_crew_plans));
        // Closing line under the list, in a smaller muted style set 12dp below the last row.
        final TextView floor = new TextView(activity);
        floor.setText(R.string.projects_limited_lifts);
        floor.setTextSize(13);
        floor.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
        floor.setPadding(0, Math.round(12 * d), 0, 0);
        wrap.addView(floor);
        // The OK button has no listener and only dismisses; nothing is recorded when this popup
        // closes.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_limited_chip)
                .setView(wrap)
                .setPositiveButton(R.string.projects_mod_ok, null)
                .show();
    }

    /**
     * Appends one row to wrap: a 16dp lock icon, nudged down 2dp to line up with the first text
     * line, and the text taking the rest of the width.
     */
    private static void item(FragmentActivity activity, LinearLayout wrap, String text) {
        final float d = activity.getResources().getDisplayMetrics().density;
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, Math.round(8 * d), 0, 0);
        final ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.projects_ic_lock);
        icon.setImageTintList(ContextCompat.getColorStateList(activity, R.color.projects_gold_300));
        // The icon is decorative, so screen readers read only the text.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Math.round(16 * d), Math.round(16 * d));
        ip.topMargin = Math.round(2 * d);
        row.addView(icon, ip);
        final TextView line = new TextView(activity);
        line.setText(text);
        line.setTextSize(14);
        line.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_300));
        // Width 0 with weight 1 makes the text fill whatever the icon and its 10dp start margin
        // leave. Long lines then wrap instead of widening the row.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(Math.round(10 * d));
        row.addView(line, lp);
        wrap.addView(row);
    }

    /** Shows one dialog collecting the account's warnings and profile resets, or, when there are
     * none, a note for identity-link notices. Returns whether a dialog was shown. */
    public static boolean showNotices(FragmentActivity activity) {
        // Refuses while a notice dialog is open, while the activity is finishing, or once its
        // state is saved, because a dialog shown then could be lost. Each of these returns false
        // and leaves every notice unseen.
        if (sShowing || activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) return false;
        final SocialService service = SocialService.get(activity);
        final SocialModel.Me me = service.state().me();
        // No account data or no notices means nothing to show. When service.gate().reports is
        // false, the notices likewise stay as they are for a later call.
        if (me == null || me.notices.isEmpty()) return false;
        if (!service.gate().reports) return false;
        // Notices that are neither moderation nor identity notices are left untouched.
        final List<SocialModel.ModNotice> shown = new ArrayList<>();
        final List<SocialModel.ModNotice> identity = new ArrayList<>();
        final Set<String> ownNotes = new HashSet<>();
        // Each notice goes into at most one list. Moderation is checked first; identity notices
        // are then split by ownIdentityNote into those only hidden (ownNotes) and those that
        // need a note.
        for (SocialModel.ModNotice notice : me.notices) {
            if (notice.moderation()) {
                shown.add(notice);
            } else if (notice.identity() && service.ownIdentityNote(notice)) {
                // The echo of a link/unlink made in this app: no note needed.
                ownNotes.add(notice.id);
            } else if (notice.identity()) {
                identity.add(notice);
            }
        }
        // Own identity notes are hidden whether or not a dialog follows.
        service.hideOwnNotes(ownNotes);
        // With no moderation notice, the identity dialog runs only if identity notices remain.
        // Moderation notices always take precedence, and identity notices wait for a later call.
        if (shown.isEmpty()) return !identity.isEmpty() && showIdentityNotes(activity, service, identity);

        Set<String> ids = new HashSet<>();
        final StringBuilder msg = new StringBuilder();
        // Becomes true as soon as any shown notice is not profile_reset. One reset plus one
        // warning gives the warning title; only a set of all resets keeps the reset title.
        boolean warning = false;
        for (SocialModel.ModNotice notice : shown) {
            // Every notice id is marked seen on dismiss, even when its text is dropped below as a
            // duplicate.
            ids.add(notice.id);
            String text;
            if ("profile_reset".equals(notice.kind)) {
                text = activity.getString(R.string.projects_mod_profile_reset);
            } else {
                text = activity.getString(R.string.projects_mod_warning);
                warning = true;
            }
            // ReportDialog.noticeReason maps the notice's reason to a string resource; a result of
            // 0 adds no reason line.
            int reason = ReportDialog.noticeReason(notice.reason);
            if (reason != 0) text += "\n" + activity.getString(R.string.projects_mod_reason,
                    activity.getString(reason));
            // Identical lines are shown once.
            if (msg.indexOf(text) >= 0) continue;
            // A blank line goes between entries, and none before the first.
            if (msg.length() > 0) msg.append("\n\n");
            msg.append(text);
        }

        // Set before show, so any call made while the dialog is open is refused by the check at
        // the top.
        sShowing = true;
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(warning ? R.string.projects_mod_warning_title : R.string.projects_mod_profile_reset_title)
                .setMessage(msg.toString())
                .setPositiveButton(R.string.projects_mod_ok, null)
                .setNeutralButton(R.string.projects_mod_rules, (d, w) -> SocialUi.openRules(activity))
                .create();
        // The rules button both opens the rules and dismisses the dialog, so this listener runs
        // for it as well.
        final LifecycleEventObserver destroyed = releaseOnDestroy(activity);
        dialog.setOnDismissListener(d -> {
            sShowing = false;
            activity.getLifecycle().removeObserver(destroyed);
            // Dismissal by any means, the rules button included, marks the shown notices seen.
            service.noticesSeen(ids);
        });
        dialog.show();
        return true;
    }

    /**
     * Writes one line per distinct linked or removed note, naming the provider, then shows the
     * text with the same seen and sShowing handling as the moderation dialog. It always returns
     * true.
     */
    private static boolean showIdentityNotes(FragmentActivity activity, SocialService service,
            List<SocialModel.ModNotice> notices) {
        Set<String> ids = new HashSet<>();
        final StringBuilder msg = new StringBuilder();
        boolean linkNote = false;
        for (SocialModel.ModNotice notice : notices) {
            ids.add(notice.id);
            // Any kind other than identity_linked is written as a removal note.
            boolean linked = "identity_linked".equals(notice.kind);
            linkNote |= linked;
            String text = activity.getString(linked ? R.string.projects_identity_note_linked
                    : R.string.projects_identity_note_removed, SocialService.providerName(notice.provider));
            if (msg.indexOf(text) >= 0) continue;
            // A single newline here, unlike the blank line between moderation entries.
            if (msg.length() > 0) msg.append('\n');
            msg.append(text);
        }
        // Any linked note adds the "not you?" line.
        if (linkNote) msg.append('\n').append(activity.getString(R.string.projects_identity_note_not_you));

        sShowing = true;
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.projects_identity_title)
                .setMessage(msg.toString())
                .setPositiveButton(R.string.projects_mod_ok, null)
                .setNeutralButton(R.string.projects_identity_open, (d, w) -> {
                    // Checked again at click time, because the activity may have started finishing
                    // or saved its state after the dialog opened; in that case the swap is
                    // skipped.
                    if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved())
                        Tools.swapFragment(activity, SocialSettingsFragment.class,
                                "ProjectsSocialSettingsFragment", null);
                })
                .create();
        final LifecycleEventObserver destroyed = releaseOnDestroy(activity);
        dialog.setOnDismissListener(d -> {
            sShowing = false;
            activity.getLifecycle().removeObserver(destroyed);
            service.noticesSeen(ids);
        });
        dialog.show();
        return true;
    }
}
