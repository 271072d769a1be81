/*
 * Checks that the UI-tweaks mod's config values are set at load, then drives its chat screen with
 * key events from TestGame and reads both the text sent to the server and the shared history list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.game;

import betatweaks.GuiImprovedChat;

import java.util.Arrays;

import org.junit.Test;
import org.lwjgl.input.Keyboard;

/** The game's policy over the UI-tweaks mod: its settings forced at load, its chat keys and history. */
public class ModPolicyTest {
    @Test public void settingsAreForcedAndTheChatFollowsThePolicy() {
        TestGame.join();
        assertEquals(Boolean.FALSE, mod_BetaTweaks.config.serverList.value);
        assertEquals(Boolean.TRUE, mod_BetaTweaks.config.improvedChat.value);
        assertEquals(0, mod_BetaTweaks.config.logoStyle.value);
        assertEquals("", mod_BetaTweaks.config.customFullscreenRes.value);

        TestGame.key(game.z.p.b, 't');
        assertTrue(game.r instanceof GuiImprovedChat);
        GuiImprovedChat chat = (GuiImprovedChat) game.r;
        for (char c : "abc".toCharArray()) TestGame.key(Keyboard.KEY_A, c);
        // Two left presses put the cursor between a and b; key 211 then removes the b, and Tab
        // leaves the text alone, so the result is "ac".
        TestGame.key(Keyboard.KEY_LEFT, '\0');
        TestGame.key(Keyboard.KEY_LEFT, '\0');
        TestGame.key(211, '\0');
        TestGame.key(Keyboard.KEY_TAB, '\t');
        assertEquals("ac", chat.text());
        // The 250 stale lines plus the sent line exceed the cap; after sending, history keeps 200
        // with the newest first.
        for (int i = 0; i < 250; i++) GuiImprovedChat.history().add("old " + i);
        // Drains earlier sent chat so the next read holds only "ac".
        TestGame.sentChat();
        TestGame.key(Keyboard.KEY_RETURN, '\r');
        assertEquals(Arrays.asList("ac"), TestGame.sentChat());
        assertEquals(200, GuiImprovedChat.history().size());
        assertEquals("ac", GuiImprovedChat.history().get(0));
    }
}
