package gg.melnonix.mobile.social;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One session file: the token, the user id, the cached profile and an in-progress sign-in
 * attempt, read and written whole. Each session has its own named file.
 */
public final class SessionStore {

    private static final String TAG = "ProjectsSocial";

    private final File mFile;

    public SessionStore(Context context, String name) {
        // Kept out of backups, in our own subdirectory.
        final File dir = new File(context.getNoBackupFilesDir(), "projects-social");
        mFile = new File(dir, name);
    }

    /** Everything that survived, fields independently null. */
    public static final class Saved {
        /** The {@code pls_} token to resume, or null. */
        public final String token;
        public final String userId;
        /** The cached profile, or null. */
        public final JsonObject me;
        /** An in-progress sign-in attempt, or null. */
        public final SignInFlow.Attempt attempt;

        Saved(String token, String userId, JsonObject me, SignInFlow.Attempt attempt) {
            this.token = token;
            this.userId = userId;
            this.me = me;
            this.attempt = attempt;
        }
    }

    /**
     * Synchronized with save, so one instance never reads a half-written state of its own.
     */
    public synchronized Saved load() {
        // A missing file is the same as an empty session.
        if (!mFile.isFile()) return new Saved(null, null, null, null);
        // A bad file is dropped whole; no field is kept from it.
        try {
            // The read is bounded at 262144 bytes (256 KiB).
            final JsonObject root = Json.parseObject(
                    new String(AtomicFiles.read(mFile, 262144L),
                            StandardCharsets.UTF_8));
            // A token of the wrong shape is dropped.
            String token = Json.str(root, "token");
            if (token != null && !token.startsWith("pls_")) token = null;
            // An attempt missing its verifier or challenge is dropped.
            SignInFlow.Attempt attempt = null;
            final JsonObject stored = Json.obj(root, "attempt");
            if (stored != null) {
                final String verifier = Json.str(stored, "verifier");
                final String challenge = Json.str(stored, "challenge");
                if (verifier != null && challenge != null) {
                    // startedAt defaults to 0. The provider, purpose and url may be absent.
                    attempt = new SignInFlow.Attempt(verifier, challenge,
                            Json.num(stored, "startedAt", 0L), Json.str(stored, "provider"),
                            SignInFlow.Purpose.of(Json.str(stored, "purpose")),
                            Json.str(stored, "url"));
                }
            }
            return new Saved(token, Json.str(root, "userId"), Json.obj(root, "me"), attempt);
        } catch (IOException | RuntimeException e) {
            // An unreadable file reads as signed out.
            Log.w(TAG, "session file unreadable; signed out");
            return new Saved(null, null, null, null);
        }
    }

    /**
     * Persist the whole session state, or delete the file when there is nothing to keep.
     * A failure is logged, never thrown.
     */
    public synchronized void save(String token, String userId,
                                  JsonObject me,
                                  SignInFlow.Attempt attempt) {
        final JsonObject root = new JsonObject();
        if (token != null) root.addProperty("token", token);
        if (userId != null) root.addProperty("userId", userId);
        if (me != null) root.add("me", me);
        if (attempt != null) {
            final JsonObject stored = new JsonObject();
            stored.addProperty("verifier", attempt.verifier);
            stored.addProperty("challenge", attempt.challenge);
            stored.addProperty("startedAt", attempt.startedAt);
            stored.addProperty("provider", attempt.provider);
            // The purpose must be non-null. A null throws, the catch below logs it, and the old
            // file stays as it was.
            stored.addProperty("purpose", attempt.purpose.key());
            // A null url is omitted, and load reads it back as null.
            if (attempt.url != null) stored.addProperty("url", attempt.url);
            root.add("attempt", stored);
        }
        try {
            // With all four fields null, the file is removed. A failed delete is ignored.
            if (root.size() == 0) {
                mFile.delete();
            } else {
                AtomicFiles.write(mFile, root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "session file not written", e);
        }
    }
}
