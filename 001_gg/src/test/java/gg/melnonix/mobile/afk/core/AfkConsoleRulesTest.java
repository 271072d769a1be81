/*
 * Checks what the console may show. AfkLineFilter is built from an account's login commands and
 * masks their secrets, both in the commands and in any later line that repeats them. AfkChatRules
 * tells whispers and name mentions apart from other chat. The filter keeps state, so commands
 * added later change how later lines are masked.
 */
package gg.melnonix.mobile.afk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** What the console shows: passwords masked, whispers and mentions told apart. */
public class AfkConsoleRulesTest {

    @Test
    public void passwordsNeverReachTheConsole() {
        AfkLineFilter filter = new AfkLineFilter(Arrays.asList("/login hunter22", "/server survival"));
        // The command word matches whatever its case, and the expected output shows it in
        // lowercase with the argument replaced by six asterisks.
        assertEquals("/login ******", filter.mask("/LOGIN hunter22"));
        assertEquals("Your password ****** was wrong", filter.mask("Your password hunter22 was wrong"));
        assertEquals("/server survival", filter.mask("/server survival"));
        assertEquals(AfkLineFilter.Kind.SENSITIVE, filter.classify("/login hunter22"));
        assertEquals(AfkLineFilter.Kind.SCRIPT, filter.classify("/server survival"));

        // A password typed later in the console is masked from then on, and so is its echo.
        assertTrue(AfkLineFilter.isSensitiveCommand("/şifre yeni1234"));
        filter.addUserCommand("/register abcd1234 abcd1234");
        // Both repeated arguments collapse into one mask, so neither their count nor their length
        // shows.
        assertEquals("/register ******", filter.mask("/register abcd1234 abcd1234"));
        assertEquals("Registered with ******", filter.mask("Registered with abcd1234"));
        filter.addUserCommand("/spawn");
        assertEquals("/spawn", filter.mask("/spawn"));
    }

    @Test
    public void whispersAndMentionsAreRecognised() {
        assertEquals("Alex", AfkChatRules.privateFrom("Alex whispers to you: psst"));
        // A line in angle-bracket chat form is public chat, so whisper wording inside it does not
        // make it private.
        assertNull(AfkChatRules.privateFrom("<Alex> Alex whispers to you: psst"));
        assertTrue(AfkChatRules.mentions("hey bot_1, are you there?", "Bot_1"));
        // Only the whole name counts; a longer name that begins with it is no mention.
        assertFalse(AfkChatRules.mentions("hey bot_12", "Bot_1"));
        // A Turkish capital dotted I earlier in the line.
        assertTrue(AfkChatRules.mentions("İyi akşamlar bot_1", "Bot_1"));
        assertFalse(AfkChatRules.mentions("anything", ""));
    }
}
