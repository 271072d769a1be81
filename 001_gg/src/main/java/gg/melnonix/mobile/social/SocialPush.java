/*
 * Routes one incoming push data map to the right notification. AFK pushes go to the Cloud receiver
 * and voice pushes to the voice receiver; everything else is parsed as a social push. A parsed
 * push is checked against the saved session (from the debug or normal slot), the last friends and
 * chat config, and the user's per-type preferences, and PushMessage.decide then picks show, cancel
 * or drop. After a show or a cancel, a task posted to the main looper either notifies a running
 * SocialService or clears the kept lists.
 */
package gg.melnonix.mobile.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.cloud.CloudPush;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.voice.VoicePush;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Push receiver. Decides from the data message alone whether a notification is
 * shown, cancelled or dropped.
 */
public final class SocialPush {
    private static final String TAG = "ProjectsSocial";

    private SocialPush() {}

    public static void handle(Context context, Map<String, String> data) {
        Context app = context.getApplicationContext();

        // AFK alerts belong to the Cloud receiver.
        if ("afk".equals(data.get("type"))) {
            CloudPush.handle(app, data);
            return;
        }

        // Voice pushes are handled before the social parse.
        if (VoicePush.handle(app, data)) return;

        // A null result means the map is not in this app's format. AFK and voice pushes never get
        // here, because they are handled first.
        PushMessage push = PushMessage.parse(data);
        if (push == null) {
            Log.i(TAG, "push ignored: not a message of this app's format");
            return;
        }

        // With the debug override on, the session is read from the debug slot.
        SocialDebug debug = SocialDebug.read(app);
        SessionStore store = new SessionStore(app,
                debug.override ? "session-debug.json" : "session.json");
        SessionStore.Saved saved = store.load();
        // The user id only counts when a token is saved, so a file that keeps a userId without a
        // token is treated as signed out.
        String myUuid = saved.token == null ? null : saved.userId;

        // Pushes are dropped while friends or chat are switched off, unless the
        // debug settings force them through.
        SocialPrefs prefs = new SocialPrefs(app);
        // Slot 0 gates every social push and slot 2 gates only messages. Each gate can be bypassed
        // by its own debug force flag.
        boolean[] pushConfig = prefs.lastConfig();
        if (!pushConfig[0] && !debug.forceFriends) {
            Log.i(TAG, "push dropped (" + push.type + "): friends are off");
            return;
        }
        if ("message".equals(push.type) && !pushConfig[2] && !debug.forceChat) {
            Log.i(TAG, "push dropped (message): chat is off");
            return;
        }

        long now = SocialService.nowSeconds();
        // Holds the push types the user opted into. For example, with only requests and messages
        // enabled, decide receives {"request", "message"}.
        Set<String> forMe = new HashSet<>();
        if (prefs.wantsRequests()) forMe.add("request");
        if (prefs.wantsInvites()) forMe.add("invite");
        if (prefs.wantsCallsLocally()) forMe.add("call");
        if (prefs.wantsMessages()) forMe.add("message");
        Set<String> muted = prefs.mutedConversations(now);

        // The push tag is only derived when a token exists; otherwise decide gets null for it.
        PushMessage.Decision decision = push.decide(myUuid,
                saved.token == null ? null : prefs.pushTag(saved.token), now,
                prefs.endedCalls(now), forMe, prefs.crewAudible(now), muted);

        // Only SHOW and CANCEL fall through to the main-thread post below. Every other action
        // returns early after logging its reason.
        switch (decision.action) {
            case SHOW:
                Log.i(TAG, "push shown: " + push.type);
                if ("request".equals(push.type)) {
                    SocialNotifications.showRequest(app, push.sender, push.name);
                } else if ("invite".equals(push.type)) {
                    SocialNotifications.showInvite(app, push.sender, push.name,
                            push.id, push.where, push.host, decision.timeoutMs);
                } else if ("call".equals(push.type)) {
                    showCall(app, prefs, push, decision.timeoutMs);
                } else if ("message".equals(push.type)
                        && !IgnoreList.quiet(app, push.sender)) {
                    boolean inGame = SocialRoutes.gameRunning(app);
                    SocialNotifications.showMessage(app, push.conversation(myUuid),
                            push.name, inGame);
                }
                break;
            case CANCEL:
                // Remember the call as ended and drop its ringer.
                Log.i(TAG, "push: call ended");
                if (push.id != null) {
                    // A cancel without an id records nothing and removes no ringer, yet still
                    // reaches the post.
                    prefs.addEndedCall(push.id, 0L, now);
                    SocialNotifications.cancelCall(app, push.id);
                }
                break;
            default:
                Log.i(TAG, "push dropped (" + push.type + "): " + decision.why);
                return;
        }

        // A running service is told about the push; otherwise the kept lists
        // are cleared when this push type changes them.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Runs on the main thread. When the service exists it is told about the push type and
            // the kept lists are left alone.
            if (SocialService.exists()) {
                SocialService.get(app).pushArrived(push.type);
                return;
            }
            if (RelVersion.pushChangesLists(push.type)) {
                // The folder follows debug.override, so it is the same slot the session was read
                // from.
                new KeptLists(KeptLists.folder(app.getNoBackupFilesDir(), debug.override)).clear();
            }
        });
    }

    private static void showCall(Context app, SocialPrefs prefs,
                                 PushMessage push, long timeoutMs) {
        Context ctx = LanguageManager.wrap(app);
        Map<String, String> names = prefs.crewNames();
        List<String> crewNames = new ArrayList<>();
        String firstCrew = null;
        // Crews without a stored name are skipped. For crews [a, b] with only b named, firstCrew
        // is b and crewNames is [name of b].
        for (String id : push.crews) {
            String name = names.get(id);
            if (name != null) {
                if (firstCrew == null) firstCrew = id;
                crewNames.add(name);
            }
        }
        // An explicit where of projects or other wins. Otherwise kind join maps to PROJECTS and
        // anything else to READY.
        SocialModel.Call.Place where = "projects".equals(push.where) ? SocialModel.Call.Place.PROJECTS
                : "other".equals(push.where) ? SocialModel.Call.Place.OTHER
                : "join".equals(push.kind) ? SocialModel.Call.Place.PROJECTS : SocialModel.Call.Place.READY;
        // The last argument compares the count of all stored crew names, not of the matched ones,
        // against one.
        String title = SocialNotifications.callTitle(ctx, push.name, crewNames,
                names.size() > 1);
        SocialNotifications.showCall(ctx, push.id, firstCrew, title,
                SocialNotifications.callPlace(ctx, where, push.host), timeoutMs);
    }
}
