/*
 * Drives AfkMcWire directly against GameServer. Each connection's Events callbacks are flattened
 * into strings in a queue, and expect() consumes that queue until the wanted event appears. The
 * server records what it received from the bot as "name: event" strings, which the tests await
 * from the other side. Together the tests cover a join with compression and encryption, chat and
 * sneaking going out, system, public and private lines coming in, death, kicks, refusals at login
 * and a transfer.
 */
package gg.melnonix.mobile.afk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.core.AfkDrop;
import gg.melnonix.mobile.afk.core.AfkText;
import gg.melnonix.mobile.afk.core.AfkWire;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.afk.GameServer;

/** The bot's connection (AfkMcWire on the protocol replacement) against the stand-in game server. */
public class AfkMcWireTest {
    private GameServer server;
    private AfkMcWire wire;
    private final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private final List<AfkDrop> drops = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        server = new GameServer(0);
        // Runnable::run executes each task at once on the calling thread, so no scheduler thread
        // is needed and callbacks arrive on the wire's own threads.
        wire = new AfkMcWire(Runnable::run, AfkResolver.PLAIN, false, new AfkMcWire.Log() {
            @Override public void info(String message) { }
            @Override public void warn(String message, Throwable problem) { }
        });
    }

    @After
    public void stop() throws Exception {
        wire.shutdown();
        server.close();
    }

    private AfkWire.Conn open(String name) {
        // The en_us locale is what the server later reports as received.
        return wire.open(new AfkWire.Target("127.0.0.1", server.port(), name, false, "en_us"), new AfkWire.Events() {
            @Override public void configuring() { seen.add("configuring"); }
            @Override public void died() { seen.add("died"); }
            @Override public void ended(AfkDrop drop) { drops.add(drop); seen.add("ended " + drop.kind); }
            @Override public void joined() { seen.add("joined"); }
            // Each line is recorded as kind, rendered text and raw value after a bar; the
            // expectations show the raw value as the sender's name for chat and whispers and as
            // null for a system message.
            @Override public void line(AfkLine.Kind kind, AfkText text, String raw) { seen.add(kind + " " + text.text + " | " + raw); }
            @Override public void loggingIn() { seen.add("loggingIn"); }
            @Override public void transfer(String host, int port) { seen.add("transfer " + host + ":" + port); }
            @Override public void window(String title) { seen.add("window " + title); }
        });
    }

    /**
     * Discards events until the wanted one arrives, so expectations must follow the order in which
     * events come; an event skipped by an earlier call cannot be matched again. The deadline is
     * shared across polls, and Math.max keeps each wait at 1 ms or more.
     */
    private void expect(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (String next; (next = seen.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (next.equals(event)) return;
        }
        throw new AssertionError("never saw " + event);
    }

    @Test
    public void joinsThroughCompressionAndEncryptionThenPlays() throws Exception {
        // Both layers are switched on before connecting, and keep-alives every 200 ms make sure
        // one arrives within the wait below.
        server.compression = 16;
        server.encrypt = true;
        server.keepAliveMs = 200;
        AfkWire.Conn conn = open("Bot_1");
        expect("loggingIn");
        expect("configuring");
        expect("joined");
        assertTrue(server.await("Bot_1: loaded", 5000));
        assertTrue(server.events.contains("Bot_1: encrypted"));
        assertTrue(server.events.contains("Bot_1: locale en_us"));
        assertTrue(server.await("Bot_1: keep-alive", 5000));

        conn.chat("/login secret");
        // Plain text after a command: the server events must show one arriving as a command and
        // the other as chat.
        conn.chat("hello there, everyone reading this long enough line");
        conn.sneak(true);
        assertTrue(server.await("Bot_1: /login secret", 5000));
        assertTrue(server.await("Bot_1: chat hello there, everyone reading this long enough line", 5000));
        assertTrue(server.await("Bot_1: sneak true", 5000));

        server.broadcast("Welcome");
        expect("SYSTEM Welcome | null");
        server.chat("Alex", "hi Bot_1");
        expect("CHAT <Alex> hi Bot_1 | Alex");
        server.whisper("Alex", "Bot_1", "psst");
        expect("PRIVATE Alex whispers to you: psst | Alex");

        // No engine runs in this test, so the respawn request has to come from the wire itself.
        server.kill("Bot_1");
        expect("died");
        assertTrue(server.await("Bot_1: respawn", 5000));

        server.kick("Bot_1", "multiplayer.disconnect.banned");
        expect("ended KICKED");
        // The drop keeps the kick reason's translation key, which is what the refusal rules match
        // bans by.
        assertEquals(List.of("multiplayer.disconnect.banned"), drops.get(0).keys);
    }

    @Test
    public void refusalsAtLoginAreReported() throws Exception {
        // Refused before joining, so the drop is LOGIN_REJECTED rather than KICKED, with the same
        // key.
        server.banned.add("Banned_1");
        open("Banned_1");
        expect("ended LOGIN_REJECTED");
        assertEquals(List.of("multiplayer.disconnect.banned"), drops.get(0).keys);

        server.banned.clear();
        // With online mode on the server, the bot's login ends as PREMIUM_ONLY instead of joining.
        server.onlineMode = true;
        open("Premium_1");
        expect("ended PREMIUM_ONLY");
    }

    @Test
    public void transferRedirects() throws Exception {
        open("Bot_2");
        expect("joined");
        // Only the reported host and port are checked; the test never connects to them.
        server.transfer("Bot_2", "play.other.example", 25570);
        expect("transfer play.other.example:25570");
    }
}
