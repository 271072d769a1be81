/*
 * Shows the automator panel of one account for one mode, fishing or mining, read from the fragment
 * arguments. A live handle is opened in started and closed in onPause. Each update that arrives
 * through autoState is stored whole, and the panel is rebuilt from it. The pause, resume and aim
 * buttons send AutoOp requests through the same handle in op, and a busy flag disables them until
 * the reply comes. A refused request, or a machine that goes offline, leaves a warning note under
 * the state line.
 */
package gg.melnonix.mobile.cloud.auto;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.ui.CloudScreen;
import gg.melnonix.mobile.cloud.ui.CloudSettingsFragment;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.ui.Haptics;

import java.util.List;

/**
 * The auto fishing or mining panel of one account: what the automator is doing, today's haul,
 * pause and resume, and which way it faces. Its settings live on the account's settings page.
 */
public final class CloudAutoFragment extends CloudScreen
        implements CloudService.LiveListener, CloudService.AutoListener {

    /**
     * Argument key that holds the mode string that args stores and mode reads.
     */
    private static final String ARG_MODE = "gg.melnonix.mobile.cloud.AUTO_MODE";

    /**
     * Null whenever the panel is not watching. started opens a watch only when this is null, so a
     * second started call does not open a second watch.
     */
    private CloudService.LiveHandle mHandle;
    /**
     * Latest update from the machine. It stays null until the first one arrives, and until then
     * render shows only the loading view.
     */
    private AutoFrames.Update mUpdate;
    /**
     * Warning shown under the state line. Starting a new request clears it, and so does a report
     * that the host is online again.
     */
    private String mNote;
    /**
     * Index into Auto.DIRS and Auto.DIR_YAW. It and mTilt (an index into TILTS and TILT_PITCH)
     * keep the user's choice across rebuilds and are sent only when aim is pressed.
     */
    private int mDir = 2;
    private int mTilt = 1;
    /**
     * True from the moment a request is sent until its reply arrives. While set, every button is
     * disabled and op ignores taps.
     */
    private boolean mBusy;

    /** The panel of {@code mode} ("fishing" or "mining") for one account. */
    public static Bundle args(String accountId, String mode) {
        Bundle b = CloudScreen.args(accountId);
        b.putString(ARG_MODE, mode);
        return b;
    }

    private String mode() {
        Bundle b = getArguments();
        String mode = b == null ? null : b.getString(ARG_MODE);
        // Missing arguments, and any mode that Auto.fishing rejects, fall back to mining.
        return Auto.fishing(mode) ? "fishing" : "mining";
    }

    @Override
    protected void created(android.view.View view) {
        mHeader.setTitle(getString(Auto.name(mode())));
    }

    @Override
    protected void started() {
        if (mHandle == null) mHandle = mService.watchAuto(accountId(), this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandle != null) mHandle.close();
        mHandle = null;
    }

    @Override
    protected void render() {
        CloudModel.Account account = account();
        LinearLayout content = clear();
        if (content == null) return;
        Context c = ctx();
        if (account == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        mHeader.setCaption(account.name);
        String mode = mode();
        // Takes the half of the update that matches this panel's mode. A null result shows
        // loading, whether no update has come yet or the update lacks this mode.
        AutoFrames.State state = mUpdate == null ? null : Auto.fishing(mode) ? mUpdate.fishing : mUpdate.mining;
        if (state == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        TextView words = CloudUi.text(c, Auto.state(c, mode, state), 17, R.color.projects_bone_100, true);
        words.setPadding(CloudUi.dp(c, 8), CloudUi.dp(c, 14), CloudUi.dp(c, 8), CloudUi.dp(c, 6));
        content.addView(words);
        if (mNote != null) {
            content.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle, R.color.projects_gold_300, mNote));
        }

        // The button pauses when the state is pausable and not paused; otherwise it resumes.
        // Resume stays disabled while the state waits for a player.
        if (state.pausable() || state.paused()) {
            boolean pause = state.pausable() && !state.paused();
            android.widget.Button act = CloudUi.button(c, getString(pause ? R.string.projects_auto_pause
                    : R.string.projects_auto_resume), !pause, v -> op(v, pause ? AutoOp.pause(mode) : AutoOp.resume(mode)));
            act.setEnabled(!mBusy && (pause || !state.waitsForPlayer()));
            LinearLayout.LayoutParams lp = CloudUi.matchWrap();
            lp.topMargin = CloudUi.dp(c, 8);
            content.addView(act, lp);
        }

        if (state.on() || state.paused() || state.waiting()) {
            content.addView(CloudUi.section(c, getString(R.string.projects_auto_aim)));
            CharSequence[] dirs = new CharSequence[Auto.DIRS.length];
            for (int i = 0; i < dirs.length; i++) dirs[i] = Auto.dir(c, Auto.DIRS[i]);
            // A tap only changes the stored index and does not rebuild the panel. The aim lambda
            // reads mDir and mTilt when pressed, so it sends the latest choice.
            content.addView(CloudUi.segmented(c, dirs, mDir, i -> mDir = i));
            CharSequence[] tilts = new CharSequence[Auto.TILTS.length];
            for (int i = 0; i < tilts.length; i++) tilts[i] = Auto.tilt(c, Auto.TILTS[i]);
            content.addView(CloudUi.segmented(c, tilts, mTilt, i -> mTilt = i));
            android.widget.Button aim = CloudUi.button(c, getString(R.string.projects_auto_aim), false,
                    v -> op(v, AutoOp.aim(Auto.DIR_YAW[mDir], Auto.TILT_PITCH[mTilt])));
            aim.setEnabled(!mBusy);
            content.addView(aim, CloudUi.matchWrap());
        }

        content.addView(CloudUi.section(c, getString(R.string.projects_auto_today)));
        LinearLayout today = CloudUi.group(c);
        // Any state that is neither Fish nor Mine leaves the today group empty.
        if (state instanceof AutoFrames.Fish) {
            AutoFrames.Fish f = (AutoFrames.Fish) state;
            today.addView(CloudUi.figureRow(c, getString(R.string.projects_auto_catches), Auto.count(c, f.catches)).view);
            if (f.perHour != null) {
                today.addView(CloudUi.figureRow(c, getString(R.string.projects_auto_per_hour), Auto.rate(c, f.perHour)).view);
            }
            counts(today, f.items);
        } else if (state instanceof AutoFrames.Mine) {
            AutoFrames.Mine m = (AutoFrames.Mine) state;
            today.addView(CloudUi.figureRow(c, getString(R.string.projects_auto_blocks_today), Auto.count(c, m.blocks)).view);
            if (m.perMinute != null) {
                today.addView(CloudUi.figureRow(c, getString(R.string.projects_auto_per_minute), Auto.rate(c, m.perMinute)).view);
            }
            counts(today, m.items);
        }
        content.addView(today);

        content.addView(CloudUi.gap(c, 16));
        LinearLayout doors = CloudUi.group(c);
        doors.addView(CloudUi.row(c, R.drawable.projects_ic_sliders, getString(R.string.projects_cloud_settings),
                v -> open(CloudSettingsFragment.class, CloudScreen.args(account.id))).view);
        content.addView(doors);
    }

    private void counts(LinearLayout group, List<AutoFrames.Count> items) {
        for (AutoFrames.Count count : items) {
            group.addView(CloudUi.figureRow(ctx(), itemName(count.id), Auto.count(ctx(), count.n)).view);
        }
    }

    private void op(android.view.View from, AutoOp op) {
        // Refuses while no watch is open or a request is in flight. The render before sending
        // makes the buttons appear disabled at once.
        if (mHandle == null || mBusy) return;
        mBusy = true;
        mNote = null;
        render();
        mHandle.autoOp(op, error -> {
            // The busy flag is cleared even when the fragment is gone, so a later instance of this
            // object is not left locked.
            mBusy = false;
            if (!alive()) return;
            if (error == null) {
                Haptics.confirm(from);
            } else {
                Haptics.reject(from);
                mNote = Auto.refusal(ctx(), mode(), error, false);
            }
            render();
        });
    }

    // -- Live ------------------------------------------------------------------------------

    @Override public void autoState(AutoFrames.Update update) {
        // Stored even when the fragment is not alive, so the next render uses the newest state.
        mUpdate = update;
        if (alive()) render();
    }

    @Override public void liveState(CloudService.Live state) { }

    @Override public void console(List<CloudModel.ConsoleLine> lines, int count, boolean reset) { }

    @Override public void hostOnline(boolean online) {
        // Replaces any note. Coming back online also wipes a refusal note left by an earlier
        // request.
        mNote = online ? null : getString(R.string.projects_feat_inv_unreachable);
        if (alive()) render();
    }

    @Override public void approval(CloudModel.Approval approval) { }
}
