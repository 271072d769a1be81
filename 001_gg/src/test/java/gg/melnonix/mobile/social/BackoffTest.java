/*
 * Checks Backoff's reconnect delays with a Random whose nextDouble always returns a fixed draw, so
 * each delay is exact. A draw of 0 gives half of each window, the lowest delay this test sees.
 */
package gg.melnonix.mobile.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Reconnect delays of the presence socket. */
public class BackoffTest {

    private static Random fixed(double draw) {
        return new Random() {
            @Override public double nextDouble() { return draw; }
        };
    }

    @Test
    public void windowsDoubleToTheCapAndDrawFromTheirUpperHalf() {
        Backoff b = new Backoff(fixed(0));
        long window = Backoff.MIN_MS;
        for (int i = 0; i < 12; i++) {
            // With draw 0, each delay is half the current window: MIN_MS / 2, then MIN_MS,
            // doubling until the window is held at MAX_MS.
            assertEquals(window / 2, b.nextDelayMs());
            window = Math.min(Backoff.MAX_MS, window * 2);
        }
        assertEquals(Backoff.MAX_MS / 2, b.nextDelayMs());
    }

    @Test
    public void aHealthyConnectionStartsOverWithTheFirstSpread() {
        Backoff b = new Backoff(fixed(0.999));
        b.nextDelayMs();
        b.nextDelayMs();
        b.healthy();
        assertTrue(b.nextDelayMs() < Backoff.FIRST_SPREAD_MS);
        assertTrue(b.nextDelayMs() < Backoff.MIN_MS);
    }

    @Test
    public void theServersRetryAfterIsAFloorCappedAtAnHour() {
        Backoff b = new Backoff(fixed(0));
        // atLeastMs takes seconds: 30 gives 30 000 ms, and ten hours is capped at one hour.
        assertEquals(30_000, b.atLeastMs(30));
        assertEquals(60 * 60_000, b.atLeastMs(10 * 3600));
        b.reset();
        assertEquals(Backoff.MIN_MS / 2, b.atLeastMs(0));
    }
}
