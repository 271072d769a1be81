/*
 * Drives MicrosoftBackgroundLogin against the SignIn service that pointLauncherHere makes the
 * launcher use, and checks what each login hands back. signIn starts one login and pumps the main
 * looper until a new entry lands in the shared results list, so each outcome is read by index in
 * call order. The test chains four logins: a fresh code, the refresh token of the account it
 * produced, the same code again, and a code for a player added with false.
 */
package net.telvira.pojavlaunch.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.authenticator.microsoft.MicrosoftBackgroundLogin;
import net.telvira.pojavlaunch.authenticator.microsoft.PresentedException;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.core.SignIn;

/** Microsoft sign-in against the stand-in service: a code becomes a saved account; a spent code is refused. */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftSignInTest {
    /**
     * Holds both accounts and exceptions, because results::add is passed as the success callback
     * and as the error callback; steps collects the progress step numbers.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Integer> steps = new ArrayList<>();

    /**
     * Returns once results has grown past its size at entry or 20 seconds have passed; on timeout
     * nothing is added, so the caller's get by index fails.
     */
    private void signIn(boolean refresh, String code) throws InterruptedException {
        int before = results.size();
        new MicrosoftBackgroundLogin(refresh, code).performLogin(steps::add, results::add, results::add);
        long end = System.currentTimeMillis() + 20000;
        while (results.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // The main looper is idled on each pass so callbacks posted to the main thread can
            // reach results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void codeSignsInAndRefreshes() throws Exception {
        try (SignIn service = new SignIn()) {
            service.pointLauncherHere();
            String code = service.addPlayer("Notch", true);
            signIn(false, code);
            MinecraftAccount account = (MinecraftAccount) results.get(0);
            assertEquals("Notch", account.username);
            assertTrue(account.isMicrosoft && !account.isLocal() && !account.isDemo());
            assertEquals(List.of(1, 2, 3, 4, 5), steps);
            assertNotNull(MinecraftAccount.load("Notch"));

            signIn(true, account.msaRefreshToken);
            assertEquals("Notch", ((MinecraftAccount) results.get(1)).username);

            signIn(false, code); // spent
            assertTrue(results.get(2) instanceof PresentedException);

            signIn(false, service.addPlayer("Guest", false));
            assertTrue(((MinecraftAccount) results.get(3)).isDemo());
        }
    }
}
