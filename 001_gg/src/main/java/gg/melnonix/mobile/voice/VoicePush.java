package gg.melnonix.mobile.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gg.melnonix.mobile.social.SessionStore;
import gg.melnonix.mobile.social.SocialDebug;
import gg.melnonix.mobile.social.SocialPrefs;
import gg.melnonix.mobile.social.SocialService;

import java.util.Map;

/** The two voice push types: a ring, and the end of that ring. */
public final class VoicePush {
    private static final String TAG = "ProjectsVoice";

    public static final String KIND = "voice";
    public static final String FEATURE = "voiceRing";

    /** A ring for us in a room, and "not any more", which ends that ring. */
    static final String RING = "voice_ring";
    static final String RING_END = "voice_ring_end";

    private VoicePush() {}

    /** Handle one delivered data message. Returns false for a type that is not
     * ours. */
    public static boolean handle(Context context, Map<String, String> data) {
        String type = data.get("type");
        boolean ring = RING.equals(type);
        boolean end = RING_END.equals(type);
        // false lets another handler take the message; every return below consumes it, even when
        // it is dropped.
        if (!ring && !end) return false;
        Context app = context.getApplicationContext();
        // A v we do not understand: newer signalling we cannot act on. Drop, do
        // not guess.
        if (!"1".equals(data.get("v"))) return true;
        String room = data.get("room");
        // A bad room id is consumed and ignored.
        if (!VoiceWire.isRoomId(room)) return true;

        // An end is not checked against the session or settings, so it always clears a held ring
        // for that room.
        if (end) {
            // Ends the ring we hold for this room.
            Handler main = new Handler(Looper.getMainLooper());
            // Hub calls go to the main thread; this method may run on a push worker thread.
            main.post(() -> VoiceHub.pushedRingEnd(app, room));
            return true;
        }

        // Only pushes addressed to our saved session may ring.
        boolean dev = SocialDebug.read(app).override;
        // The debug override switches to the debug session file, so matching uses the session
        // actually in use.
        SessionStore.Saved saved = new SessionStore(app, dev ? "session-debug.json" : "session.json").load();
        SocialPrefs prefs = new SocialPrefs(app);
        String target = data.get("to");
        // No saved token means no ring. The target may be the user id or the push tag made from
        // the token.
        boolean mine = saved.token != null && target != null
                && (target.equals(saved.userId) || target.equals(prefs.pushTag(saved.token)));
        if (!mine) {
            Log.i(TAG, "voice push dropped: not this session's");
            return true;
        }
        // Voice chat must be on in the last config and in the app's own settings.
        if (!prefs.lastConfig()[0] || !prefs.lastVoiceConfig()
                || !new VoicePrefs(app).enabled()) {
            Log.i(TAG, "voice push dropped: voice chat is off here");
            return true;
        }

        String caller = data.get("sender");
        String name = data.get("name");
        long at = parse(data.get("at"));
        long until = parse(data.get("until"));
        // until is compared in Unix seconds. A missing or unreadable until parses to 0 and is
        // dropped as already over.
        if (caller == null || until <= VoiceHub.unix()) return true;

        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            // The state is read on the main thread at ring time, not when the push arrived.
            VoiceState current = VoiceLink.get(app).state();
            // Talking already: a ring for the room we are in is noise.
            if (current != null && room.equals(current.room)) return;
            VoiceHub.pushedRing(app, room, caller, name, at, until);
            if (SocialService.exists()) SocialService.get(app).pushArrived(RING);
        });
        return true;
    }

    /** A wire number; anything unreadable is 0, which the freshness check
     * treats as already over. */
    private static long parse(String value) {
        if (value == null) return 0L;
        try {
            // Whitespace around the number is accepted.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
