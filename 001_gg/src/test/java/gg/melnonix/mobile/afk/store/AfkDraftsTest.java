package gg.melnonix.mobile.afk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gg.melnonix.mobile.afk.api.AfkDraft;
import gg.melnonix.mobile.afk.api.AfkProblem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Account validation before an AFK account is saved. */
public class AfkDraftsTest {

    private static AfkDraft draft(String name, String address, String... commands) {
        AfkDraft d = new AfkDraft();
        d.name = name;
        d.address = address;
        d.loginCommands = Arrays.asList(commands);
        return d;
    }

    private static List<AfkProblem> check(AfkDraft d) {
        return AfkDrafts.check(d, Arrays.asList("Steve"), true, 0);
    }

    @After
    public void reset() {
        AfkDrafts.allowLocalForTests = false;
    }

    @Test
    public void goodDraftsPassAndAreNormalized() {
        AfkDraft d = draft("  Bot_1 ", "Play.Example.org:25566", " /login secret ", "", "\u0007/spawn");
        assertTrue(check(d).isEmpty());
        AfkDrafts.Clean clean = AfkDrafts.normalize(d);
        assertEquals("play.example.org", clean.host);
        assertEquals(25566, clean.port);
        assertEquals(Arrays.asList("/login secret", "/spawn"), clean.loginCommands);
    }

    @Test
    public void badFieldsAreNamed() {
        assertEquals(List.of(AfkProblem.NAME_INVALID), check(draft("ab", "play.example.org")));
        assertEquals(List.of(AfkProblem.NAME_TAKEN), check(draft("steve", "play.example.org")));
        assertEquals(List.of(AfkProblem.ADDRESS_MISSING), check(draft("Bot_1", " ")));
        assertEquals(List.of(AfkProblem.PORT_INVALID), check(draft("Bot_1", "play.example.org:70000")));
        assertEquals(List.of(AfkProblem.TOO_MANY_COMMANDS), check(draft("Bot_1", "play.example.org", "a", "b", "c", "d", "e", "f")));
        assertEquals(List.of(AfkProblem.TOO_MANY_ACCOUNTS),
                AfkDrafts.check(draft("Bot_1", "play.example.org"), Collections.<String>emptyList(), true, 20));
        assertTrue(AfkDrafts.check(draft("Bot_1", "play.example.org"), Collections.<String>emptyList(), false, 20).isEmpty());
    }

    @Test
    public void localAddressesAreRefused() {
        for (String local : new String[]{"127.0.0.1:25565", "localhost", "LOCALHOST.", "192.168.1.20", "10.0.0.2",
                "172.16.5.1", "169.254.0.1", "box.local", "[::1]:25565", "fe80::1",
                "[0:0:0:0:0:0:0:1]:25565"}) {
            assertEquals(local, List.of(AfkProblem.LOCAL_ADDRESS), check(draft("Bot_1", local)));
        }
        assertTrue(check(draft("Bot_1", "172.32.0.1")).isEmpty());
        AfkDrafts.allowLocalForTests = true;
        assertTrue(check(draft("Bot_1", "127.0.0.1:25565")).isEmpty());
    }
}
