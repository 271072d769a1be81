/*
 * Measures round-trip time by sending a chat line that carries a random token and timing the
 * matching reply, which may also carry a TPS number. tick starts a query only while paused is true
 * and the given connection is the enabled one. queued and sending record which pf carries the
 * request and when it first goes out. enqueue consumes every reply-prefixed chat line but only
 * accepts one that matches the live token before its deadline. All state is static under the class
 * lock; a thrown send or parse sets failed, which only reset clears.
 */
package unnamed;

import java.util.List;
import java.util.UUID;

/** Client-side ping and TPS query, sent as a chat command and answered by a chat reply. */
public final class VeilEscPing {
    private static final String REQUEST = "/vep1|";
    private static final String REPLY = "\u00a70VEP1|";
    private static final long SECOND = 1000000000L;
    private static nb connection;
    private static pf manager;
    /**
     * Volatile so queued and sending can do a cheap reference check without the lock; they check
     * again under the lock before changing state.
     */
    private static volatile pe packet;
    private static String token;
    private static boolean supported, failed;
    /**
     * sent stays 0 until sending sees the request go out, and enqueue rejects replies until then.
     */
    private static long sent, deadline, nextQuery, received, sequence;
    /**
     * -1 means no value is available.
     */
    private static int ping = -1, tps = -1;
    private VeilEscPing() {}

    public static synchronized void reset() {
        connection = null; manager = null; packet = null; token = null; supported = failed = false;
        sequence = received = nextQuery = deadline = sent = 0; ping = tps = -1;
    }

    public static synchronized void enable(nb act) {
        if (!failed) { connection = act; supported = true; }
    }

    public static synchronized void disable() {
        supported = false; packet = null; token = null; received = 0; ping = -1; tps = -1;
    }

    public static void tick(nb act, boolean paused) {
        pe request; synchronized (VeilEscPing.class) {
            long now = System.nanoTime();
            // An unanswered query expires three seconds after it was made; clearing received makes
            // the next reply set ping directly instead of averaging it.
            if (token != null && now >= deadline) { token = null; packet = null; received = 0; ping = -1; }
            // Leaving the paused state or switching connection cancels a pending query but keeps
            // the last ping.
            if (!paused || !supported || failed || act != connection) { token = null; packet = null; return; }
            // At most one query is outstanding, and queries are at least 1.1 seconds apart.
            if (token != null || now < nextQuery) return;
            // A UUID without dashes is exactly 32 hex characters, which is the length enqueue
            // matches.
            token = UUID.randomUUID().toString().replace("-", "");
            request = packet = new pe(REQUEST + token);
            sent = 0; deadline = now + 3 * SECOND; nextQuery = now + 11 * SECOND / 10; ++sequence;
        }
        // A send that throws disables the feature for the rest of the session.
        try { act.b(request); } catch (RuntimeException ignored) { fail(); }
    }

    private static synchronized void fail() { failed = true; disable(); }
    public static synchronized int value() {
        return supported && !failed && received != 0 && System.nanoTime() - received < 3 * SECOND ? ping : -1;
    }
    public static synchronized int tpsValue() {
        return supported && !failed && received != 0 && System.nanoTime() - received < 3 * SECOND ? tps : -1;
    }

    public static void queued(pf act, ki in) {
        if (in != packet) return; synchronized (VeilEscPing.class) { if (in == packet && token != null) manager = act; }
    }

    public static void sending(ki in, pf act) {
        if (in != packet) return;
        synchronized (VeilEscPing.class) {
            // Only the first send is timed, so a resend cannot shorten the measured ping.
            if (act == manager && in == packet && token != null && sent == 0) sent = System.nanoTime();
        }
    }

    /**
     * Any non-reply message goes through queue.add; reply-prefixed messages are consumed whether
     * or not they are accepted.
     */
    public static boolean enqueue(List queue, Object in, pf act) {
        if (!(in instanceof pe)) return queue.add(in);
        String message = ((pe) in).a;
        if (message == null || !message.startsWith(REPLY)) return queue.add(in);
        try {
            synchronized (VeilEscPing.class) {
                long now = System.nanoTime();
                // A valid reply is the prefix, the 32-character token, then optionally '|' and up
                // to four characters, so its length lies between prefix+32 and prefix+37.
                if (!supported || failed || act != manager || token == null || sent == 0 || now >= deadline
                        || message.length() < REPLY.length() + 32 || message.length() > REPLY.length() + 37
                        || !message.regionMatches(REPLY.length(), token, 0, 32)) return true;
                int probe = -1, terminal = REPLY.length() + 32;
                if (message.length() != terminal) {
                    // The optional part must be "-1" or one to four digits no greater than 2000;
                    // an empty value after '|' is rejected.
                    if (message.charAt(terminal) != '|') return true;
                    String value = message.substring(terminal + 1);
                    if (!value.equals("-1")) {
                        if (value.length() < 1 || value.length() > 4) return true;
                        for (int i = 0; i < value.length(); ++i)
                            if (value.charAt(i) < '0' || value.charAt(i) > '9') return true;
                        probe = Integer.parseInt(value);
                        if (probe > 2000) return true;
                    }
                }
                // Rounds to the nearest millisecond and clamps to 0..3000; example: 12,600,000 ns
                // gives (12,600,000 + 500,000) / 1,000,000 = 13 ms.
                int exact = (int) Math.min(3000, Math.max(0, (now - sent + 500000) / 1000000));
                // Uses a 3:1 weighted average while the previous reply is under three seconds old;
                // example: ping 40 and exact 80 give (120 + 80) / 4 = 50.
                ping = received == 0 || now - received >= 3 * SECOND ? exact : (ping * 3 + exact) / 4;
                tps = probe; received = now; packet = null; token = null;
                // Keeps whichever is later: the time already scheduled or 1.1 seconds from now.
                nextQuery = Math.max(nextQuery, now + 11 * SECOND / 10);
            }
        } catch (RuntimeException ignored) { fail(); }
        return true;
    }

    public static synchronized void closed(pf act) {
        // Only a close of the pf that carried the query clears the state; unlike reset, this
        // leaves failed as it is.
        if (act != manager) return; disable(); manager = null; connection = null;
    }
}
