package ru.quaravel.client;

import static ru.quaravel.client.VeilTests.await;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.telvira.pojavlaunch.Logger;

import org.junit.After;
import org.junit.Before;

import stubs.quaravel.VeilUpdateServer;

/** The 006 game tests: VeilActivity's state reset, the lite origin up, and the game's log kept while each runs. */
abstract class VeilGameBase {
    VeilUpdateServer origin;
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger.eventLogListener listener = log::add;

    @Before public void setUp() throws Exception {
        VeilTests.resetActivityState();
        origin = VeilTests.origin();
        Logger.addLogListener(listener);
    }

    @After public void tearDown() throws Exception {
        Logger.removeLogListener(listener);
        origin.close();
    }

    /** Waits until the stand-in game logged the key going down (1) or up (0). */
    void awaitKey(int key, int down) throws InterruptedException {
        await(() -> log.contains("[Render thread/INFO]: input key " + key + " 0 " + down), "key " + key + (down == 1 ? " down" : " up"));
    }
}
