/*
 * Lets the user move one account in game. started opens a watch and onPause closes it, and
 * position and moveState store the reported position and activity and rebuild the screen. render
 * rebuilds everything from that stored state: where the account stands, a line on what it is
 * doing, and, only while the state is ok, the step, jump, stop, sneak, walk-to and player
 * controls. Typed text survives each rebuild because the old field objects are read before new
 * ones replace them. Every command goes through op, which holds a busy flag until the reply and
 * turns a refusal into a note through Movement.refusal.
 */
package gg.melnonix.mobile.cloud.movement;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.auto.Auto;
import gg.melnonix.mobile.cloud.ui.CloudScreen;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.ui.Haptics;

import java.util.List;
import java.util.Locale;

/**
 * Moves one account in game: a step in a direction, jump, sneak, walk to a spot, go to or follow
 * a player, stop; with where it stands and what it is doing, as the machine reports them.
 */
public final class CloudMovementFragment extends CloudScreen
        implements CloudService.LiveListener, CloudService.MovementListener {

    /**
     * Null whenever the screen is not watching. started opens a watch only when this is null.
     */
    private CloudService.LiveHandle mHandle;
    /**
     * Null until the first position arrives. While null, the coordinate block is hidden, the
     * walk-to fields start empty and goTo skips its reach check.
     */
    private MoveFrames.Pos mPos;
    private MoveFrames.State mState;
    private String mNote;
    /**
     * Last player name sent to approach or follow. It is passed to Movement.ended and
     * Movement.refusal so their messages can use it.
     */
    private String mAvatar;
    private boolean mBusy;
    /**
     * These fields are recreated on every render, after their old text has been read through typed
     * or value.
     */
    private CloudUi.Field mX;
    private CloudUi.Field mY;
    private CloudUi.Field mZ;
    private CloudUi.Field mName;
    /** The position last written into the walk-to fields. */
    private final String[] mShown = new String[3];

    @Override
    protected void created(View view) {
        mHeader.setTitle(getString(R.string.projects_feat_movement));
    }

    @Override
    protected void started() {
        if (mHandle == null) mHandle = mService.watch(accountId(), false, this, null, this);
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
        // Loading is shown until both the account and a movement state are known.
        if (account == null || mState == null) {
            content.addView(CloudUi.loading(c));
            return;
        }
        mHeader.setCaption(account.name);
        if (mPos != null) {
            TextView where = CloudUi.figure(c, String.format(Locale.ROOT, "%d  %d  %d", mPos.x, mPos.y, mPos.z),
                    20, R.color.projects_bone_100);
            where.setPadding(CloudUi.dp(c, 8), CloudUi.dp(c, 14), CloudUi.dp(c, 8), 0);
            content.addView(where);
            content.addView(CloudUi.note(c, Movement.dimension(c, mPos.dim) + " · " + Movement.facing(c, mPos.facing)));
        }
        // A state that is not ok shows its reason. While the account is going somewhere no line is
        // shown; otherwise the line says how the last action ended.
        String doing = !mState.ok ? Movement.off(c, mState.reason)
                : mState.going() ? null : Movement.ended(c, mState.ended, mAvatar, account.config.owner);
        if (doing != null) content.addView(CloudUi.note(c, doing));
        if (mNote != null) {
            content.addView(CloudUi.notice(c, R.drawable.projects_ic_warning_circle, R.color.projects_gold_300, mNote));
        }
        // With a state that is not ok, only the position, status and note are shown, and no
        // controls.
        if (!mState.ok) return;

        content.addView(CloudUi.section(c, getString(R.string.projects_feat_move_step)));
        LinearLayout dirs = new LinearLayout(c);
        for (String dir : Auto.DIRS) {
            // Each button sends a step of one in its direction. The directions are the same list
            // the auto panel uses.
            Button b = CloudUi.button(c, Auto.dir(c, dir), false, v -> op(v, MoveOp.step(dir, 1)));
            b.setEnabled(!mBusy);
            LinearLayout.LayoutParams lp = CloudUi.weight(1f);
            lp.setMarginEnd(CloudUi.dp(c, 6));
            dirs.addView(b, lp);
        }
        content.addView(dirs, CloudUi.matchWrap());
        LinearLayout body = new LinearLayout(c);
        Button jump = CloudUi.button(c, getString(R.string.projects_feat_move_jump), false, v -> op(v, MoveOp.jump()));
        jump.setEnabled(!mBusy);
        body.addView(jump, CloudUi.weight(1f));
        Button stop = CloudUi.button(c, getString(R.string.projects_cloud_stop), false, v -> op(v, MoveOp.stop()));
        stop.setEnabled(!mBusy);
        LinearLayout.LayoutParams stopLp = CloudUi.weight(1f);
        stopLp.setMarginStart(CloudUi.dp(c, 6));
        body.addView(stop, stopLp);
        LinearLayout.LayoutParams bodyLp = CloudUi.matchWrap();
        bodyLp.topMargin = CloudUi.dp(c, 6);
        content.addView(body, bodyLp);
        LinearLayout sneak = CloudUi.group(c);
        sneak.addView(CloudUi.toggle(c, getString(R.string.projects_auto_idle_sneak), mState.sneak,
                on -> op(sneak, MoveOp.sneak(on))));
        LinearLayout.LayoutParams sneakLp = CloudUi.matchWrap();
        sneakLp.topMargin = CloudUi.dp(c, 8);
        content.addView(sneak, sneakLp);

        content.addView(CloudUi.section(c, getString(R.string.projects_feat_move_goto)));
        LinearLayout spot = CloudUi.group(c);
        int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
        // What was typed survives a redraw; a fresh screen starts at where the account stands.
        String x = typed(mX, mPos == null ? null : mPos.x, 0);
        String y = typed(mY, mPos == null ? null : mPos.y, 1);
        String z = typed(mZ, mPos == null ? null : mPos.z, 2);
        mX = CloudUi.field(c, "X", x, null, type);
        mY = CloudUi.field(c, "Y", y, null, type);
        mZ = CloudUi.field(c, "Z", z, null, type);
        spot.addView(mX.view);
        spot.addView(mY.view);
        spot.addView(mZ.view);
        content.addView(spot);
        Button go = CloudUi.button(c, getString(R.string.projects_feat_move_goto), true, this::goTo);
        go.setEnabled(!mBusy);
        content.addView(go, CloudUi.matchWrap());

        content.addView(CloudUi.section(c, getString(R.string.projects_feat_move_player)));
        LinearLayout player = CloudUi.group(c);
        mName = CloudUi.field(c, getString(R.string.projects_fine_friends_hint),
                mName != null ? mName.value() : account.config.owner, null, InputType.TYPE_CLASS_TEXT);
        player.addView(mName.view);
        content.addView(player);
        LinearLayout follow = new LinearLayout(c);
        Button approach = CloudUi.button(c, getString(R.string.projects_feat_move_approach), false,
                v -> toPlayer(v, false));
        approach.setEnabled(!mBusy);
        follow.addView(approach, CloudUi.weight(1f));
        Button with = CloudUi.button(c, getString(R.string.projects_feat_move_follow), false, v -> toPlayer(v, true));
        with.setEnabled(!mBusy);
        LinearLayout.LayoutParams withLp = CloudUi.weight(1f);
        withLp.setMarginStart(CloudUi.dp(c, 6));
        follow.addView(with, withLp);
        content.addView(follow, CloudUi.matchWrap());
    }

    /** What was typed, or where the account stands while the field still shows where it stood. */
    private String typed(CloudUi.Field field, Integer at, int axis) {
        // An edited field (not empty and different from what was last filled in) keeps its text;
        // so does any field while the position is unknown. Otherwise the field is refilled from
        // the current position. For example, with "10" shown and the account moved to 12, the
        // field becomes "12", while a typed "50" stays.
        String value = field == null ? "" : field.value();
        if (at == null || (!value.isEmpty() && !value.equals(mShown[axis]))) return value;
        mShown[axis] = String.valueOf(at);
        return mShown[axis];
    }

    private void goTo(View from) {
        // Y is checked with a different flag from X and Z. Every field's error is set or cleared
        // on each press, so old errors disappear.
        Integer x = MoveOp.coordinate(mX.value(), false);
        Integer y = MoveOp.coordinate(mY.value(), true);
        Integer z = MoveOp.coordinate(mZ.value(), false);
        mX.setError(x == null ? getString(R.string.projects_cloud_issue_range) : null);
        mY.setError(y == null ? getString(R.string.projects_cloud_issue_range) : null);
        mZ.setError(z == null ? getString(R.string.projects_cloud_issue_range) : null);
        if (x == null || y == null || z == null) {
            Haptics.reject(from);
            return;
        }
        // The reach check runs only once a position is known. Its error is placed on the Z field.
        if (mPos != null && !MoveOp.withinReach(mPos, x, y, z)) {
            Haptics.reject(from);
            mZ.setError(getString(R.string.projects_feat_move_far));
            return;
        }
        op(from, MoveOp.go(x, y, z));
    }

    private void toPlayer(View from, boolean follow) {
        // The name is trimmed and is saved in mAvatar only once it passes nameOk, before sending,
        // so the reply's messages name the right player.
        String name = mName.value().trim();
        if (!MoveOp.nameOk(name)) {
            Haptics.reject(from);
            mName.setError(getString(R.string.projects_cloud_issue_name));
            return;
        }
        mAvatar = name;
        op(from, follow ? MoveOp.follow(name) : MoveOp.approach(name));
    }

    private void op(View from, MoveOp op) {
        // Unlike the auto panel, this does not rebuild before sending. Live updates also skip
        // rendering while busy, so the screen stays as it was until the reply's render.
        if (mHandle == null || mBusy) return;
        mBusy = true;
        mNote = null;
        mHandle.moveOp(op, error -> {
            mBusy = false;
            if (!alive()) return;
            CloudModel.Account account = account();
            if (error == null) {
                Haptics.confirm(from);
            } else {
                mNote = Movement.refusal(ctx(), error, mAvatar, account == null ? null : account.config.owner);
                // A haptic reject is given only when Movement.refusal produces a note.
                if (mNote != null) Haptics.reject(from);
            }
            render();
        });
    }

    // -- Live ------------------------------------------------------------------------------

    @Override public void position(MoveFrames.Pos position) {
        mPos = position;
        // Stored even while a request is in flight. The render that follows the reply shows the
        // newest position.
        if (alive() && !mBusy) render();
    }

    @Override public void moveState(MoveFrames.State state) {
        mState = state;
        if (alive() && !mBusy) render();
    }

    @Override public void liveState(CloudService.Live state) { }

    @Override public void console(List<CloudModel.ConsoleLine> lines, int count, boolean reset) { }

    @Override public void hostOnline(boolean online) {
        // Rebuilds even while busy, so the offline note appears at once and replaces any refusal
        // note.
        mNote = online ? null : getString(R.string.projects_feat_move_machine_away);
        if (alive()) render();
    }

    @Override public void approval(CloudModel.Approval approval) { }
}
