/*
 * Drives a bot's console from start to finish. The bot is started and awaited in game before the
 * list opens, so tapping its row lands on the console fragment. A chat line injected at the fake
 * server must then appear on screen. Text typed into the input goes out on send: plain text is
 * logged by the server as a chat event, and a slash-prefixed line arrives as the command itself.
 */
package gg.melnonix.mobile.afk.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.AfkApp;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bot's console from its row: the server's chat arrives live, lines and commands typed there go out. */
@RunWith(RobolectricTestRunner.class)
public class AfkConsoleTest {
    /**
     * A fresh harness for each test, closed in tearDown so its server and services do not carry
     * into the next test.
     */
    private AfkApp afk;

    @Before
    public void setUp() throws Exception {
        afk = new AfkApp();
    }

    @After
    public void tearDown() throws Exception {
        afk.close();
    }

    @Test
    public void theConsoleShowsChatAndSends() throws Exception {
        AfkAccount one = afk.account("Bot_1");
        afk.launch();
        assertTrue(afk.afk().start(one.id).ok());
        // The row tap below expects the console, and server chat reaches only a bot that has
        // joined, so the test waits for IN_GAME before opening the list.
        afk.await(() -> afk.afk().status(one.id).state == AfkState.IN_GAME, "Bot_1 in game");
        AfkUi.openList(afk.launcher.get());
        // Flushes pending main-thread work so the list rows exist before the tap looks for them.
        afk.pump();
        afk.tap("Bot_1");
        assertTrue(afk.shown() instanceof AfkConsoleFragment);

        afk.server.chat("Steve", "anyone at spawn?");
        afk.await(() -> afk.shows("anyone at spawn?"), "the chat line");

        EditText input = afk.launcher.get().findViewById(R.id.projects_afk_console_input);
        input.setText("on my way");
        afk.tap(afk.launcher.get().findViewById(R.id.projects_afk_console_send));
        // The server logs plain text as the name, then "chat", then the text. The command below is
        // logged without the chat marker, which is how the two send paths are told apart.
        afk.await(() -> afk.server.events.contains("Bot_1: chat on my way"), "the chat sent");
        // The composer empties only after a send, so the second line typed below starts from an
        // empty field.
        afk.await(() -> input.getText().length() == 0, "the composer cleared");
        input.setText("/spawn");
        afk.tap(afk.launcher.get().findViewById(R.id.projects_afk_console_send));
        afk.await(() -> afk.server.events.contains("Bot_1: /spawn"), "the command sent");
    }
}
