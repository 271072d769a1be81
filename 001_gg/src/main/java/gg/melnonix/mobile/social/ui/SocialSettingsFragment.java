/*
 * Builds the social account settings screen in code and keeps it in step with SocialService.
 * onCreateView makes an empty vertical list inside a scroll view. render clears that list and
 * refills it from the service's current state, and it runs on start, on every service change
 * callback and whenever a fresh session list arrives. Each row sends its choice to the service,
 * the local prefs, the voice hub or the ignore list. The fragment listens to the service only
 * between onStart and onStop. Device sessions are read asynchronously into mSessions, so the first
 * render shows the sessions heading with no rows under it.
 */
package gg.melnonix.mobile.social.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import gg.melnonix.mobile.social.IdentityDays;
import gg.melnonix.mobile.social.IgnoreList;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.OwnPhoto;
import gg.melnonix.mobile.social.SessionDays;
import gg.melnonix.mobile.social.SocialModel;
import gg.melnonix.mobile.social.SocialProblem;
import gg.melnonix.mobile.social.SocialPrefs;
import gg.melnonix.mobile.social.SocialService;
import gg.melnonix.mobile.ui.AppDates;
import gg.melnonix.mobile.voice.VoiceHub;
import gg.melnonix.mobile.voice.VoicePrefs;
import gg.melnonix.mobile.voice.ui.VoiceUi;

/**
 * The social account settings: status, privacy switches, the profile photo and marks, the kinds of
 * notification shown, voice, the sign-in identities, device sessions, the ignore list, signing out
 * and deleting the account.
 */
public class SocialSettingsFragment extends Fragment implements SocialService.Listener {

    public static final String TAG = "ProjectsSocialSettingsFragment";

    /**
     * The column that render empties and rebuilds; it is created in onCreateView, so render cannot
     * run before the view exists.
     */
    private LinearLayout mList;
    /** The switches of the own profile marks; their pending choices outlive each render. */
    private final OwnMarks mMarks = new OwnMarks();
    /** The account's device sessions as last read; null until read. */
    private List<JsonObject> mSessions;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        // The whole screen is one scroll view around one vertical list, so a long settings list
        // scrolls as a unit.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.projects_obsidian_950));
        mList = new LinearLayout(requireContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        return scroll;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener goes in before the first render, and readSessions follows; when the read
        // succeeds it calls render again with the sessions filled in.
        SocialService.get(requireContext()).addListener(this);
        render();
        readSessions();
    }

    @Override
    public void onStop() {
        // Paired with addListener in onStart, so a stopped fragment is never asked to render.
        SocialService.get(requireContext()).removeListener(this);
        super.onStop();
    }

    @Override
    public void onSocialChanged() {
        // The callback can arrive after the fragment is detached, and render would then fail in
        // requireActivity.
        if (isAdded()) render();
    }

