/*
 * Holds optimistic state for the switches that show or hide my own profile marks. A toggle records
 * the wanted value in mPending, which overrides the server until key() finds the server agreeing
 * and settles it. key() rebuilds a state string and bumps mDrawing only when that string changes,
 * so the card's cache key moves only on real news. Writes go out one at a time: a toggle during a
 * write younger than 30 s only flags a resend, which the write's success then sends. A failed
 * write drops all pending state and runs the redraw, so the switches fall back to the server's
 * word.
 */
package gg.melnonix.mobile.social.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.mods.Motion;
import gg.melnonix.mobile.social.MarkCatalog;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.Haptics;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preference half of {@link ProfileMarks}: the mark switches,
 * their optimistic state and a one-at-a-time stream of server
 * writes. On a failed write it drops the pending state and runs the
 * redraw.
 */
final class OwnMarks {

  /** Off still shows the mark — at this alpha — so the shape is never lost. */
  private static final int OFF_ALPHA = 115;

  /**
   * Length of the mark's alpha fade when a switch flips, in milliseconds.
   */
  private static final long FADE_MS = 160;

  /** A write the wire swallowed never unblocks the next — stop waiting. */
  private static final long SENDING_MS = 30_000;

  /**
   * What the switches show, overriding the server until the server
   * agrees. Survives every rebuild — the list is rebuilt on each
   * apply(), the intent must not be.
   */
  private final Map<String, Boolean> mPending = new HashMap<>();

  /** The state on screen, to tell a rebuild with news from a rebuild for nothing. */
  private String mOnScreen = "";

  /** Bumped as the on-screen preference changes — the card's cache key. */
  private int mDrawing;

  /** One write on the wire at a time. */
  private boolean mSending;

  /** The list moved while a write was on the wire; the next is owed. */
  private boolean mResend;

  /**
   * elapsedRealtime when the current write started; together with SENDING_MS it decides whether
   * that write still blocks the next.
   */
  private long mSentAt;

  /** My marks, as I see my own profile, from the shown me. */
  private static List<MarkCatalog.Own> own(SocialService service, SocialModel.Me me) {
    // A missing hidden list counts as no marks, so shows() is false and wanted() returns "".
    if (me == null || me.profile.marksHidden == null) return Collections.emptyList();
    return service.marks().own(me.profile.marks, me.profile.marksHidden);
  }

  /** The state the switches imply — the redraw signal, never parsed. */
  private String wanted(SocialService service, List<MarkCatalog.Own> own) {
    // An empty list gives "", the same as the initial mOnScreen, so a profile with no marks never
    // bumps the key.
    if (own.isEmpty()) return "";
    // Example: at catalog rev 7, with mark a shown and mark b pending off, this gives "7:a+b-". A
    // new catalog rev changes the string even when no switch moved.
    StringBuilder sb = new StringBuilder().append(service.marks().rev).append(':');
    for (MarkCatalog.Own o : own) {
      Boolean p = mPending.get(o.def.key);
      boolean shown = p != null ? p : o.shown;
      sb.append(o.def.key).append(shown ? '+' : '-');
    }
    return sb.toString();
  }

  /** Drop the intent the server has settled, and report the cache key. */
  String key(SocialService service, SocialModel.Me me) {
    List<MarkCatalog.Own> own = own(service, me);
    // Settling comes first, so the string is built from the pending intent that is still
    // outstanding.
    MarkCatalog.settle(mPending, own);
    String w = wanted(service, own);
    // Example: the first call with marks moves mOnScreen from "" and mDrawing from 0 to 1, giving
    // "marks1"; a repeat call with the same state also returns "marks1".
    if (!w.equals(mOnScreen)) {
      mOnScreen = w;
      mDrawing++;
    }
    return "marks" + mDrawing;
  }

  boolean shows(SocialService service, SocialModel.Me me) {
    return !own(service, me).isEmpty();
  }

