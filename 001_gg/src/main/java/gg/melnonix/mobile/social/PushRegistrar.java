package gg.melnonix.mobile.social;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * Registers this device's push token with the server, or retracts the registration this
 * store made, so that the latest signed-in/enabled state wins.
 */
public final class PushRegistrar {

    private static final String TAG = "ProjectsSocial";
    private PushRegistrar() {}

    /**
     * Whether Firebase is configured; every Firebase call site asks this first. This build
     * has none configured, so the answer is false.
     */
    static boolean firebaseReady(Context context) {
        return false;
    }

    /**
     * Converge the server registration with the desired state. {@code runnable} runs when
     * the sync is done or has nothing to do.
     */
    static void sync(Context context, SocialService svc, Runnable runnable) {
        final String me = svc.signedInId();
        // Wait until the signed-in state is loaded.
        if (me != null && svc.enabled() && !svc.state().loaded()) { runnable.run(); return; }
        final String snapshotToken = svc.token();
        final List<String> kinds = svc.wantedKinds();
        final SocialPrefs prefs = svc.prefs();
        final String debugToken = svc.debugPushToken();
        // Empty kinds count as not wanted, which retracts an existing registration.
        final boolean desired = me != null && svc.enabled() && svc.gate().push && !kinds.isEmpty()
                && (debugToken != null || firebaseReady(context));

        if (!desired) {
            // Retract only a registration this store made for this account.
            final String prev = prefs.pushRegistered();
            // The record starts with "account|"; the bar keeps id "ab" from matching a record of
            // "abc", and another account's record is left alone.
            if (me == null || !prev.startsWith(me + "|")) { runnable.run(); return; }
            svc.io().execute(() -> {
                // Bound to the token read at the start of this sync.
                svc.api().bind(snapshotToken);
                try {
                    svc.api().deletePushDevice();
                    // Cleared only after the server delete succeeded; on failure the record stays,
                    // so a later sync retries.
                    svc.main().post(() -> { prefs.setPushRegistered(""); prefs.setPushTag(snapshotToken, null); runnable.run(); });
                } catch (SocialProblem e) {
                    Log.i(TAG, "push registration not removed: " + e.kind);
                    svc.main().post(runnable);
                } finally {
                    svc.api().bind(null);
                }
            });
            return;
        }

        // A debug token needs no Firebase.
        if (debugToken != null) {
            register(context, svc, snapshotToken, me, kinds, debugToken, runnable);
            return;
        }
        final FirebaseMessaging messaging;
        try {
            messaging = FirebaseMessaging.getInstance();
        } catch (final RuntimeException e) {
            Log.w(TAG, "FCM not available", e);
            runnable.run();
            return;
        }
        // The listener runs later; me, kinds and snapshotToken were captured at sync start.
        messaging.getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                register(context, svc, snapshotToken, me, kinds, task.getResult(), runnable);
                return;
            }
            Log.i(TAG, "no FCM token: " + (task.getException() == null
                    ? "empty" : task.getException().getClass().getSimpleName()));
            runnable.run();
        });
    }

    private static void register(Context context, SocialService svc, String snapshotToken,
            String me, List<String> kinds, String pushToken, Runnable runnable) {
        final SocialPrefs prefs = svc.prefs();
        // Deduplication is gated on success: nothing is recorded until the server accepted it.
        final StringBuilder kk = new StringBuilder();
        for (final String k : kinds) { if (kk.length() != 0) kk.append(","); kk.append(k); }
        // Record: account|key fingerprint|token digest|kinds|day|tag. The day (nowSeconds/86400,
        // e.g. 172800 gives 2) changes the record daily, so registration repeats at least once a
        // day.
        final String registered = me + "|" + (snapshotToken != null ? PushTag.fingerprint(snapshotToken) : "") + "|" + sha256(pushToken) + "|" + kk + "|"
                + (SocialService.nowSeconds() / 86400) + "|tag";
        // An identical record means already registered; a changed signed-in account abandons this
        // run.
        if (registered.equals(prefs.pushRegistered()) || !me.equals(svc.signedInId())) {
            runnable.run();
            return;
        }
        svc.io().execute(() -> {
            svc.api().bind(snapshotToken);   // this store's account, whatever the service does meanwhile
            try {
                String to;
                try {
                    to = Json.str(svc.api().putPushDevice(pushToken, context.getPackageName(), kinds, true), "to");
                } catch (SocialProblem e) {
                    // A server that refuses the tag (400) still gets a registration without it.
                    if (e.status != 400) throw e;
                    Log.i(TAG, "push tag refused: registering without it");
                    svc.api().putPushDevice(pushToken, context.getPackageName(), kinds, false);
                    to = null;
                }
                // A missing or malformed tag leaves the device addressed by account id.
                final String tag = PushTag.valid(to) ? to : null;
                svc.main().post(() -> {
                    // Record only when the account and the token are both still the ones this
                    // registration bound: a registration superseded mid-flight must not turn
                    // the next wanted state into a no-op.
                    if (me.equals(svc.signedInId()) && snapshotToken != null && snapshotToken.equals(svc.token())) {
                        prefs.setPushRegistered(registered);
                        prefs.setPushTag(snapshotToken, tag);
                    }
                    Log.i(TAG, "push registered: " + kinds
                            + (tag != null ? " (tag)" : " (id)"));
                    // The runnable runs whether or not the record was written.
                    runnable.run();
                });
            } catch (SocialProblem e) {
                Log.i(TAG, "push not registered: " + e.kind);
                svc.main().post(runnable);
            } finally {
                svc.api().bind(null);
            }
        });
    }

    /** Forget this device's token (sign-out). */
    static void forget(Context context) {
        if (!firebaseReady(context)) return;
        try {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Keep Firebase from minting a new token on its own.
            messaging.setAutoInitEnabled(false);
            // Auto-init is turned off first, so deleting does not simply produce a new token.
            messaging.deleteToken();
        } catch (final RuntimeException e) { Log.w(TAG, "FCM token not deleted", e); }
    }

    /** Short stable digest for the dedup record — never the token itself. */
    static String sha256(String s) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            final StringBuilder out = new StringBuilder();
            // First 8 digest bytes, 16 hex characters.
            for (int i = 0; i < 8; i++) out.append(String.format("%02x", d[i]));
            return out.toString();
        } catch (final Exception e) { return Integer.toHexString(s.hashCode()); }
    }
}
