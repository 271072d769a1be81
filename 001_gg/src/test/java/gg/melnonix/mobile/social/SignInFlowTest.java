/*
 * Unit checks of SignInFlow's rules: the verifier and challenge pair that make produces, and the
 * phases that begin, onDeepLink and restore move through. They also cover the WAIT_SECONDS window,
 * measured in the seconds passed to each call, and how pageUrl and startUrl filter origins and
 * providers. Times are plain numbers, so each expiry edge is hit exactly.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the browser sign-in leg: PKCE pair, waiting window, the returning link, page origins. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    @Test
    public void attemptCarriesAnS256ChallengeOfItsVerifier() throws Exception {
        SignInFlow.Attempt a = SignInFlow.make(new SecureRandom(), 1000, "discord", SignInFlow.Purpose.SIGN_IN);
        assertEquals(43, a.verifier.length());
        // The challenge is recomputed independently: SHA-256 over the verifier's ASCII bytes,
        // encoded as base64url without padding, must equal the attempt's challenge.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(a.verifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), a.challenge);
        // forIdentity separates the purposes: false for SIGN_IN, true for LINK.
        assertFalse(a.forIdentity());
        assertTrue(SignInFlow.make(new SecureRandom(), 1000, "microsoft", SignInFlow.Purpose.LINK).forIdentity());
    }

    @Test
    public void linkIsTakenOnlyWhileAnAttemptWaits() {
        SignInFlow flow = new SignInFlow();
        // With no attempt begun, a deep link yields null rather than an attempt.
        assertNull("nothing waits yet", flow.onDeepLink("c", 1000));
        SignInFlow.Attempt a = flow.begin(new SecureRandom(), 1000, "discord");
        assertTrue(flow.waiting(1010));
        // At 1010, ten seconds after 1000, the link returns the very same attempt object and moves
        // the phase to CLAIMING.
        assertSame(a, flow.onDeepLink("code", 1010));
        assertEquals(SignInFlow.Phase.CLAIMING, flow.phase());
        assertNull("a claimed attempt takes no second link", flow.onDeepLink("code", 1011));

        flow.begin(new SecureRandom(), 1000, "discord");
        // Begun at 1000, the attempt stops waiting at exactly 1000 + WAIT_SECONDS, so the window's
        // end is exclusive, and a link at that instant is refused.
        assertFalse("the wait runs out", flow.waiting(1000 + SignInFlow.WAIT_SECONDS));
        assertNull(flow.onDeepLink("code", 1000 + SignInFlow.WAIT_SECONDS));
    }

    @Test
    public void restoreKeepsOnlyAFreshAttemptAndIdentityWaitsApart() {
        SignInFlow flow = new SignInFlow();
        SignInFlow.Attempt link = SignInFlow.make(new SecureRandom(), 500, "microsoft", SignInFlow.Purpose.LINK);
        // Restored at 600, 100 seconds after it was made at 500, the LINK attempt is kept and is
        // reported by identityWaiting.
        flow.restore(link, 600);
        assertSame(link, flow.identityWaiting(600));
        // One second past the window (500 + WAIT_SECONDS + 1), restore drops the attempt and the
        // flow stays IDLE.
        flow.restore(link, 500 + SignInFlow.WAIT_SECONDS + 1);
        assertEquals(SignInFlow.Phase.IDLE, flow.phase());
        // A null purpose maps to SIGN_IN, and the lowercase "unlink" maps to UNLINK.
        assertEquals(SignInFlow.Purpose.SIGN_IN, SignInFlow.Purpose.of(null));
        assertEquals(SignInFlow.Purpose.UNLINK, SignInFlow.Purpose.of("unlink"));
    }

    @Test
    public void pagesOutsideTheServerOriginAreRefused() {
        String base = "http://127.0.0.1:8123/";
        // pageUrl accepts a URL only when scheme, host and port match the base. The same path on
        // port 9999, on another host, or a javascript: URL each yields null.
        assertNotNull(SignInFlow.pageUrl(base, "http://127.0.0.1:8123/v1/auth/page?x=1"));
        assertNull(SignInFlow.pageUrl(base, "http://127.0.0.1:9999/v1/auth/page"));
        assertNull(SignInFlow.pageUrl(base, "https://evil.example/v1/auth/page"));
        assertNull(SignInFlow.pageUrl(base, "javascript:alert(1)"));
        // startUrl appends v1/auth/start with provider and challenge as query parameters, and
        // returns null for a provider it does not take, here github.
        assertEquals("http://127.0.0.1:8123/v1/auth/start?provider=discord&challenge=abc",
                SignInFlow.startUrl(base, "discord", "abc"));
        assertNull(SignInFlow.startUrl(base, "github", "abc"));
    }
}
