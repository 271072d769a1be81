/*
 * Seals two login commands with KeystoreSealer, writes them through AfkStore and then inspects the
 * file. The password text must be absent, the account fields must read back, and the sealed string
 * must unseal to the same list. After forget(), unsealing must throw a GeneralSecurityException
 * rather than return the commands.
 */
package gg.melnonix.mobile.afk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gg.melnonix.mobile.afk.AfkTestKeystore;
import gg.melnonix.mobile.afk.api.AfkAccount;
import gg.melnonix.mobile.afk.api.AfkLoginMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login commands are kept sealed on disk and are lost, not leaked, when the key is gone. */
@RunWith(RobolectricTestRunner.class)
public class AfkSealTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void commandsAreStoredSealed() throws Exception {
        // The test keystore is installed before the sealer is created so that sealing has a key to
        // work with under Robolectric.
        AfkTestKeystore.install();
        KeystoreSealer sealer = new KeystoreSealer();
        List<String> commands = Arrays.asList("/login hunter22", "/server survival");
        AfkStore store = new AfkStore(dir.getRoot());
        AfkAccount account = new AfkAccount(AfkStore.newId(), "Bot_1", "play.example.org", 0, 2,
                AfkLoginMode.FIRST_JOIN, true, false, 1L);
        store.write(List.of(new AfkStore.Entry(account, sealer.seal(commands))));

        // The raw file is read as text to check that the password appears nowhere in it.
        String onDisk = new String(Files.readAllBytes(new File(dir.getRoot(), AfkStore.FILE).toPath()));
        assertFalse(onDisk.contains("hunter22"));
        AfkStore.Entry back = new AfkStore(dir.getRoot()).find(account.id);
        assertEquals("Bot_1", back.account.name);
        assertEquals(AfkLoginMode.FIRST_JOIN, back.account.loginMode);
        // The sealed value is expected to carry the k1: prefix.
        assertTrue(back.sealed.startsWith("k1:"));
        assertEquals(commands, sealer.unseal(back.sealed));
        // An empty list seals to an empty string, not to a ciphertext.
        assertEquals("", sealer.seal(List.of()));

        sealer.forget();
        try {
            sealer.unseal(back.sealed);
            fail("readable without the key");
        } catch (java.security.GeneralSecurityException expected) {
            // the commands must be entered again
        }
    }
}
