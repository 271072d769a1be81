/*
 * Runs one AfkEngine session against GameServer on the loopback address. Engine calls, Host timers
 * and the wire's executor all use one single-threaded scheduler, and the Host records each status
 * and alert it gets so the test thread can poll them. The scenario follows one bot through
 * joining, paced login commands, chat, death and respawn, an idle kick that is retried, and a ban
 * that stops it for good.
 */
package gg.melnonix.mobile.afk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkAlert;
import gg.melnonix.mobile.afk.api.AfkLine;
import gg.melnonix.mobile.afk.api.AfkLoginMode;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkSendResult;
import gg.melnonix.mobile.afk.api.AfkStartResult;
import gg.melnonix.mobile.afk.api.AfkState;
import gg.melnonix.mobile.afk.api.AfkStatus;
import gg.melnonix.mobile.afk.net.AfkMcWire;
import gg.melnonix.mobile.afk.net.AfkResolver;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;

import stubs.afk.GameServer;

/** The engine keeps a bot online on the stand-in game server: login commands, respawn, reconnect, refusal stop. */
public class AfkEngineTest {
    /**
     * The test submits engine calls here through onLoop, Host.schedule runs timers here, and the
     * wire gets it as its executor, so engine state is only touched from this one thread.
     */
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written from the loop thread and read from the test thread, hence copy-on-write lists; the
     * last element is the bot's current status.
     */
    private final List<AfkStatus> statuses = new CopyOnWriteArrayList<>();
    private final List<AfkAlert> alerts = new CopyOnWriteArrayList<>();
    private GameServer server;
    private AfkMcWire wire;

    @After
    public void stop() throws Exception {
        // Shutting the loop down first cancels queued timers, such as a pending reconnect, before
        // the wire and server they would use are closed.
        loop.shutdownNow();
        if (wire != null) wire.shutdown();
        if (server != null) server.close();
    }

    /**
     * Runs a task on the engine's thread and blocks for its result for up to five seconds; a
     * timeout or an exception thrown by the task fails the test.
     */
    private <T> T onLoop(Callable<T> task) throws Exception {
        return loop.submit(task).get(5, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms and fails after 15 s, naming what never happened; the limit has to cover
     * slow steps such as one backoff wait of about five seconds plus the paced commands.
     */
    private static void await(String what, Supplier<Boolean> done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !done.get(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
        }
    }

    /**
     * Counts exact event strings that the server recorded, which tells a first join from a rejoin.
     */
    private long count(String event) {
        return server.events.stream().filter(event::equals).count();
    }

    @Test
    public void keepsABotOnlineUntilTheServerRefusesIt() throws Exception {
        server = new GameServer(0);
        // The 2 is the gap in seconds between login commands that the pacing check below relies
        // on, and EVERY_JOIN makes the commands go again after the rejoin.
        AfkAccount account = new AfkAccount("a1", "Bot_1", "127.0.0.1", server.port(), 2,
                AfkLoginMode.EVERY_JOIN, false, false, 0L);
        wire = new AfkMcWire(loop, AfkResolver.PLAIN, false, new AfkMcWire.Log() {
            @Override public void info(String message) { }
            @Override public void warn(String message, Throwable problem) { }
        });
        // A fixed seed makes the backoff jitter the same on every run.
        AfkEngine engine = new AfkEngine(wire, new Host(account), new Random(7));

        assertEquals(AfkStartResult.STARTED, onLoop(() -> engine.start("a1")));
        await("in game", () -> !statuses.isEmpty() && statuses.get(statuses.size() - 1).state == AfkState.IN_GAME);
        long joinedAt = System.currentTimeMillis();
        await("login commands", () -> server.events.contains("Bot_1: /spawn"));
        // Two commands 2 s apart would give 4 s; the 3.5 s threshold leaves slack for the time
        // between the join and the test seeing IN_GAME.
        assertTrue("paced 2 s apart", System.currentTimeMillis() - joinedAt >= 3_500);
        assertTrue(server.events.indexOf("Bot_1: /login hunter22") < server.events.indexOf("Bot_1: /spawn"));

        assertEquals(AfkSendResult.SENT, onLoop(() -> engine.send("a1", "hello all")));
        await("chat", () -> server.events.contains("Bot_1: chat hello all"));
        // No respawn is sent by the test, so the respawn event shows that the engine answered the
        // death by itself.
        server.kill("Bot_1");
        await("respawn", () -> server.events.contains("Bot_1: respawn"));

        // An ordinary kick is retried after the first backoff step, and the commands go again.
        server.kick("Bot_1", "multiplayer.disconnect.idling");
        // WAITING is the state between the drop and the scheduled reconnect.
        await("waiting", () -> statuses.get(statuses.size() - 1).state == AfkState.WAITING);
        await("rejoined", () -> count("Bot_1: joined") == 2);
        await("commands again", () -> count("Bot_1: /login hunter22") == 2);

        // A ban stops the bot for good and raises an alert.
        server.kick("Bot_1", "multiplayer.disconnect.banned");
        await("stopped", () -> statuses.get(statuses.size() - 1).state == AfkState.STOPPED);
        assertEquals(AfkReason.BANNED, statuses.get(statuses.size() - 1).reason);
        assertEquals(AfkAlert.Kind.STOPPED, alerts.get(alerts.size() - 1).kind);
        // A stopped bot no longer counts as running; the count is read on the loop thread like
        // every other engine call.
        assertEquals(0, (int) onLoop(engine::runningCount));
    }

    /** The service's part, as a test helper: a clock and timers on one thread, the account, records of what it is told. */
    private final class Host implements AfkHost {
        private final AfkAccount account;

        Host(AfkAccount account) {
            this.account = account;
        }

        @Override public long now() { return System.currentTimeMillis(); }
        /**
         * Timers share the engine's thread; the returned Cancel stops a task that has not started
         * and does not interrupt one that is running.
         */
        @Override public Cancel schedule(long delayMs, Runnable task) {
            java.util.concurrent.Future<?> f = loop.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            return () -> f.cancel(false);
        }
        /**
         * Returns the same account and login commands for any id; the commands reach the engine
         * from here, not from the account.
         */
        @Override public Loaded load(String accountId) {
            return new Loaded(account, Arrays.asList("/login hunter22", "/spawn"));
        }
        @Override public void status(AfkStatus status) { statuses.add(status); }
        @Override public void changed() { }
        @Override public void line(AfkLine line) { }
        @Override public void alert(AfkAlert alert) { alerts.add(alert); }
        @Override public void alertCleared(String accountId, AfkAlert.Kind kind) { }
        @Override public Words words() { return WORDS; }
    }

    /**
     * Fixed wording for each status message the engine builds; the test checks states and server
     * events, never these strings.
     */
    private static final AfkHost.Words WORDS = new AfkHost.Words() {
        @Override public boolean turkish() { return false; }
        @Override public String connecting(String address) { return "connecting " + address; }
        @Override public String joined() { return "joined"; }
        @Override public String loginCommandsSent() { return "commands sent"; }
        @Override public String respawned() { return "respawned"; }
        @Override public String transfer(String address) { return "transfer " + address; }
        @Override public String dropped(AfkReason reason, long delayMs) { return "dropped " + reason; }
        @Override public String window(String text) { return "window " + text; }
        @Override public String reconnecting() { return "reconnecting"; }
        @Override public String stoppedByPlayer() { return "stopped"; }
        @Override public String stopped(AfkReason reason) { return "stopped " + reason; }
    };
}
