/*
 * Asks the user to confirm a connection to the Projects target or to a server address, then routes
 * it. offer picks the wording and title by whether the game is running. Confirming then either
 * queues the target on ProjectsHomeCard and returns to the main menu, or closes the running game
 * and connects. On MainActivity that goes straight through GameConnect; from anywhere else an
 * intent brings MainActivity forward carrying the target's wire form. content builds the dialog
 * body and adds a copyable address field only for servers.
 */
package gg.melnonix.mobile.social.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.launch.ConnectTarget;
import gg.melnonix.mobile.launch.GameConnect;
import gg.melnonix.mobile.social.GameActivity;
import gg.melnonix.mobile.social.GameWhere;
import gg.melnonix.mobile.social.SocialRoutes;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;
import gg.melnonix.mobile.ui.ProjectsHomeCard;

import net.telvira.pojavlaunch.MainActivity;
import net.telvira.pojavlaunch.Tools;

public final class ConnectFlow {

    private ConnectFlow() {}

    public static void projects(FragmentActivity activity) {
        offer(activity, ConnectTarget.PROJECTS);
    }

    public static void server(FragmentActivity activity, String rawAddress) {
        // An address that ConnectTarget.server turns into null shows no dialog and gives the user
        // no feedback.
        ConnectTarget target = ConnectTarget.server(rawAddress);
        if (target == null) return;
        offer(activity, target);
    }

    public static void offer(FragmentActivity activity, ConnectTarget target) {
        boolean running = SocialRoutes.gameRunning(activity);
        String body = activity.getString(running ? R.string.projects_connect_running
                                                 : R.string.projects_connect_body, target.shown());
        boolean onLanding = activity instanceof MainActivity;
        // The world notice is added whenever a game runs, except on MainActivity while GameWhere
        // reports the game at a server. For example, running from another activity always adds it,
        // and running on the landing screen inside a world also adds it.
        String line = running && (!onLanding
                || GameWhere.status().where != GameActivity.Status.Where.SERVER)
                ? body + " " + activity.getString(R.string.projects_connect_world) : body;
        // The Projects target passes a null address, so the body is text only.
        View content = content(activity, line, target.projects ? null : target.address);

        new AlertDialog.Builder(activity)
                .setTitle(running ? R.string.projects_connect_restart_title
                                  : R.string.projects_social_join_title)
                .setView(content)
                .setPositiveButton(R.string.projects_connect, (dialog, which) -> {
                    // running was captured when the dialog was built, so the branch follows the
                    // state at that moment, not at the time of the tap.
                    if (running) closeGameAndConnect(activity, target);
                    else start(activity, target);
                })
                .setNegativeButton(R.string.projects_social_cancel, null)
                .show();
    }

    /** Queue the connection and return to the main menu. */
    public static void start(FragmentActivity activity, ConnectTarget target) {
        if (target.projects) ProjectsHomeCard.requestJoin();
        else ProjectsHomeCard.requestServer(target);
        Tools.backToMainMenu(activity);
    }

    /**
     * Close the running game, then connect. From the main activity this goes through
     * {@link GameConnect}; elsewhere the main activity is brought forward with the target.
     */
    private static void closeGameAndConnect(Activity activity, ConnectTarget target) {
        if (activity instanceof MainActivity) {
            GameConnect.closeAndConnect(activity, target);
            return;
        }
        // SINGLE_TOP with REORDER_TO_FRONT reuses an existing MainActivity in the task instead of
        // stacking a new one. The target travels as its wire string under the CONNECT_NOW extra.
        Intent back = new Intent(activity, MainActivity.class)
                .putExtra("gg.melnonix.mobile.CONNECT_NOW", target.wire())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // If the activity cannot be started, the user sees a failure toast and the exception goes
        // no further out of the button callback.
        try {
            activity.startActivity(back);
        } catch (RuntimeException rejected) {
            SocialUi.toast(activity, activity.getString(R.string.projects_social_error_failed));
        }
    }

    /**
     * Build the dialog body. A server gets its address set in a single-line,
     * middle-ellipsized field with a copy button to its right.
     */
    static View content(Context ctx, String body, String address) {
        // Every size below is in dp times density. For example, at density 2.0 the 24dp side
        // padding becomes 48px.
        float d = ctx.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Math.round(24 * d), Math.round(4 * d), Math.round(24 * d), 0);

        TextView text = new TextView(ctx);
        text.setText(body);
        text.setTextSize(15);
        text.setTextColor(ContextCompat.getColor(ctx, R.color.projects_ash_300));
        root.addView(text);

        // Without an address the dialog body is just the message.
        if (address == null) return root;

        LinearLayout field = new LinearLayout(ctx);
        field.setOrientation(LinearLayout.HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setBackgroundResource(R.drawable.projects_social_section_background);
        // The start padding is larger than the others, so the text sits inset while the copy
        // button nearly touches the field's end edge.
        field.setPaddingRelative(Math.round(14 * d), Math.round(2 * d), Math.round(2 * d), Math.round(2 * d));

        TextView addr = new TextView(ctx);
        addr.setText(address);
        addr.setTextSize(15);
        addr.setTextColor(ContextCompat.getColor(ctx, R.color.projects_bone_100));
        addr.setSingleLine(true);
        addr.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        try {
            addr.setTypeface(ResourcesCompat.getFont(ctx, R.font.tektur_semibold));
        } catch (RuntimeException ignored) {
            // Keep the default typeface when the bundled font cannot resolve.
        }
        // Zero width with weight 1 gives the address all the space left after the 44dp button. A
        // long address is then ellipsized in the middle instead of pushing the button out.
        field.addView(addr, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton copy = new ImageButton(ctx);
        copy.setImageResource(R.drawable.projects_ic_copy);
        copy.setImageTintList(ContextCompat.getColorStateList(ctx, R.color.projects_ash_300));
        copy.setBackgroundResource(R.drawable.projects_icon_button_ripple);
        copy.setContentDescription(ctx.getString(R.string.projects_social_copy_address));
        int pad = Math.round(12 * d);
        copy.setPadding(pad, pad, pad, pad);
        copy.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Press.attach(copy, Press.Style.ICON);
        // One listener serves both the button tap and a long press on the address. Either one
        // copies under the clip label "Projects", plays the confirm haptic and shows a toast.
        View.OnClickListener copyTap = view -> {
            SocialUi.copy(ctx, "Projects", address);
            Haptics.confirm(view);
            SocialUi.toast(ctx, ctx.getString(R.string.projects_social_address_copied));
        };
        copy.setOnClickListener(copyTap);
        addr.setOnLongClickListener(view -> {
            copyTap.onClick(view);
            // Returning true consumes the long press, so no further long-click handling runs.
            return true;
        });
        field.addView(copy, new LinearLayout.LayoutParams(Math.round(44 * d), Math.round(44 * d)));

        LinearLayout.LayoutParams fieldLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 12dp top margin separates the field from the message above it.
        fieldLp.topMargin = Math.round(12 * d);
        root.addView(field, fieldLp);
        return root;
    }
}
