package gg.melnonix.mobile.social.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.ChatBook;
import gg.melnonix.mobile.social.ChatConv;
import gg.melnonix.mobile.social.ChatLinks;
import gg.melnonix.mobile.social.ChatMessage;
import gg.melnonix.mobile.social.SocialChat;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.ui.HapticMap;
import gg.melnonix.mobile.ui.Haptics;
import gg.melnonix.mobile.ui.Press;

import java.util.ArrayList;

/**
 * The hold menu for a chat message.
 *
 * <p>A full-screen dialog anchored to the held bubble: the reactions strip sits above a
 * lifted still of the bubble and the action menu sits just under it.
 *
 * <p>Reacting goes through {@linkplain #react one method}, shared with other callers.
 */
final class MessageActions {
    private MessageActions() {
    }

    /**
     * @param anchor the bubble the sheet rises from, or {@code null} when there is nothing to
     *               anchor to — the menu is then floated near the middle of the window.
     */
    static void show(FragmentActivity activity, ChatFragment chat, String convId, ChatBook.Entry entry, View anchor) {
        SocialService service = SocialService.get(activity);
        SocialChat chatApi = service.chat();
        ChatBook book = chatApi.book();
        if (book == null) {
            return;
        }
        float dp = activity.getResources().getDisplayMetrics().density;

        Dialog dialog = new Dialog(activity, R.style.ProjectsBottomPanel);
        FrameLayout root = new FrameLayout(activity);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.6f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // One state owns dismissal, so the scrim, the back button and a menu row can never
        // race each other into a double discard or delete: the first to try claims
        // the close, every later one is a no-op.
        Closer closer = new Closer(dialog, root);
        root.setOnClickListener(v -> closer.close());
        dialog.setOnKeyListener((d, code, event) -> {
            // Only the key-up closes, and it is consumed. The dialog's own back handling therefore
            // never dismisses without going through the closer.
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                closer.close();
                return true;
            }
            return false;
        });

        // "Now" by the hub's clock, for the reaction and edit windows.
        long now = book.hubNowMs(System.currentTimeMillis());
        boolean canWrite = chatApi.canWrite(convId) == SocialChat.Refusal.NONE;

        // Reactions need a sent message, write access, the reactions feature and a message still
        // inside the reaction window by hub time.
        LinearLayout strip = (!entry.failed() && canWrite && chatApi.offers("reactions")
                && book.reactable(entry, now))
                ? reactionStrip(activity, convId, entry, closer) : null;
        LinearLayout menu = menu(activity, chat, convId, entry, closer, canWrite, now);
        // With no strip and no rows there is nothing to show, and the dialog is never shown.
        if (strip == null && menu.getChildCount() == 0) {
            return;
        }