    private void render() {
        FragmentActivity a = requireActivity();
        SocialService service = SocialService.get(a);
        SocialModel.Me me = service.state().me();
        // Every render recreates all rows and switches from the current values, so row state kept
        // nowhere else (except mMarks) does not survive it.
        mList.removeAllViews();
        heading(getString(R.string.projects_social_settings));
        // With no signed-in account or no own profile, only the heading is drawn and
        // SocialUi.leave is called for this fragment.
        if (!service.signedIn() || me == null) {
            SocialUi.leave(this);
            return;
        }
        mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_user_circle,
                getString(SocialUi.statusLabel(me.status)), R.color.projects_bone_100, v -> StatusSheet.show(a)));
        mList.addView(CrewViews.divider(a));
        // The first argument is the key passed to setPrivacy, so the four keys must match what the
        // service expects.
        privacy("shareServer", R.string.projects_settings_share_server, me.shareServer);
        privacy("shareLastSeen", R.string.projects_settings_share_last_seen, me.shareLastSeen);
        privacy("shareRead", R.string.projects_settings_share_read, me.shareRead);
        privacy("shareTyping", R.string.projects_settings_share_typing, me.shareTyping);
        mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_user_circle,
                getString(R.string.projects_settings_photo), R.color.projects_bone_100, v -> photo(a, me)));
        // mMarks lives on the fragment, not in a row, so choices not yet saved survive each
        // rebuild; key is called before shows and addRows, and addRows gets render back so a
        // change can redraw the screen.
        mMarks.key(service, me);
        if (mMarks.shows(service, me)) {
            heading(getString(R.string.projects_settings_marks));
            mMarks.addRows(mList, service, this::render);
        }
        mList.addView(CrewViews.divider(a));
        SocialPrefs prefs = service.prefs();
        // The kind string is what setWants stores under; the call switch reads wantsCallsLocally,
        // while the other three read the plain wants getter.
        notify("request", R.string.projects_settings_notify_requests, prefs.wantsRequests());
        notify("invite", R.string.projects_settings_notify_invites, prefs.wantsInvites());
        notify("call", R.string.projects_settings_notify_calls, prefs.wantsCallsLocally());
        notify("message", R.string.projects_settings_notify_messages, prefs.wantsMessages());
        // The voice section is drawn only when VoiceUi returns a hub; the first switch writes
        // through the hub, the other two straight into its prefs.
        VoiceHub hub = VoiceUi.hub(a);
        if (hub != null) {
            VoicePrefs voice = hub.prefs();
            heading(getString(R.string.projects_voice_title));
            toggle(R.string.projects_settings_voice_on, voice.enabled(), hub::setEnabled);
            toggle(R.string.projects_settings_voice_ask, voice.askBeforeCall(), voice::setAskBeforeCall);
            toggle(R.string.projects_settings_voice_sounds, voice.soundsSaved(), voice::setSoundsSaved);
        }
        heading(getString(R.string.projects_settings_identities));
        boolean turkish = AppDates.turkish(a);
        // Exactly two providers are listed, in this order. A linked one reads "<name>: <hint> ·
        // <linked text>", and either part is dropped when the hint or the day is null; an unlinked
        // one shows the link label.
        for (String provider : new String[] {"discord", "microsoft"}) {
            SocialModel.Identity identity = me.identity(provider);
            String name = SocialService.providerName(provider);
            String label = getString(R.string.projects_settings_link, name);
            if (identity != null) {
                String day = IdentityDays.linkedDay(turkish, identity.linkedOn, System.currentTimeMillis());
                label = name + (identity.hint == null ? "" : ": " + identity.hint)
                        + (day == null ? "" : " · " + getString(R.string.projects_settings_identity_linked, day));
            }
            mList.addView(CrewViews.actionRow(a, "microsoft".equals(provider) ? R.drawable.projects_ic_microsoft_mark
                    : R.drawable.projects_ic_discord_glyph, label, R.color.projects_bone_100, v -> {
                        // The identity is captured at render time: a null one starts linking,
                        // while a linked one asks for confirmation before unlinking.
                        if (identity == null) service.linkIdentity(a, provider);
                        else SocialUi.confirm(a, getString(R.string.projects_settings_unlink, name), null,
                                getString(R.string.projects_settings_unlink, name), () -> service.unlinkIdentity(a, provider));
                    }));
        }
        heading(getString(R.string.projects_settings_sessions));
        // mSessions stays null until a read succeeds, so until then, or after a failed first read,
        // no session rows appear.
        if (mSessions != null) {
            for (JsonObject session : mSessions) {
                String id = Json.str(session, "id");
                boolean current = Json.bool(session, "current", false);
                SessionDays.When used = SessionDays.lastUsed(Json.str(session, "lastUsedOn"), System.currentTimeMillis());
                // The current session always says "this device"; otherwise the last-used day picks
                // today, yesterday or a day-and-month text, and an unreadable day leaves only the
                // device name, or "?" when the device is missing.
                String when = current ? getString(R.string.projects_settings_session_this)
                        : used == null ? null
                        : used.kind == SessionDays.Kind.TODAY ? getString(R.string.projects_settings_session_today)
                        : used.kind == SessionDays.Kind.YESTERDAY ? getString(R.string.projects_settings_session_yesterday)
                        : getString(R.string.projects_settings_session_day, AppDates.dayMonth(turkish, used.millis, AppDates.UTC));
                String device = Json.str(session, "device", "?") + (when == null ? "" : " · " + when);
                // The current session gets no click action, so it cannot be ended from here;
                // ending another passes no toast text, so sessionsChanged only reads the list
                // again.
                mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_lock, device, R.color.projects_ash_300,
                        current ? null : v -> SocialUi.confirm(a, getString(R.string.projects_settings_session_end), device,
                                getString(R.string.projects_settings_session_end),
                                () -> service.revokeSession(id, sessionsChanged(a, null)))));
            }
        }
        // Here sessionsChanged gets a format string, so the value returned by the service is shown
        // as the count of devices signed out.
        mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_lock,
                getString(R.string.projects_settings_sign_out_others), R.color.projects_bone_100,
                v -> service.revokeOtherSessions(sessionsChanged(a, R.string.projects_settings_signed_out_others))));
        // Ignored ids are shown by profile name when the state knows the profile and by raw id
        // otherwise; removing one is local, so render runs straight away.
        if (IgnoreList.on(a)) {
            for (String id : IgnoreList.all(a)) {
                SocialModel.Profile p = service.state().profile(id);
                mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_bell_slash,
                        getString(R.string.projects_ignore_remove) + ": " + (p == null ? id : p.name()),
                        R.color.projects_ash_300, v -> {
                            IgnoreList.set(a, id, false);
                            render();
                        }));
            }
        }
        // Only a failed unblock is reported here; success does nothing in this callback.
        for (SocialModel.Profile blocked : service.state().blocked()) {
            mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_prohibit,
                    getString(R.string.projects_social_unblock) + ": " + blocked.name(), R.color.projects_ash_300,
                    v -> service.unblock(blocked.id, new SocialService.Result<Void>() {
                        @Override
                        public void ok(Void value) {
                        }

                        @Override
                        public void failed(SocialProblem problem) {
                            SocialUi.toastProblem(a, problem, null);
                        }
                    })));
        }
        mList.addView(CrewViews.divider(a));
        // Sign-out goes through a confirmation and then calls service.signOut.
        mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_sign_out,
                getString(R.string.projects_settings_sign_out), R.color.projects_bone_100,
                v -> SocialUi.confirm(a, getString(R.string.projects_settings_sign_out), null,
                        getString(R.string.projects_settings_sign_out), service::signOut)));
        // Deletion uses the danger confirmation; only a failure is handled here, as a toast.
        mList.addView(CrewViews.actionRow(a, R.drawable.projects_ic_trash,
                getString(R.string.projects_settings_delete), R.color.projects_flare_400,
                v -> SocialUi.confirmDanger(a, getString(R.string.projects_settings_delete),
                        getString(R.string.projects_settings_delete_ask), getString(R.string.projects_settings_delete),
                        () -> service.deleteAccount(new SocialService.Result<Void>() {
                            @Override
                            public void ok(Void value) {
                            }

                            @Override
                            public void failed(SocialProblem problem) {
                                SocialUi.toastProblem(a, problem, null);
                            }
                        }))));
    }

    /** The photos this account may wear, the worn one checked. */
    private void photo(FragmentActivity a, SocialModel.Me me) {
        SocialService service = SocialService.get(a);
        // The choices come from OwnPhoto using the account's Discord photo and a null second
        // argument; worn is the value matched against the profile's current avatar.
        List<OwnPhoto.Choice> choices = OwnPhoto.choices(me.discordPhoto, null);
        String worn = OwnPhoto.chosen(me.profile.avatar, choices);
        List<SocialMenuSheet.Own> rows = new ArrayList<>();
        for (OwnPhoto.Choice choice : choices) {
            // The worn choice gets the check icon and gold text; a preset is labelled from its
            // slug with dashes turned into spaces, so "red-fox" reads "red fox".
            boolean on = choice.value.equals(worn);
            String label = choice.kind == OwnPhoto.Kind.PRESET ? choice.slug.replace('-', ' ')
                    : getString(R.string.projects_settings_photo_discord);
            rows.add(new SocialMenuSheet.Own(on ? R.drawable.projects_ic_check : R.drawable.projects_ic_user_circle,
                    label, on ? R.color.projects_gold_300 : R.color.projects_bone_100,
                    () -> service.setAvatar(choice.value, new SocialService.Result<JsonObject>() {
                        @Override
                        public void ok(JsonObject value) {
                        }

                        @Override
                        public void failed(SocialProblem problem) {
                            SocialUi.toastProblem(a, problem, null);
                        }
                    })));
        }
        SocialMenuSheet.show(a, getString(R.string.projects_settings_photo), rows);
    }

    /** Reads the device sessions again, then shows them. */
    private void readSessions() {
        // A failed read is ignored, so whatever list was read before stays on screen.
        SocialService.get(requireContext()).readSessions(new SocialService.Result<JsonObject>() {
            @Override
            public void ok(JsonObject value) {
                // The list is stored even when detached, and drawn only while the fragment is
                // added.
                mSessions = Json.objects(value, "sessions");
                if (isAdded()) render();
            }

            @Override
            public void failed(SocialProblem problem) {
            }
        });
    }

    /** After signing devices out: the count said (when {@code said} names how), the list read again. */
    private <T> SocialService.Result<T> sessionsChanged(FragmentActivity a, @Nullable Integer said) {
        // Generic in T so the same callback serves both revokeSession and revokeOtherSessions,
        // whatever result type each returns.
        return new SocialService.Result<T>() {
            @Override
            public void ok(T value) {
                // A null value is formatted as 0; for example a value of 3 fills the signed-out
                // text with 3.
                if (said != null) SocialUi.toast(a, a.getString(said, value == null ? 0 : value));
                // Reading again makes the list drop the sessions that were just ended.
                if (isAdded()) readSessions();
            }

            @Override
            public void failed(SocialProblem problem) {
                SocialUi.toastProblem(a, problem, null);
            }
        };
    }

    /** A kind of notification this phone shows; the push registration follows the choice. */
    private void notify(String kind, int label, boolean on) {
        // The choice is saved to prefs first and the push registration is synced after, in that
        // order.
        toggle(label, on, checked -> {
            SocialService service = SocialService.get(requireContext());
            service.prefs().setWants(kind, checked);
            service.syncPush();
        });
    }

    /** A switch kept on this phone. */
    private void toggle(int label, boolean on, Consumer<Boolean> set) {
        Switch toggle = new Switch(requireContext());
        toggle.setText(label);
        toggle.setTextColor(ContextCompat.getColor(requireContext(), R.color.projects_bone_100));
        // 16dp in pixels; at density 2.75 this rounds to 44px sideways and 22px above and below.
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        toggle.setPadding(p, p / 2, p, p / 2);
        toggle.setChecked(on);
        // The listener is attached after setChecked, so setting the initial value does not call
        // set.
        toggle.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> set.accept(checked));
        mList.addView(toggle);
    }

    private void heading(String text) {
        TextView title = new TextView(requireContext());
        title.setText(text);
        title.setTextSize(18);
        title.setTextColor(ContextCompat.getColor(requireContext(), R.color.projects_bone_100));
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        title.setPadding(p, p, p, p / 2);
        mList.addView(title);
    }

    private void privacy(String key, int label, boolean on) {
        Switch toggle = new Switch(requireContext());
        toggle.setText(label);
        toggle.setTextColor(ContextCompat.getColor(requireContext(), R.color.projects_bone_100));
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        toggle.setPadding(p, p / 2, p, p / 2);
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> {
                // A non-null tag marks a change made by the rollback below, which must not be sent
                // to the server.
                if (b.getTag() != null) return;
                SocialService.get(requireContext()).setPrivacy(key, checked, new SocialService.Result<JsonObject>() {
                    @Override
                    public void ok(JsonObject value) {
                    }

                    @Override
                    public void failed(SocialProblem problem) {
                        // The tag goes on while the switch is flipped back and comes off after;
                        // without it the flip would fire this listener and send the old value as a
                        // new request.
                        b.setTag(Boolean.TRUE);
                        b.setChecked(!checked);
                        b.setTag(null);
                        // The problem toast is given the switch itself as well as its context.
                        SocialUi.toastProblem(b.getContext(), problem, b);
                    }
                });
        });
        mList.addView(toggle);
    }
}