  /** One switch row per own mark, then the note below them. */
  void addRows(LinearLayout sheet, SocialService service, Runnable redraw) {
    Context context = sheet.getContext();
    float d = context.getResources().getDisplayMetrics().density;
    boolean turkish = ProfileMarks.turkish(context);
    for (MarkCatalog.Own o : own(service, service.state().me())) {
      String key = o.def.key;
      Boolean p = mPending.get(key);
      // Pending intent wins over the server's value, so a rebuild during a write keeps the user's
      // latest choice.
      boolean shown = p != null ? p : o.shown;
      SwitchCompat row = new SwitchCompat(context);
      row.setText(o.def.name(turkish));
      row.setTextSize(16);
      row.setTextColor(ContextCompat.getColor(context, R.color.projects_bone_100));
      row.setMinHeight(Math.round(56 * d));
      row.setPadding(Math.round(8 * d), 0, Math.round(8 * d), 0);
      MarkDrawable mark = MarkDrawable.of(o.def, 16, d);
      if (mark != null) {
        // An off mark is drawn at 115 out of 255 alpha, about 45 %.
        mark.setAlpha(shown ? 255 : OFF_ALPHA);
        row.setCompoundDrawablesRelative(mark, null, null, null);
        row.setCompoundDrawablePadding(Math.round(12 * d));
      }
      // The checked state is set before the listener is attached, so building the row never
      // triggers a write.
      row.setChecked(shown);
      row.setOnCheckedChangeListener(
          (b, isOn) -> {
            Haptics.toggle(b, isOn);
            if (mark != null) fade(row, mark, isOn);
            turn(context, service, key, isOn, redraw);
          });
      sheet.addView(
          row,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    TextView note = new TextView(context);
    note.setText(R.string.projects_marks_note);
    note.setTextSize(14);
    note.setTextColor(ContextCompat.getColor(context, R.color.projects_ash_400));
    note.setPadding(
        Math.round(8 * d),
        Math.round(6 * d),
        Math.round(8 * d),
        Math.round(6 * d));
    sheet.addView(note);
  }

  private void turn(Context context, SocialService service, String key, boolean on, Runnable redraw) {
    // mOnScreen is updated here, so a later key() with this same state doesn't count the user's
    // own toggle as news and keeps the cache key.
    mPending.put(key, on);
    mOnScreen = wanted(service, own(service, service.state().me()));
    // Example: a write started at 0 ms and a toggle at 5 000 ms only marks a resend as owed; a
    // toggle at 31 000 ms sends anyway.
    if (mSending && SystemClock.elapsedRealtime() - mSentAt < SENDING_MS) {
      mResend = true;
      return;
    }
    send(context, service, redraw);
  }

  /**
   * One write, then the one owed behind it — never two in flight.
   */
  private void send(Context context, SocialService service, Runnable redraw) {
    SocialModel.Me me = service.state().me();
    // The hidden list is built from the whole pending map at send time, so a resend carries every
    // toggle made while the previous write was out.
    List<String> hidden = MarkCatalog.hiddenToSend(
        own(service, me), mPending, me == null ? null : me.profile.marksHidden);
    mSending = true;
    // This write already includes everything pending, so any owed resend is paid by it.
    mResend = false;
    mSentAt = SystemClock.elapsedRealtime();
    service.setMarksHidden(
        hidden,
        new SocialService.Result<JsonObject>() {
          @Override
          public void ok(JsonObject reply) {
            mSending = false;
            // Success leaves mPending alone; key() drops those entries once the server's marks
            // agree.
            if (mResend) send(context, service, redraw);
          }

          @Override
          public void failed(SocialProblem problem) {
            mSending = false;
            // Clearing both flags and the map also discards toggles made during the failed write.
            mResend = false;
            // The write isn't coming: back to the server's word.
            mPending.clear();
            redraw.run();
            SocialUi.toastProblem(context, problem, null);
          }
        });
  }

  private static void fade(SwitchCompat row, MarkDrawable mark, boolean on) {
    int to = on ? 255 : OFF_ALPHA;
    // The row's tag holds any fade still running; cancelling it stops two animators fighting over
    // the same alpha.
    Object running = row.getTag();
    if (running instanceof ValueAnimator) ((ValueAnimator) running).cancel();
    // With motion off or the row not attached, the alpha jumps straight to its end value.
    if (!Motion.enabled(row.getContext()) || !row.isAttachedToWindow()) {
      mark.setAlpha(to);
      return;
    }
    // Starting from the current alpha keeps a quick reverse smooth, with no jump to the opposite
    // end.
    ValueAnimator fade = ValueAnimator.ofInt(mark.getAlpha(), to);
    fade.setDuration(FADE_MS);
    fade.setInterpolator(Motion.EASE_OUT);
    fade.addUpdateListener(a -> mark.setAlpha((int) a.getAnimatedValue()));
    row.setTag(fade);
    fade.start();
  }
}