        // A still of the bubble rises while the live row is hidden behind it.
        ImageView pop = new ImageView(activity);
        // The snapshot is null without an anchor, for a zero-sized anchor, or when capture fails.
        // The bubble position then stays 0,0 with size 0, so place() floats the menu.
        Bitmap snapshot = anchor == null ? null : snapshot(anchor);
        int[] anchored = new int[2];
        if (snapshot != null) {
            anchor.getLocationOnScreen(anchored);
            pop.setImageBitmap(snapshot);
            pop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            root.addView(pop, new FrameLayout.LayoutParams(snapshot.getWidth(), snapshot.getHeight()));
        }
        if (strip != null) {
            root.addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The menu has a fixed width of 248dp, which the horizontal clamps in place() rely on.
        root.addView(menu, new FrameLayout.LayoutParams(Math.round(248 * dp),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A missing own id is passed as an empty string, not null.
        boolean mine = entry.mine(service.state().myId() == null ? "" : service.state().myId());
        int bubbleX = anchored[0];
        int bubbleY = anchored[1];
        int bubbleW = snapshot == null ? 0 : snapshot.getWidth();
        int bubbleH = snapshot == null ? 0 : snapshot.getHeight();
        // The live bubble is hidden only when a still exists to stand in for it.
        View held = snapshot == null ? null : anchor;
        if (held != null) {
            // Bring the bubble back as the sheet leaves, and never leave it invisible if the
            // dialog goes away some other way.
            closer.onLeave(() -> {
                held.animate().cancel();
                if (Motion.enabled(held.getContext())) {
                    held.animate().alpha(1f).setDuration(130)
                            .setInterpolator(Motion.EASE_OUT).start();
                } else {
                    held.setAlpha(1f);
                }
            });
            dialog.setOnDismissListener(d -> {
                // Runs only when the dialog went away without the closer, for example when it was
                // dismissed from outside. The closer's own path already fades the bubble back.
                if (held.getAlpha() < 1f && !closer.closing()) {
                    held.animate().cancel();
                    held.setAlpha(1f);
                }
            });
        }

        dialog.show();
        // Posted so the root has been laid out and the strip and menu have real widths and heights
        // for place().
        root.post(() -> {
            place(root, pop, strip, menu, bubbleX, bubbleY, bubbleW, bubbleH, mine, dp);
            // Hide the live bubble only once the still is placed and shown.
            if (held != null && pop.getVisibility() == View.VISIBLE && !closer.closing()) {
                held.setAlpha(0f);
            }
        });
    }

    /**
     * Positions the still, the strip and the menu once they are measured. Without a still
     * that fits, the still is hidden and the menu floats near the middle.
     */
    private static void place(FrameLayout root, ImageView pop, LinearLayout strip, LinearLayout menu,
                              int bubbleX, int bubbleY, int bubbleW, int bubbleH, boolean mine, float dp) {
        int[] screen = new int[2];
        root.getLocationOnScreen(screen);
        int width = root.getWidth();
        int height = root.getHeight();
        int pad = Math.round(12 * dp);
        float gapPx = 8 * dp;
        int gap = Math.round(gapPx);

        int stripH = strip == null ? 0 : strip.getHeight();
        int stripW = strip == null ? 0 : strip.getWidth();
        int menuH = menu.getHeight();
        int menuW = menu.getWidth();

        // Screen coordinates of the bubble, made relative to this window.
        int top = bubbleY - screen[1];
        int left = bubbleX - screen[0];

        int stripGap = stripH > 0 ? gap : 0;
        // The still is lifted only when strip, gaps, bubble and menu all fit inside the padded
        // window. For example, at dp 2 (pad 24, gap 16), a 112px strip, 200px bubble and 400px
        // menu need 112 + 16 + 200 + 16 + 400 = 744, so the window must be at least 792px tall.
        boolean lifted = bubbleH > 0
                && stripH + stripGap + bubbleH + gap + menuH <= height - pad * 2;
        boolean animating = Motion.enabled(root.getContext());
        int popTop;

        if (lifted) {
            // Keep the still where it was, clamped so the strip fits above and the menu below.
            popTop = Math.max(pad + stripH + stripGap,
                    Math.min(top, height - pad - menuH - gap - bubbleH));
            pop.setX(left);
            // The still starts exactly over the live bubble and only then glides to popTop, so the
            // rise begins from where the finger was.
            pop.setY(top);
            // Grow from the bubble's own side.
            pop.setPivotX(mine ? bubbleW : 0f);
            pop.setPivotY(bubbleH / 2f);
            if (animating) {
                pop.animate().y(popTop).scaleX(1.02f).scaleY(1.02f)
                        .setDuration(220).setInterpolator(Motion.EASE_OUT).start();
            } else {
                pop.setY(popTop);
            }
        } else {
            // Too tall for the window: drop the still and float the menu instead.
            pop.setVisibility(View.GONE);
            // Fallback position centres the menu, nudged up by a quarter of the bubble height. It
            // never goes above the padded strip area.
            popTop = Math.max(pad + stripH + gap, (height - menuH) / 2 - bubbleH / 4);
            bubbleH = 0;
        }

        int thumbEdge = mine ? width - pad : pad;

        if (strip != null) {
            // Mine aligns the strip's right edge with the bubble's, capped at the right padding.
            // Others align left edges, capped so the strip stays inside the window. The outer max
            // keeps at least pad on the left.
            strip.setX(Math.max(pad, mine ? Math.min(left + bubbleW - stripW, thumbEdge - stripW)
                    : Math.min(left, width - pad - stripW)));
            strip.setY(popTop - gap - stripH);
            strip.setPivotX(mine ? stripW : 0f);
            // Pivot at the bottom edge, on the bubble's side, so the strip grows out of the
            // bubble.
            strip.setPivotY(stripH);
            if (animating) {
                strip.setAlpha(0f);
                strip.setScaleX(0.9f);
                strip.setScaleY(0.9f);
                strip.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200)
                        .setInterpolator(Motion.EASE_OUT).start();
                // Staggered pops, one bead at a time.
                for (int i = 0; i < strip.getChildCount(); i++) {
                    View bead = strip.getChildAt(i);
                    bead.setScaleX(0.6f);
                    bead.setScaleY(0.6f);
                    bead.setAlpha(0f);
                    // Bead i starts at 40 + 20·i ms, so the sixth bead (i = 5) starts at 140ms.
                    // The long literal keeps the delay arithmetic in long.
                    bead.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(40 + i * 20L)
                            .setDuration(200).setInterpolator(Motion.EASE_OUT).start();
                }
            }
        }

        // Clamped into [pad, width − pad − menuW]. The max is applied last, so a menu wider than
        // the space keeps the left padding.
        float menuX = Math.max(pad, Math.min(mine ? left + bubbleW - menuW : left, width - pad - menuW));
        // The 1.02 matches the still's scale-up, so the menu clears the enlarged bubble. A 200px
        // bubble counts as 204px here.
        float menuY = lifted ? popTop + bubbleH * 1.02f + gap : popTop;
        menu.setX(menuX);
        // Keeps the menu's bottom at least pad inside the window, even if that overlaps the still.
        menu.setY(Math.min(menuY, height - pad - menuH));
        if (animating) {
            menu.setAlpha(0f);
            // The menu starts one gap lower and slides up by the same 8dp, ending where it was
            // placed.
            menu.setTranslationY(menu.getTranslationY() + gapPx);
            menu.animate().alpha(1f).translationYBy(-(8 * dp)).setDuration(200)
                    .setInterpolator(Motion.EASE_OUT).start();
        }
    }

    private static void leave(Dialog dialog, View root) {
        if (!dialog.isShowing()) {
            return;
        }
        if (!Motion.enabled(root.getContext())) {
            dismiss(dialog);
            return;
        }
        // With motion on, the whole sheet fades for 130ms before dismissal. Without motion it goes
        // at once.
        root.animate().alpha(0f).setDuration(130).setInterpolator(Motion.EASE_IN)
                .withEndAction(() -> dismiss(dialog)).start();
    }

    private static void dismiss(Dialog dialog) {
        // A failing dismiss is swallowed so a late fade end action cannot throw out of the
        // animation callback.
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A still of the bubble for the rise animation. Child scales other than 1 are reset for
     * the capture and restored to the same values afterwards.
     */
    private static Bitmap snapshot(View view) {
        // An unmeasured anchor yields no still, and the menu floats near the middle instead.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // Settle every scaled child for the capture, remembering exactly what to put back.
        ArrayList<View> settled = new ArrayList<>();
        ArrayList<float[]> held = new ArrayList<>();
        // Scales are restored in the finally block even when the capture throws, so the live
        // bubble never keeps the reset scale.
        unsink(view, settled, held);
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;    // fall back to a centered float
        } finally {
            // settled and held grow together in unsink, so index i pairs a view with its own saved
            // scales.
            for (int i = 0; i < settled.size(); i++) {
                settled.get(i).setScaleX(held.get(i)[0]);
                settled.get(i).setScaleY(held.get(i)[1]);
            }
        }
    }

    /** Lift every {@code != 1} scale under {@code view}, recording it so {@link #snapshot} can
     *  restore it. Only transform scales are touched, never layout. */
    private static void unsink(View view, ArrayList<View> views, ArrayList<float[]> scales) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getScaleX() != 1f || child.getScaleY() != 1f) {
                views.add(child);
                scales.add(new float[]{child.getScaleX(), child.getScaleY()});
                child.setScaleX(1f);
                child.setScaleY(1f);
            }
            // Recursion runs for every child, not only scaled ones, so a scaled view nested under
            // an unscaled parent is still found.
            unsink(child, views, scales);
        }
    }

    private static LinearLayout reactionStrip(FragmentActivity activity, String convId,
                                              ChatBook.Entry entry, Closer closer) {
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout strip = new LinearLayout(activity);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(6 * dp);
        strip.setPadding(pad, pad, pad, pad);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(28 * dp);
        pill.setColor(ContextCompat.getColor(activity, R.color.projects_obsidian_800));
        pill.setStroke(Math.max(1, Math.round(dp)),
                ContextCompat.getColor(activity, R.color.projects_hairline));
        strip.setBackground(pill);
        strip.setElevation(10 * dp);
        // Clickable so taps on the strip's padding are consumed here. Otherwise they would fall
        // through to the root's click listener, which closes the sheet.
        strip.setClickable(true);

        for (String emoji : EmojiStore.quickReactions(activity)) {
            TextView bead = new TextView(activity);
            bead.setText(emoji);
            bead.setTextSize(24);
            bead.setGravity(Gravity.CENTER);
            bead.setBackgroundResource(R.drawable.projects_icon_button_ripple);
            // Marked when one of this message's reactions with this emoji is mine.
            boolean mine = false;
            // Every reaction is checked, so a duplicate emoji entry still marks the bead.
            for (ChatMessage.Reaction reaction : entry.reactions) {
                if (ChatBook.sameEmoji(reaction.e, emoji)
                        && reaction.has(SocialService.get(activity).state().myId())) {
                    mine = true;
                }
            }
            if (mine) {
                GradientDrawable chosen = new GradientDrawable();
                chosen.setShape(GradientDrawable.OVAL);
                chosen.setColor(SocialChips.chosenOn(
                        ContextCompat.getColor(activity, R.color.projects_obsidian_700)));
                chosen.setStroke(Math.max(1, Math.round(1.5f * dp)), 0x80F3EBDD);
                bead.setBackground(chosen);
            }
            bead.setContentDescription(activity.getString(R.string.projects_reactions_give, emoji));
            bead.setOnClickListener(v -> {
                // A false return means the scrim, back key or another row already claimed the
                // close, so the reaction is skipped rather than sent twice.
                if (!closer.close()) {
                    return;
                }
                react(activity, convId, entry, emoji, v);
            });
            Press.attach(bead, Press.Style.ICON);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Math.round(44 * dp), Math.round(44 * dp));
            strip.addView(bead, lp);
        }

        // Any other emoji comes from the picker.
        ImageView plus = new ImageView(activity);
        plus.setImageResource(R.drawable.projects_ic_plus);
        plus.setImageTintList(ContextCompat.getColorStateList(activity, R.color.projects_ash_300));
        int plusPad = Math.round(11 * dp);
        plus.setPadding(plusPad, plusPad, plusPad, plusPad);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(ContextCompat.getColor(activity, R.color.projects_obsidian_700));
        plus.setBackground(ring);
        plus.setContentDescription(activity.getString(R.string.projects_reactions_more));
        plus.setOnClickListener(v -> {
            if (!closer.close()) {
                return;
            }
            // The sheet is already leaving when the picker opens. The chosen emoji reacts with the
            // plus button as the haptic cue.
            EmojiSheet.pickReaction(activity, pick -> react(activity, convId, entry, pick, v));
        });
        Press.attach(plus, Press.Style.ICON);
        LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(
                Math.round(40 * dp), Math.round(40 * dp));
        plusLp.setMarginStart(Math.round(4 * dp));
        strip.addView(plus, plusLp);
        return strip;
    }

    /** Toggle a reaction and spend its haptic on the OUTCOME. */
    static void react(FragmentActivity activity, String convId, ChatBook.Entry entry,
                      String emoji, View cue) {
        // The result comes back synchronously and picks the haptic at once. A later server failure
        // arrives only through failed() as a toast.
        SocialChat.React result = SocialService.get(activity).chat().react(convId, entry, emoji,
                new SocialChat.Done() {
                    @Override
                    public void ok() {
                    }

                    @Override
                    public void failed(SocialProblem problem) {
                        SocialUi.toastProblem(activity, problem, null);
                    }
                });
        switch (result) {
            case ADDED:
                // Only an added reaction counts as emoji usage. A removal does not.
                EmojiStore.usedEmoji(activity, emoji);
                Haptics.confirm(cue);
                break;
            case REMOVED:
                Haptics.perform(cue, HapticMap.Kind.TOGGLE_OFF);
                break;
            case FULL_MINE:
                Haptics.reject(cue);
                SocialUi.toast(activity, activity.getString(R.string.projects_reactions_full));
                break;
            case FULL_KINDS:
                Haptics.reject(cue);
                SocialUi.toast(activity, activity.getString(R.string.projects_reactions_kinds));
                break;
            case REFUSED:
                Haptics.reject(cue);
                SocialUi.toast(activity, activity.getString(R.string.projects_reactions_refused));
                break;
            // Any other outcome gets the reject haptic with no message.
            default:
                Haptics.reject(cue);
                break;
        }
    }

    private static LinearLayout menu(FragmentActivity activity, ChatFragment chat, String convId,
                                     ChatBook.Entry entry, Closer closer, boolean canWrite, long now) {
        SocialService service = SocialService.get(activity);
        SocialChat chatApi = service.chat();
        ChatBook book = chatApi.book();
        float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(0, Math.round(6 * dp), 0, Math.round(6 * dp));
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(14 * dp);
        card.setColor(ContextCompat.getColor(activity, R.color.projects_obsidian_900));
        card.setStroke(Math.max(1, Math.round(dp)),
                ContextCompat.getColor(activity, R.color.projects_hairline));
        menu.setBackground(card);
        menu.setElevation(12 * dp);
        // Clickable for the same reason as the strip: a tap between rows must not reach the root
        // and close the sheet.
        menu.setClickable(true);

        // The time row is shown only for sent messages with a positive timestamp.
        if (!entry.failed() && entry.time() > 0) {
            // The full send time of the message.
            TextView time = new TextView(activity);
            time.setText(AppDates.fullTime(activity, entry.time()));
            time.setTextColor(ContextCompat.getColor(activity, R.color.projects_ash_400));
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            time.setPadding(Math.round(16 * dp), Math.round(8 * dp),
                    Math.round(16 * dp), Math.round(6 * dp));
            menu.addView(time);
        }
        if (entry.failed()) {
            // A failed message only offers retry, copy and discard.
            if (ChatFragment.retriable(entry.outbox.failure)) {
                menu.addView(row(activity, R.drawable.projects_ic_arrows_clockwise,
                        R.string.projects_retry, R.color.projects_bone_100, closer,
                        () -> chatApi.retry(entry.outbox.nonce)));
            }
            if (entry.sticker() == null) {
                menu.addView(copyRow(activity, entry, closer));
            }
            menu.addView(row(activity, R.drawable.projects_ic_trash, R.string.projects_chat_discard,
                    R.color.projects_flare_400, closer,
                    () -> chatApi.discard(entry.outbox.nonce)));
            // A failed message stops here: no reply, edit, delete or report rows.
            return menu;
        }
        if (book != null && entry.message != null && book.canReply(entry) && canWrite
                && chatApi.offers("replies")) {
            menu.addView(row(activity, R.drawable.projects_ic_chat2_reply, R.string.projects_reply_action,
                    R.color.projects_bone_100, closer, () -> chat.startReply(entry.message)));
        }
        String text = entry.text();
        // Copy needs non-empty text, and stickers never get it.
        if (entry.sticker() == null && text != null && !text.isEmpty()) {
            menu.addView(copyRow(activity, entry, closer));
            // Copy row for the first link the message accepts.
            String url = firstLink(chatApi, text);
            if (url != null) {
                menu.addView(row(activity, R.drawable.projects_ic_link, R.string.projects_links_copy,
                        R.color.projects_bone_100, closer, () -> {
                    SocialUi.copy(activity, "Projects", url);
                    SocialUi.toast(activity, activity.getString(R.string.projects_links_copied));
                }));
            }
        }
        if (book != null && entry.message != null && book.canEdit(entry, now) && canWrite) {
            menu.addView(row(activity, R.drawable.projects_ic_pencil, R.string.projects_chat_edit,
                    R.color.projects_bone_100, closer, () -> chat.startEditing(entry.message)));
        }
        // Delete does not require write access. Moderator standing is passed so the book can allow
        // deleting others' messages.
        if (book != null && entry.message != null
                && book.canDelete(entry, now, moderator(service, convId))) {
            // The sheet closes first, and the delete runs only after the confirmation is accepted.
            menu.addView(row(activity, R.drawable.projects_ic_trash, R.string.projects_chat_delete,
                    R.color.projects_flare_400, closer, () -> SocialUi.confirmDanger(activity,
                                    activity.getString(R.string.projects_chat_delete_ask), null,
                                    activity.getString(R.string.projects_chat_delete),
                                    () -> chatApi.delete(entry.message.conv, entry.message.id,
                                            new SocialChat.Done() {
                                                @Override
                                                public void ok() {
                                                    SocialUi.toast(activity,
                                                            activity.getString(R.string.projects_chat_deleted));
                                                }

                                                @Override
                                                public void failed(SocialProblem problem) {
                                                    SocialUi.toastProblem(activity, problem, null);
                                                }
                                            }))));
        }
        // Reporting shows only when the message is reportable and the gate turns reports on.
        if (book != null && book.canReport(entry) && service.gate().reports) {
            SocialModel.Profile who = service.state().profile(entry.message.from);
            menu.addView(CrewViews.divider(activity));
            menu.addView(row(activity, R.drawable.projects_ic_flag, R.string.projects_report,
                    R.color.projects_ash_300, closer,
                    () -> ReportDialog.message(activity, entry.message,
                            chat.context(entry.message), who)));
        }
        return menu;
    }

    /** First link {@link ChatLinks} marks as ok, or {@code null}. */
    private static String firstLink(SocialChat chat, String text) {
        for (ChatLinks.MessageLink l : ChatLinks.messageLinks(text, chat.linkLists())) {
            // Only the first accepted link gets a copy row. Later links are ignored.
            if (l.ok) {
                return l.link.url;
            }
        }
        return null;
    }

    private static View copyRow(FragmentActivity activity, ChatBook.Entry entry, Closer closer) {
        return row(activity, R.drawable.projects_ic_copy, R.string.projects_chat_copy,
                R.color.projects_bone_100, closer, () -> {
                    SocialUi.copy(activity, "Projects", entry.text());
                    SocialUi.toast(activity, activity.getString(R.string.projects_social_copied));
                });
    }

    private static View row(FragmentActivity activity, int icon, int label, int color,
                            Closer closer, Runnable action) {
        TextView row = CrewViews.actionRow(activity, icon, activity.getString(label), color,
                v -> {
                    // Every row's action is gated on winning the close. This keeps a discard or
                    // delete from running twice on one message.
                    if (!closer.close()) {
                        return;
                    }
                    // The haptic fires before the action, so it lands even if the action opens
                    // another dialog.
                    Haptics.press(v);
                    action.run();
                });
        float dp = activity.getResources().getDisplayMetrics().density;
        // A 48dp target, with the same padding at start and end.
        row.setMinHeight(Math.round(48 * dp));
        int x = Math.round(16 * dp);
        // Top and bottom padding come from actionRow. Only start and end are replaced.
        row.setPaddingRelative(x, row.getPaddingTop(), x, row.getPaddingBottom());
        return row;
    }

    private static boolean moderator(SocialService service, String convId) {
        String crew = ChatConv.crewId(convId);
        String me = service.state().myId();
        SocialModel.Crew c = service.state().crew(crew);
        // An unknown crew or a missing own id never counts as moderator.
        if (c == null || me == null) {
            return false;
        }
        SocialModel.Member mine = c.team.member(me);
        // A founder counts as a moderator.
        return mine != null && (mine.founder || mine.moderator);
    }

    /**
     * The one owner of how the sheet leaves.
     *
     * <p>The scrim, the back button and every menu row can all try to close the same sheet,
     * and any of them may be the one that ACTS on it ({@code discard}, {@code delete}). The
     * first to arrive claims the close and every later one is ignored — so a fast scrim tap
     * racing a row can never act on the same message twice.
     */
    private static final class Closer {
        private final Dialog dialog;
        private final View root;
        private boolean closed;
        private Runnable onLeave;

        Closer(Dialog dialog, View root) {
            this.dialog = dialog;
            this.root = root;
        }

        void onLeave(Runnable action) {
            onLeave = action;
        }

        boolean closing() {
            return closed;
        }

        /** @return {@code false} when the sheet was already leaving — the caller must not act. */
        boolean close() {
            // The flag never resets, so each sheet closes exactly once. Every later close()
            // returns false and its caller must not act.
            if (closed) {
                return false;
            }
            closed = true;
            if (onLeave != null) {
                // Runs before the fade starts, so the bubble fades back in over the same 130ms as
                // the sheet fades out.
                onLeave.run();
            }
            leave(dialog, root);
            return true;
        }
    }
}
