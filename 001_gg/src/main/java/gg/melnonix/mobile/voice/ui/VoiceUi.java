package gg.melnonix.mobile.voice.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.voice.VoiceActionActivity;
import gg.melnonix.mobile.voice.VoiceAnswer;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoiceLink;
import gg.melnonix.mobile.voice.VoiceMachine;
import gg.melnonix.mobile.voice.VoiceNotify;
import gg.melnonix.mobile.voice.VoiceState;
import gg.melnonix.mobile.voice.VoiceWire;

import java.util.Locale;

/**
 * Voice entry points shared by the UI: mic prompt, calling, answering, crew rooms and room
 * labels. Static, no state; it reads {@link VoiceHub} and {@link SocialService} and decides.
 */
public final class VoiceUi {

  private VoiceUi() {}

  /**
   * The hub when it exists and is available; null otherwise. Starts the social service first
   * when it isn't running.
   */
  public static @Nullable VoiceHub hub(@NonNull Context c) {
    // The social service is reached before the hub is read.
    if (!SocialService.exists()) SocialService.get(c);
    var h = VoiceHub.instance();
    return h == null || !h.available() ? null : h;
  }

  /**
   * What the card's voice line would do right now for the friend: nothing when voice is off,
   * together when they are already in our room, invite when we are in a live non-crew room, call
   * otherwise — each call or invite only when the hub reports them callable.
   */
  public static @NonNull FriendAction friendAction(@NonNull Context c, @NonNull String id) {
    var hub = hub(c);
    if (hub == null || !hub.prefs().enabled()) return FriendAction.NONE;
    var state = VoiceLink.get(c).state();
    // Already being in our room wins over reachability, so such a friend shows as together even if
    // not callable.
    if (state != null && state.person(id) != null) return FriendAction.TOGETHER;
    var reachable = hub.callable(id);
    // A crew room never counts as busy, so from a crew room the tap calls rather than invites.
    var busy = state != null && !state.crewRoom && state.live();
    if (busy) return reachable ? FriendAction.INVITE : FriendAction.CALL_OFF;
    return reachable ? FriendAction.CALL : FriendAction.CALL_OFF;
  }

  /** What a tap on a friend's voice line does. */
  public enum FriendAction {
    /** Voice is off or unavailable: no affordance at all. */
    NONE,
    /** Not in a live call of ours, and reachable: ring them. */
    CALL,
    /** Not reachable: a tap only says so. */
    CALL_OFF,
    /** In a live call of ours, and reachable: tapping invites them into it. */
    INVITE,
    /** Already in our room: a tap only says so. */
    TOGETHER
  }

  /** The full friend gesture: call, invite into the room we're in, or say why not. */
  public static void friend(@NonNull FragmentActivity a, @NonNull String id, @NonNull String name) {
    switch (friendAction(a, id)) {
      case CALL -> call(a, id, name);
      case INVITE -> invite(a, id, name);
      case TOGETHER -> SocialUi.toast(a, a.getString(R.string.projects_voice_together));
      case CALL_OFF -> SocialUi.toast(a, a.getString(R.string.projects_voice_unreachable));
      case NONE -> {}
    }
  }

  /**
   * Call a friend — asked first when the setting says so, and the confirm mentions do-not-disturb
   * when the friend has it set. A refusal is shown as a toast.
   */
  public static void call(@NonNull FragmentActivity a, @NonNull String id, @NonNull String name) {
    var hub = hub(a);
    if (hub == null) return;
    // The mic check sits inside the action, so the mic is only asked for once the call actually
    // goes ahead, directly or after the confirm.
    Runnable go =
        () ->
            withMic(
                a,
                () ->
                    hub.call(
                        id,
                        ans -> {
                          // Success needs no feedback here; only a refusal is shown.
                          if (!ans.ok()) refused(a, ans, name);
                        }));
    if (!hub.prefs().askBeforeCall()) {
      go.run();
      return;
    }
    // Presence is read only on the confirm path, where the do-not-disturb line is added.
    var dnd = SocialService.get(a).state().presence(id).dnd;
    SocialUi.confirm(
        a,
        a.getString(R.string.projects_voice_ask, name),
        dnd ? a.getString(R.string.projects_voice_ask_dnd) : null,
        a.getString(R.string.projects_voice_ask_yes),
        go);
  }

