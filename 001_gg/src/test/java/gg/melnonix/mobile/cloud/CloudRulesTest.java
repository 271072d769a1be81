/*
 * Plain JUnit tests, without the Robolectric runner, call CloudApi against a CloudStandIn server
 * started for each test with one signed-in user and one account. They cover sealed secrets bound
 * to their server and revealed only under the right nonce, revision conflicts, a rate limit with a
 * retry wait, and refusal while a machine is offline. Failures arrive as CloudProblem or
 * CloudSeal.SealException, and each test checks the kind or error code. config builds the patch
 * body that the sealing test sends.
 */
package gg.melnonix.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.cloud.CloudStandIn;

/** The rules the cloud jobs rest on, against the stand-in service: sealing, revisions, rate limit, machine offline. */
public class CloudRulesTest {
    private CloudStandIn server;
    private CloudApi api;
    private String acct;

    @Before
    public void setUp() throws Exception {
        server = new CloudStandIn().start();
        server.signIn("tok", "u1", "Mira");
        acct = server.addAccount("u1", "Mira_afk", "play.example.net", "plain");
        // The log-line callback given to CloudApi discards every line.
        api = new CloudApi(server.base(), "test", line -> { });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void sealedSecretOpensOnlyForItsServerAndComesBackRevealed() throws Exception {
        CloudModel.Account account = api.account("tok", acct);
        CloudSeal.VaultKey key = api.vaultKey();
        // The sealing data binds user, account, command id and server; the id "c2" must match the
        // row id in config.
        String sealed = CloudSeal.seal(key, "/login hunter2", CloudSeal.sealAad("u1", acct, "c2", account.server));
        // The patch uses the current revision. The saved row comes back marked secret, with no
        // readable text.
        CloudModel.Account saved = api.patchAccount("tok", acct, account.rev, config(sealed));
        assertTrue(saved.config.commands.get(0).payload.secret);
        assertEquals(null, saved.config.commands.get(0).payload.text);

        CloudSeal.RevealKey pair = CloudSeal.RevealKey.generate();
        // The reveal is encrypted to a fresh key pair. Opening it needs data built with the nonce
        // the service returned, and any other nonce must fail with OPEN.
        CloudApi.Revealed out = api.reveal("tok", acct, "c2", pair.publicKey());
        assertEquals("/login hunter2", pair.open(out.revealed, CloudSeal.revealAad("u1", acct, "c2", out.nonce)));
        try {
            pair.open(out.revealed, CloudSeal.revealAad("u1", acct, "c2", "another-nonce"));
            fail("opened under another nonce");
        } catch (CloudSeal.SealException expected) {
            assertEquals(CloudSeal.Error.OPEN, expected.error);
        }

        // Sealed for another server, the row doesn't open and the save is refused.
        String elsewhere = CloudSeal.seal(key, "/login hunter2",
                CloudSeal.sealAad("u1", acct, "c2", new CloudServer("other.example.net", 25565)));
        try {
            // saved.rev is passed so this refusal comes from the unreadable secret, not from a
            // stale revision.
            api.patchAccount("tok", acct, saved.rev, config(elsewhere));
            fail("a row sealed for another server was accepted");
        } catch (CloudProblem p) {
            assertTrue(p.is("secret_unreadable"));
        }
    }

    @Test
    public void staleRevisionIsAConflict() throws Exception {
        CloudModel.Account account = api.account("tok", acct);
        JsonObject rename = new JsonObject();
        rename.addProperty("name", "First");
        api.patchAccount("tok", acct, account.rev, rename);
        try {
            // Reusing the revision from before the first rename must fail as a conflict.
            api.patchAccount("tok", acct, account.rev, rename);
            fail("a stale revision was accepted");
        } catch (CloudProblem p) {
            assertEquals(CloudProblem.Kind.CONFLICT, p.kind);
        }
    }

    @Test
    public void tooManyActionsAreRateLimitedWithAWait() throws Exception {
        // With two actions allowed per minute, start and stop use both, so the next start must be
        // refused with a positive retryAfter.
        server.actionsPerMinute(2);
        api.start("tok", acct);
        api.stop("tok", acct);
        try {
            api.start("tok", acct);
            fail("the third action in a minute went through");
        } catch (CloudProblem p) {
            assertEquals(CloudProblem.Kind.RATE_LIMITED, p.kind);
            assertTrue(p.retryAfter > 0);
        }
    }

    @Test
    public void offlineMachineRefusesActions() throws Exception {
        // While machine h1 is offline, start is refused as HOST_OFFLINE.
        server.hostOnline("h1", false);
        try {
            api.start("tok", acct);
            fail("started on an offline machine");
        } catch (CloudProblem p) {
            assertEquals(CloudProblem.Kind.HOST_OFFLINE, p.kind);
        }
        server.hostOnline("h1", true);
        // Back online, start returns live data and the account reads as in game.
        assertNotNull(api.start("tok", acct).live);
        assertTrue(CloudStatus.inGame(api.account("tok", acct)));
    }

    /**
     * Builds a body of the form config, holding commands, holding one row: row c2 runs on join
     * after a delay of 2, is marked secret, and carries the sealed string and a masked preview in
     * place of its text.
     */
    static JsonObject config(String sealed) {
        JsonObject row = new JsonObject();
        row.addProperty("id", "c2");
        row.addProperty("enabled", true);
        row.addProperty("on", "join");
        row.addProperty("delay", 2);
        row.addProperty("secret", true);
        row.addProperty("sealed", sealed);
        row.addProperty("preview", "/login ••••");
        JsonArray commands = new JsonArray();
        commands.add(row);
        JsonObject config = new JsonObject();
        config.add("commands", commands);
        JsonObject body = new JsonObject();
        body.add("config", config);
        return body;
    }
}
