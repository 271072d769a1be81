/*
 * Shows the editors for a single PLUS question on its own page, built by PlusEditors with this
 * fragment as host, and can land on one named field. args packs the account, the question and an
 * optional focus key; openLimit derives the question from a limit reason and uses the reason
 * itself as the focus. Each draw rebuilds the map of drawn fields. On the first draw that has a
 * focus, the page scrolls to that field and outlines it for a few seconds. The host methods mostly
 * forward to PlusScreen state, while the not-now flag is always false.
 */
package gg.melnonix.mobile.cloud.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.PlusConfig;
import gg.melnonix.mobile.mods.Motion;

/**
 * One PLUS question on its own page, optionally scrolled to and highlighting a focused field.
 */
public final class PlusQuestionFragment extends PlusScreen implements PlusEditors.Host {

    public static final String TAG = "ProjectsPlusQuestionFragment";

    static final String ARG_QUESTION = "gg.melnonix.mobile.cloud.PLUS_QUESTION";
    static final String ARG_FOCUS = "gg.melnonix.mobile.cloud.PLUS_FOCUS";

    /**
     * Maps field keys to their views from the latest draw; it is replaced on every draw.
     */
    private PlusEditors.Drawn mDrawn = new PlusEditors.Drawn();
    /**
     * Makes the scroll and highlight happen once per fragment instance, even when later redraws
     * run.
     */
    private boolean mFocused;

    static Bundle args(String accountId, String question, String focus) {
        Bundle out = CloudScreen.args(accountId);
        out.putString(ARG_QUESTION, question);
        if (focus != null) {
            out.putString(ARG_FOCUS, focus);
        }
        return out;
    }

    /** Opens the question a limit points at, landed on that field. */
    static void openLimit(CloudScreen from, String accountId, String reason) {
        from.open(PlusQuestionFragment.class,
                args(accountId, PlusEditors.questionOf(reason), reason));
    }

    private String question() {
        Bundle args = getArguments();
        String value = args == null ? null : args.getString(ARG_QUESTION);
        // Falls back to the "money" question when no question argument was given.
        return value != null ? value : "money";
    }

    private String focus() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(ARG_FOCUS);
    }

    @Override
    protected int title() {return PlusEditors.title(question());}

    @Override
    protected void draw(LinearLayout body) {
        Context ctx = ctx();
        PlusConfig config = mEdit;
        // Nothing is drawn until the editable config exists.
        if (config == null) {return;}
        mDrawn = new PlusEditors.Drawn();

        String lede = PlusEditors.lede(ctx, question());
        if (lede != null) {
            body.addView(CloudUi.note(ctx, lede));
        }

        String focus = focus();
        // Draw the advanced fields too when the focused field is one of them.
        boolean advanced = focus != null && PlusEditors.advancedField(focus);
        PlusEditors.draw(question(), body, this, mDrawn, advanced, false);
        if (focus != null && !mFocused) {
            mFocused = true;
            View target = mDrawn.fields.get(focus);
            if (target != null && mScroll != null) {
                focusOn(target, 0);
            }
        }
    }

    /**
     * Scrolls to a field and highlights it. The view may not be laid out yet, so this waits a
     * tick and retries a few times.
     */
    private void focusOn(View target, int tries) {
        final Context ctx = target.getContext();
        target.post(() -> {
            if (mScroll == null || !alive()) {return;}
            // Retries up to 10 times at 60 ms each, about 600 ms, then scrolls anyway; light()
            // skips the ring if the view still has no size.
            if (target.getHeight() == 0 && tries < 10) {
                target.postDelayed(() -> focusOn(target, tries + 1), 60);
                return;
            }
            // Offset of the target within the scroll content.
            int top = Math.max(0, target.getTop() - CloudUi.dp(ctx, 24));
            View parent = (View) target.getParent();
            while (parent != null && parent != mContent) {
                top += parent.getTop();
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            // When motion is off, the view jumps instead of animating.
            if (!Motion.enabled(ctx)) {
                mScroll.scrollTo(0, top);
            } else {
                mScroll.smoothScrollTo(0, top);
            }
            light(target);
        });
    }

    private void light(View target) {
        if (target.getWidth() == 0 || target.getHeight() == 0) {return;}
        Context ctx = target.getContext();
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(0x14F3EBDD);
        ring.setStroke(CloudUi.dp(ctx, 2), CloudUi.color(ctx, R.color.projects_bone_100));
        ring.setCornerRadius(CloudUi.dp(ctx, 8));
        // Overlay drawables are not sized by the view, so the bounds must cover the target or the
        // ring would not show.
        ring.setBounds(0, 0, target.getWidth(), target.getHeight());
        target.getOverlay().add(ring);

        // Either way the ring lasts 4 s: a 3.2 s delay plus a 0.8 s fade that removes it at the
        // end, or a plain removal after 4 s.
        if (Motion.enabled(ctx)) {
            ObjectAnimator fade = ObjectAnimator.ofInt(ring, "alpha", 255, 0);
            fade.setStartDelay(3200L);
            fade.setDuration(800L);
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    target.getOverlay().remove(ring);
                }
            });
            fade.start();
        } else {
            target.postDelayed(() -> target.getOverlay().remove(ring), 4000L);
        }
        // Tells accessibility users that focus has landed on the limited field.
        target.announceForAccessibility(ctx.getString(R.string.projects_limit_here));
    }

    // --- PlusEditors.Host ---

    @Override public Context ctx() {return super.ctx();}
    @Override public Activity activity() {return requireActivity();}
    /**
     * Returns a fresh empty config rather than null when there is no edit copy yet.
     */
    @Override public PlusConfig edit() {return mEdit != null ? mEdit : new PlusConfig(new JsonObject());}
    @Override public PlusConfig original() {return mOriginal;}
    @Override public CloudModel.PlusDoc doc() {return mDoc;}
    @Override public CloudService service() {return mService;}
    @Override public String accountId() {return super.accountId();}
    @Override public String problemAt(String id) {return super.problemAt(id);}
    @Override public void changed() {super.changed();}
    @Override public void rebuild() {redraw();}
    /**
     * This page never uses the not-now state, so it reports false and the setter does nothing.
     */
    @Override public boolean notNow() {return false;}
    @Override public void setNotNow(boolean value) {}
    @Override public void toast(CharSequence message) {super.toast(message);}
    @Override public void problem(CloudProblem problem, View anchor) {super.problem(problem, anchor);}
    /**
     * Orders open only when an account id is known.
     */
    @Override public void openOrders() {
        String who = accountId();
        if (who != null) {
            openFor(PlusOrdersFragment.class, who);
        }
    }
    @Override public boolean alive() {return super.alive();}
}