  /** Invite a friend into the room this device is in. */
  public static void invite(@NonNull Activity a, @NonNull String id, @NonNull String name) {
    VoiceLink.get(a)
        .invite(
            id,
            ans -> {
              if (!ans.ok()) refused(a, ans, name);
            });
  }

  /** Answer an incoming call, asking for the mic first when needed. */
  public static void answer(@NonNull FragmentActivity a, @NonNull String fromId) {
    var hub = hub(a);
    if (hub == null) return;
    withMic(
        a,
        () ->
            hub.answer(
                fromId,
                ans -> {
                  if (!ans.ok()) refused(a, ans, null);
                }));
  }

  /** Join a crew's voice room, asking for the mic first when needed. */
  public static void joinCrew(
      @NonNull FragmentActivity a, @NonNull String crewId, @NonNull String name) {
    var hub = hub(a);
    if (hub == null) return;
    withMic(
        a,
        () -> hub.joinCrew(crewId, name, ans -> {
          if (!ans.ok()) refused(a, ans, null);
        }));
  }

  /** Open a new room for a crew, asking for the mic first when needed. */
  public static void newCrewRoom(@NonNull FragmentActivity a, @NonNull String crewId) {
    var hub = hub(a);
    if (hub == null) return;
    withMic(
        a,
        () ->
            hub.newCrewRoom(
                crewId,
                ans -> {
                  if (!ans.ok()) refused(a, ans, null);
                }));
  }

  /** Runs the action right away when the mic is allowed, else asks for it first. */
  public static void withMic(@NonNull Activity a, @NonNull Runnable action) {
    if (VoiceLink.micAllowed(a)) {
      action.run();
      return;
    }
    VoiceActionActivity.askMicThen(a, action);
  }

  /** A server refusal, said plainly — named when it had a name. */
  public static void refused(@Nullable Context c, @NonNull VoiceAnswer ans, @Nullable String who) {
    // A missing context or a successful answer shows nothing, and neither does an empty refusal
    // text.
    if (c == null || ans.ok()) return;
    var text = VoiceNotify.refusalText(c, ans, who);
    if (!text.isEmpty()) SocialUi.toastLong(c, text);
  }

  /** Shows a voice notice as a toast, with an action where one helps. */
  public static void notice(@NonNull FragmentActivity a, @NonNull VoiceLink.Notice n) {
    if (n.kind == VoiceMachine.Notice.Kind.LEFT
        && n.reason == VoiceMachine.LeftReason.NO_ANSWER
        && n.friend != null) {
      // One button from "they didn't pick up" to ringing them again
      var friend = n.friend;
      // The name is resolved when the notice is shown and reused if the retry is refused.
      var who = nameOf(a, friend);
      SocialUi.toastAction(
          a,
          a.getString(R.string.projects_voice_no_answer),
          a.getString(R.string.projects_voice_call_again),
          () -> {
            // The hub is looked up again at tap time, since it may be gone by the time the button
            // is pressed.
            var hub = hub(a);
            if (hub == null) return;
            withMic(a, () -> hub.call(friend, ans -> refused(a, ans, who)));
          });
      return;
    }
    if (n.kind == VoiceMachine.Notice.Kind.MIC && n.mic == VoiceMachine.Mic.DENIED) {
      // Offer the app's system settings page so the mic can be granted there.
      SocialUi.toastAction(
          a,
          a.getString(R.string.projects_voice_mic_denied),
          a.getString(R.string.projects_voice_mic_settings),
          () -> openAppSettings(a));
      return;
    }
    // Every other notice kind gets a plain long toast without an action.
    SocialUi.toastLong(a, VoiceNotify.noticeText(a, n.kind, n.reason, n.until, n.mic));
  }

