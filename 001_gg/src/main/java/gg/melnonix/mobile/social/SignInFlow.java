package gg.melnonix.mobile.social;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * The browser leg of sign-in and of identity link/unlink, PKCE style: a random verifier stays on
 * the device, the server page gets its SHA-256 challenge, and the {@code projects://auth/done}
 * link that comes back is claimed with the verifier while the attempt still waits.
 */
public final class SignInFlow {

    /** How long an attempt waits for its link, in seconds. */
    static final long WAIT_SECONDS = 15 * 60;

    public enum Phase { IDLE, STARTING, WAITING, CLAIMING }

    public enum Purpose {
        SIGN_IN("sign_in"), LINK("link"), UNLINK("unlink");

        private final String key;

        Purpose(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /** Unknown or missing reads as a plain sign-in. */
        public static Purpose of(String key) {
            for (Purpose p : values()) {
                if (p.key.equals(key)) return p;
            }
            return SIGN_IN;
        }
    }

    public static final class Attempt {
        public final String verifier;
        public final String challenge;
        public final long startedAt;
        public final String provider;
        public final Purpose purpose;
        public final String url;

        public Attempt(String verifier, String challenge, long startedAt, String provider,
                       Purpose purpose, String url) {
            this.verifier = verifier;
            this.challenge = challenge;
            this.startedAt = startedAt;
            this.provider = provider;
            this.purpose = purpose == null ? Purpose.SIGN_IN : purpose;
            this.url = url;
        }

        public boolean forIdentity() {
            return purpose != Purpose.SIGN_IN;
        }

        public Attempt withUrl(String url) {
            return new Attempt(verifier, challenge, startedAt, provider, purpose, url);
        }
    }

    private Phase mPhase = Phase.IDLE;
    private Attempt mAttempt;

    public static boolean isProvider(String provider) {
        return "discord".equals(provider) || "microsoft".equals(provider);
    }

    /** A fresh verifier (32 random bytes, base64url) and its S256 challenge. */
    public static Attempt make(SecureRandom random, long nowSec, String provider, Purpose purpose) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        return new Attempt(verifier, challengeOf(verifier), nowSec, provider, purpose, null);
    }

    static String challengeOf(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's sign-in page for a provider, carrying the challenge. */
    public static String startUrl(String base, String provider, String challenge) {
        if (base == null || !isProvider(provider) || challenge == null) return null;
        return base + "v1/auth/start?provider=" + Uri.encode(provider) + "&challenge=" + Uri.encode(challenge);
    }

    /** A page url the server handed out, kept only when it lies on the server's own origin. */
    public static String pageUrl(String base, String serverUrl) {
        if (base == null || serverUrl == null) return null;
        Uri b = Uri.parse(base);
        Uri u = Uri.parse(serverUrl);
        if (u.getScheme() == null || u.getHost() == null) return null;
        boolean same = u.getScheme().equalsIgnoreCase(b.getScheme())
                && u.getHost().toLowerCase(Locale.ROOT).equals(String.valueOf(b.getHost()).toLowerCase(Locale.ROOT))
                && u.getPort() == b.getPort();
        return same ? serverUrl : null;
    }

    public void starting() {
        mAttempt = null;
        mPhase = Phase.STARTING;
    }

    public Attempt begin(SecureRandom random, long nowSec, String provider) {
        mAttempt = make(random, nowSec, provider, Purpose.SIGN_IN);
        mPhase = Phase.WAITING;
        return mAttempt;
    }

    public void reset() {
        mAttempt = null;
        mPhase = Phase.IDLE;
    }

    public Attempt attempt() {
        return mAttempt;
    }

    public Phase phase() {
        return mPhase;
    }

    /** Takes back a saved attempt if it still has time left. */
    public void restore(Attempt attempt, long nowSec) {
        if (attempt != null && fresh(attempt, nowSec)) {
            waitFor(attempt);
        } else {
            reset();
        }
    }

    public boolean waiting(long nowSec) {
        return mPhase == Phase.WAITING && mAttempt != null && fresh(mAttempt, nowSec);
    }

    /** The waiting attempt that a returning link completes, now claiming; null when none waits. */
    public Attempt onDeepLink(String code, long nowSec) {
        if (code == null || !waiting(nowSec)) return null;
        mPhase = Phase.CLAIMING;
        return mAttempt;
    }

    public Attempt identityWaiting(long nowSec) {
        return waiting(nowSec) && mAttempt.forIdentity() ? mAttempt : null;
    }

    public void waitFor(Attempt attempt) {
        mAttempt = attempt;
        mPhase = Phase.WAITING;
    }

    private static boolean fresh(Attempt attempt, long nowSec) {
        return nowSec >= attempt.startedAt - 60 && nowSec - attempt.startedAt < WAIT_SECONDS;
    }
}
