package gg.melnonix.mobile.afk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.afk.api.AfkReason;

import java.util.List;

import org.junit.Test;

/** The rules the AFK engine keeps bots online by: refusals, backoff and pacing. */
public class AfkRulesTest {

    private static AfkDrop kick(String message, String... keys) {
        return new AfkDrop(AfkDrop.Kind.KICKED, message, message, List.of(keys));
    }

    @Test
    public void refusalsStopAndOtherDropsReconnect() {
        // A ban or whitelist refusal stops at once, by translation key or by the server's words.
        assertEquals(AfkReason.BANNED, AfkRestart.decide(kick(null, "multiplayer.disconnect.banned"), 0, 0).stop);
        assertEquals(AfkReason.NOT_WHITELISTED, AfkRestart.decide(kick("You are not white-listed on this server!"), 0, 0).stop);
        assertEquals(AfkReason.WRONG_PASSWORD, AfkRestart.decide(kick("Yanlış şifre!"), 0, 0).stop);
        assertEquals(AfkReason.UNSUPPORTED_VERSION,
                AfkRestart.decide(new AfkDrop(AfkDrop.Kind.UNSUPPORTED_VERSION, null, null, null), 3, 0).stop);
        // "Already connected" stops only on the fifth kick in a row.
        AfkDrop twice = kick("You are already connected to this server");
        assertFalse(AfkRestart.decide(twice, 0, 3).stops());
        assertEquals(AfkReason.ALREADY_CONNECTED, AfkRestart.decide(twice, 0, 4).stop);
        // Maintenance and the usual restart words are no refusal, nor is an unknown kick.
        assertNull(AfkRestart.kickCause(true, "Banned words: server is restarting"));
        assertFalse(AfkRestart.decide(kick("Server is restarting, you are banned from waiting"), 0, 0).stops());
        AfkRestart.Decision again = AfkRestart.decide(kick("Flying is not enabled"), 2, 0);
        assertFalse(again.stops());
        assertEquals(3, again.attempt);
    }

    @Test
    public void backoffGrowsToItsCeilingWithJitter() {
        double[] expected = {5, 10, 20, 40, 60, 90, 120, 180, 240, 240};
        for (int attempt = 1; attempt <= expected.length; attempt++) {
            assertEquals("attempt " + attempt, expected[attempt - 1], AfkRestart.delaySeconds(attempt), 0.001);
        }
        assertEquals(4000, AfkRestart.spreadDelayMs(1, 0.0));
        assertEquals(6000, AfkRestart.spreadDelayMs(1, 1.0));
        assertEquals(5000, AfkRestart.spreadDelayMs(1, Double.NaN));
        // Only a connection that lasted two minutes resets the streak, and never after a login refusal.
        assertTrue(AfkRestart.lasting(AfkRestart.STABLE_AFTER_MS, null));
        assertFalse(AfkRestart.lasting(AfkRestart.STABLE_AFTER_MS - 1, null));
        assertFalse(AfkRestart.lasting(AfkRestart.STABLE_AFTER_MS * 10, AfkRestart.KickCause.WRONG_PASSWORD));
    }

    @Test
    public void sendsAndConnectsArePaced() {
        AfkSendLimiter limiter = new AfkSendLimiter();
        assertTrue(limiter.tryTake(0));
        assertTrue(limiter.tryTake(100));
        assertTrue(limiter.tryTake(200));
        assertFalse("a fourth line within 3 s", limiter.tryTake(2_999));
        for (long t = 3_000; t < 60_000 && limiter.tryTake(t); t += 1_000) { }
        assertFalse("at most 20 a minute", limiter.tryTake(59_999));
        assertTrue(limiter.tryTake(60_000 + 3_000));

        AfkPacer pacer = new AfkPacer();
        String host = AfkPacer.destination("Play.Example.ORG.");
        assertEquals(10_000, pacer.reserve(host, 4_500, 10_000));
        assertEquals(14_500, pacer.reserve("play.example.org", 4_500, 12_000));
        assertEquals(12_000, pacer.reserve("other.example", 4_500, 12_000));
    }
}