  /** Straight to this app's system page; a device without the page is quietly ignored. */
  public static void openAppSettings(@NonNull Activity a) {
    // RuntimeException covers both a missing settings screen and a denied start.
    try {
      a.startActivity(
          new Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", a.getPackageName(), null)));
    } catch (RuntimeException ignore) {
      // ActivityNotFoundException, SecurityException — quiet
    }
  }

  /** The hub's name for an id, or the neutral word when there is no hub. */
  public static @NonNull String nameOf(@NonNull Context c, @NonNull String id) {
    var hub = VoiceHub.instance();
    return hub != null ? hub.nameOr(id) : c.getString(R.string.projects_voice_someone);
  }

  /** A peer's name for the room: the friend's own, the card's snapshot, or the neutral word. */
  public static @NonNull String nameOf(@NonNull Context c, @NonNull VoiceState.Person p) {
    var hub = VoiceHub.instance();
    // Only a person with a social profile is named through the hub; others fall back to the card's
    // name, then the id lookup.
    var friend = hub != null && SocialService.get(c).state().profile(p.id) != null;
    if (friend) {
      var name = hub.nameOr(p.id);
      // The hub may have no name even for a friend, so the card name is tried next.
      if (name != null) return name;
    }
    if (p.cardName != null) return p.cardName;
    return nameOf(c, p.id);
  }

  /**
   * The room's name, or — when it isn't set — who is in it. Crew rooms always go through the
   * hub's room naming.
   */
  public static @NonNull String roomTitle(@NonNull Context c, @NonNull VoiceState s) {
    if (s.crewRoom) {
      return VoiceHub.roomName(c, s.name != null ? s.name : "Genel", s.general);
    }
    if (s.name != null) return s.name;
    if (s.calling != null) return nameOf(c, s.calling);
    // One peer gives their name, two give "A, B", and four give the first name with a count of 3
    // others.
    if (s.people.size() == 1) return nameOf(c, s.people.get(0));
    if (s.people.isEmpty()) return c.getString(R.string.projects_voice_call_kind);
    var first = nameOf(c, s.people.get(0));
    if (s.people.size() == 2) return first + ", " + nameOf(c, s.people.get(1));
    return c.getString(R.string.projects_voice_names_more, first, s.people.size() - 1);
  }

  /**
   * The room's second line by phase: reconnecting, joining, ringing — then the call clock for a
   * one-to-one call, else the joined count.
   */
  public static @NonNull String roomLine(@NonNull Context c, @NonNull VoiceState s, long nowSec) {
    // Phase order matters: reconnecting outranks joining, which outranks ringing, before any clock
    // or count is shown.
    if (s.reconnecting()) return c.getString(R.string.projects_voice_reconnecting);
    if ("joining".equals(s.phase)) return c.getString(R.string.projects_voice_joining);
    if (s.calling != null) return c.getString(R.string.projects_voice_ringing);
    // A start time ahead of nowSec clamps to 00:00 instead of a negative clock.
    if (s.oneToOne() && s.togetherSince != null) return clock(Math.max(0, nowSec - s.togetherSince));
    // Two peers make a count of 3.
    var n = s.people.size() + 1; // + the user
    return c.getResources().getQuantityString(R.plurals.projects_voice_count, n, n);
  }

  /** mm:ss, or h:mm:ss from an hour on. */
  public static @NonNull String clock(long sec) {
    // 3725 s gives 1:02:05; 65 s gives 01:05. Locale.ROOT keeps ASCII digits on every device.
    var h = sec / 3600;
    var m = (sec / 60) % 60;
    var s = sec % 60;
    return h > 0
        ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        : String.format(Locale.ROOT, "%02d:%02d", m, s);
  }

  /** Whether the room id is a one-to-one friend room. */
  public static boolean friendRoom(@Nullable String roomId) {
    return VoiceWire.isFriendRoom(roomId);
  }
}
