package gg.melnonix.mobile.voice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.language.LanguageManager;
import gg.melnonix.mobile.social.IgnoreList;
import gg.melnonix.mobile.social.Json;
import gg.melnonix.mobile.social.SocialPrefs;

import java.util.List;
import java.util.Map;

/**
 * Voice handling for the in-game connection: the caps it advertises, the
 * voice service state it reports and the ring notifications it shows.
 */
public final class VoiceInGame {

    private VoiceInGame() {}

    /** The last voice service reported as on, or {@code null}. */
    private static VoiceRings.Service sService;

    /** Adds the voice capability when the configs allow it and voice is enabled. */
    public static void addCaps(Context app, SocialPrefs prefs, List<String> into) {
        // All three must hold. VoicePrefs is read fresh on every call.
        if (prefs.lastConfig()[0] && prefs.lastVoiceConfig()
                && new VoicePrefs(app).enabled()) into.add("voice1");
    }

    /** One frame from the game connection. Returns whether the frame was consumed. */
    public static boolean onFrame(Context app, JsonObject root, String myId, Map<String, String> names, PendingIntent content) {
        String t = Json.str(root, "t", "");
        switch (t) {
            case "hello": {
                JsonObject v = Json.obj(root, "voice");
                VoiceRings.Service s = VoiceRings.Service.read(v);
                // Every hello replaces the service, and a missing or off service clears it. The
                // frame stays unconsumed for other handlers.
                sService = s != null && s.on ? s : null;
                return false;
            }
            case "voice_state": {
                VoiceRings.Service s = VoiceRings.Service.read(Json.obj(root, "voice"));
                // a missing service changes nothing
                if (s != null) sService = s.on ? s : null;
                return true;
            }
            // Consumed here without any action.
            case "voice_rooms":
                return true;
            case "voice_ring_end": {
                String room = Json.str(root, "room");
                if (room != null) VoiceNotify.cancelRing(app, room);
                return true;
            }
            case "voice_ring": {
                VoiceRings.Ring ring = VoiceRings.Ring.read(Json.obj(root, "ring"));
                // Rings are consumed silently while no service is on or the ring cannot be read.
                if (ring == null || sService == null) return true;
                if (Json.bool(root, "quiet", false)) return true;
                if (IgnoreList.quiet(app, ring.from)) return true;
                // For example, until 45 s ahead gives 45000 ms. A past until clamps to 0.
                long ttl = Math.max(0L, ring.until - VoiceHub.unix()) * 1000;
                // A ring without a ticket shows nothing, since the join intent carries the ticket.
                if (ttl <= 0 || ring.ticket == null) return true;
                /* Only friend rooms are titled with the caller's name. */
                Context stringed = LanguageManager.wrap(app);
                String from = names.get(ring.from);
                if (from == null || from.isEmpty()) from = stringed.getString(R.string.projects_voice_someone);
                String label = VoiceWire.isFriendRoom(ring.room) ? from : stringed.getString(R.string.projects_voice_title);
                PendingIntent intent = joinIntent(app, ring.room, ring.ticket, sService.forStay(), myId, label);
                VoiceNotify.showRing(app, ring.room, from, null, ttl,
                        intent, VoiceActionReceiver.decline(app, ring.room), content);
                return true;
            }
            default:
                return false;
        }
    }

    /** The pending intent that starts the voice service joining the room. */
    private static PendingIntent joinIntent(Context app, String room, String ticket, VoiceMachine.Service svc, String myId, String label) {
        Intent it = VoiceLink.joinIntent(app, room, ticket, null, false, svc, new VoicePrefs(app).soundsSaved(), myId, label);
        // FLAG_UPDATE_CURRENT refreshes the ticket in an existing intent. Android 12 and later
        // reject a pending intent without a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        /* A request code of its own per room. */
        int code = ("game-join|" + room).hashCode();
        // From API 26 on, a service cannot be started normally from the background, so the
        // foreground-service variant is used.
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(app, code, it, flags)
                : PendingIntent.getService(app, code, it, flags);
    }
}
