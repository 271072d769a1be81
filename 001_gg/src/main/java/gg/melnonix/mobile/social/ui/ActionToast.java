/*
 * Shows a custom bottom toast inside the activity's content FrameLayout, with an optional action
 * button, and removes it after a read-time. The root carries a tag naming the current toast: show
 * removes any tagged toast at once, and leave clears the tag only if it still names the toast that
 * is leaving. The bottom margin starts as a 12dp gap plus the larger of the navigation-bar and
 * keyboard insets. aboveBar then raises it above the visible bars, and a global layout listener
 * repeats that on every layout until the toast is detached.
 */
package gg.melnonix.mobile.social.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

/** A bottom toast with an optional action, parented to the activity's content and kept above the
 * player and voice bars. A new toast replaces the one showing. */
public final class ActionToast {
    /** Read-time for a plain message, and for a message carrying an action. */
    private static final long STAY_MS = 5000L, STAY_ACTION_MS = 8000L;

    private ActionToast() {}

    /** Shows [message]; with both [action] and [onAction] set, an action button runs [onAction].
     * Touching the toast pauses its timer; on release it stays for half the read-time. Falls back
     * to a plain Toast when the content view is not a FrameLayout. */
    public static void show(Activity activity, CharSequence message, String action, Runnable onAction) {
        // android.R.id.content is the activity's content root, and only a FrameLayout takes the
        // bottom-gravity params used below. Otherwise a system Toast shows the message and the
        // action is dropped.
        final View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }
        final FrameLayout root = (FrameLayout) content;
        // One toast at a time: an older one still in place leaves at once.
        final Object stale = root.getTag(R.id.projects_action_toast);
        // The old toast is removed without animation so two toasts never overlap; leave also
        // clears the tag before the new toast sets it.
        if (stale instanceof View) leave((View) stale, root, false);
        final float d = activity.getResources().getDisplayMetrics().density;
        // The longer stay applies only when both the label and the callback are given, the same
        // condition that builds the button.
        final long stay = action != null && onAction != null ? STAY_ACTION_MS : STAY_MS;
        final LinearLayout toast = new LinearLayout(activity) {
            // The single removal task for this toast, so touch and detach can cancel exactly what
            // was posted.
            final Runnable mLeave = () -> leave(this, root, true);
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    // A finger down cancels the pending removal. Lifting or a cancel reposts it
                    // for half the stay: 4000ms with an action, 2500ms without. Calling super
                    // keeps touches reaching the action button.
                    case MotionEvent.ACTION_DOWN: removeCallbacks(mLeave); break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: postDelayed(mLeave, stay / 2); break;
                }
                return super.dispatchTouchEvent(ev);
            }
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // The timer starts on attach, not on creation, so the read-time counts from when
                // the toast is actually in the window.
                postDelayed(mLeave, stay);
            }
            @Override protected void onDetachedFromWindow() {
                // Detaching by any path, replacement or removal, drops the pending task so leave
                // never runs on a removed view.
                removeCallbacks(mLeave);
                super.onDetachedFromWindow();
            }
        };
        toast.setOrientation(LinearLayout.HORIZONTAL);
        toast.setGravity(Gravity.CENTER_VERTICAL);
        toast.setMinimumHeight(Math.round(52 * d));
        toast.setPaddingRelative(Math.round(16 * d), Math.round(2 * d), Math.round(4 * d), Math.round(2 * d));
        final GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * d);
        bg.setColor(ContextCompat.getColor(activity, R.color.projects_obsidian_800));
        bg.setStroke(Math.max(1, Math.round(d)), 0x29F3EBDD);  // light stroke at 16% alpha
        toast.setBackground(bg);
        toast.setElevation(8 * d);
        toast.setClickable(true);
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        final TextView label = new TextView(activity);
        label.setText(message);
        label.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setMaxLines(2);
        // getFont can throw when the font cannot be loaded; the label then keeps the default
        // typeface.
        try { label.setTypeface(ResourcesCompat.getFont(activity, R.font.figtree_regular)); }
        catch (RuntimeException ignored) {}
        toast.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (action != null && onAction != null) {
            final TextView act = new TextView(activity);
            act.setText(action);
            act.setTextColor(ContextCompat.getColor(activity, R.color.projects_bone_100));
            act.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            act.setGravity(Gravity.CENTER);
            act.setMinWidth(Math.round(64 * d));
            act.setMinHeight(Math.round(48 * d));  // 48dp touch target
            act.setPadding(Math.round(14 * d), 0, Math.round(14 * d), 0);
            act.setBackgroundResource(R.drawable.projects_row_ripple);
            try { act.setTypeface(ResourcesCompat.getFont(activity, R.font.figtree_semibold)); }
            catch (RuntimeException ignored) {}
            Press.attach(act, Press.Style.BUTTON);
            act.setOnClickListener(v -> {
                // The listener is cleared first so a second tap during the exit animation cannot
                // run onAction twice.
                v.setOnClickListener(null);  // runs once
                Haptics.confirm(v);
                // The toast leaves before onAction runs, so if onAction shows a new toast, this
                // one is already untagged.
                leave(toast, root, true);
                onAction.run();
            });
            toast.addView(act, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        final int margin = Math.round(12 * d);
        lp.setMargins(margin, 0, margin, margin);
        final WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(root);
        // Example: at density 2 the margin is 24px; with a 48px navigation bar and no keyboard,
        // bottomMargin becomes 72px, which is kept as floor.
        if (ins != null) lp.bottomMargin +=
                Math.max(ins.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                        ins.getInsets(WindowInsetsCompat.Type.ime()).bottom);
        // floor is the inset-based minimum. Later bar measurements can raise the margin above it
        // but never bring it lower.
        final int floor = lp.bottomMargin;
        // Rise above the player and voice bars; rechecked on every layout.
        lp.bottomMargin = Math.max(lp.bottomMargin, aboveBar(root, margin));
        root.addView(toast, lp);
        // lp is the same object attached to the toast, so after changing it the code calls
        // setLayoutParams to request a new layout. The listener removes itself on the first layout
        // after the toast has left root.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (toast.getParent() != root) {
                    if (root.getViewTreeObserver().isAlive())
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                // setLayoutParams is called only when lift changes, so a layout pass does not keep
                // requesting another one.
                final int lift = Math.max(floor, aboveBar(root, margin));
                if (lp.bottomMargin != lift) {
                    lp.bottomMargin = lift;
                    toast.setLayoutParams(lp);
                }
            }
        });
        root.setTag(R.id.projects_action_toast, toast);
        // The entrance fade and 10dp rise run only when Motion.enabled reports true; otherwise the
        // toast appears at full alpha in place.
        if (Motion.enabled(activity)) {
            toast.setAlpha(0f);
            toast.setTranslationY(10 * d);
            toast.animate().alpha(1f).translationY(0f)
                    .setDuration(240L).setInterpolator(Motion.EASE_OUT).start();
        }
    }

    /** The bars holding this root's bottom edge right now (the player strip, the voice bar):
     * how far the toast must rise when either shows. */
    private static int aboveBar(FrameLayout root, int margin) {
        // The player strip counts when its parent is shown, and the voice bar when it is shown
        // itself. The result is the larger of the two lifts, or 0 when neither shows.
        int lift = 0;
        final View playTop = root.findViewById(R.id.projects_play_bar_top);
        if (playTop != null && playTop.getParent() instanceof View
                && ((View) playTop.getParent()).isShown()) lift = above(root, playTop, margin);
        final View voice = root.findViewById(R.id.projects_voice_bar);
        if (voice != null && voice.isShown()) lift = Math.max(lift, above(root, voice, margin));
        return lift;
    }

    /** Distance from [anchor]'s top to the root's bottom plus [margin], measured from the live
     * positions; 0 when unmeasured or out of range. */
    private static int above(FrameLayout root, View anchor, int margin) {
        // Before layout, either height is 0 and the bar adds no lift.
        if (anchor.getHeight() == 0 || root.getHeight() == 0) return 0;
        final int[] a = new int[2], r = new int[2];
        anchor.getLocationInWindow(a);
        root.getLocationInWindow(r);
        // dist is how far the anchor's top sits above the root's bottom. With root height 2000 and
        // the anchor top 1850 below the root's top, dist is 150, returned as 174 with a 24px
        // margin. An anchor at or below the bottom, or at or above the top, gives 0.
        final int dist = root.getHeight() - (a[1] - r[1]);
        return (dist > 0 && dist < root.getHeight()) ? dist + margin : 0;
    }

    private static void leave(View toast, FrameLayout root, boolean animate) {
        // The tag is cleared only while it still names this toast, so a late leave of an older
        // toast keeps a newer toast's tag.
        if (root.getTag(R.id.projects_action_toast) == toast)
            root.setTag(R.id.projects_action_toast, null);
        // Cancels any entrance or earlier exit animation, so this exit starts from the current
        // alpha and position.
        toast.animate().cancel();
        // The animated exit fades and sinks 6dp over 160ms, then removes the view; without
        // animation the view is removed at once.
        if (animate && Motion.enabled(toast.getContext())) {
            toast.animate().alpha(0f).translationY(6 * toast.getResources().getDisplayMetrics().density)
                    .setDuration(160L).setInterpolator(Motion.EASE_OUT)
                    .withEndAction(() -> root.removeView(toast)).start();
        } else {
            root.removeView(toast);
        }
    }
}
