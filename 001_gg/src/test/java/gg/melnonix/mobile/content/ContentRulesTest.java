/*
 * Builds a ContentRepository that trusts one key, reads one mirror base and uses the wall clock,
 * over a fresh temporary cache directory. The test then alters one file the mirror serves at a
 * time and checks the error kind on the snapshot that refresh returns. It puts each file back
 * before the next step, so each rejection is tested alone against an otherwise valid mirror.
 */
package gg.melnonix.mobile.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.home.HomeMirrors;

/** The signed content sync against the stand-in mirror: what is accepted, and each rejection the repository makes. */
public class ContentRulesTest {
    private HomeMirrors mirror;
    private File cache;

    @Before
    public void setUp() throws Exception {
        mirror = new HomeMirrors();
        cache = Files.createTempDirectory("content").toFile();
    }

    @After
    public void tearDown() throws Exception {
        mirror.close();
    }

    /**
     * Every repository built in one test shares the same cache directory, so a second repository
     * starts from what the first stored.
     */
    private ContentRepository repository(String key) throws ContentException {
        return new ContentRepository(new ContentStore(cache), new HttpFetcher.UrlConnection("test"),
                new IndexVerifier(Collections.singletonList(key)),
                Collections.singletonList(mirror.contentBase()), System::currentTimeMillis);
    }

    @Test
    public void signedContentIsKeptAndEveryForgeryIsRefused() throws Exception {
        ContentRepository repo = repository(mirror.contentPublicKey());
        Snapshot first = repo.refresh();
        assertNull(first.lastError);
        assertFalse(first.offline);
        assertEquals("projects", first.recommendedPack());
        assertEquals("Welcome to Projects", first.news.get("welcome").title);
        PackManifest manifest = repo.packManifest(first, first.officialPack());
        assertEquals("1.21.4", manifest.minecraftVersion());

        // The cache is served offline, re-verified, when the mirror sends an index it did not sign.
        byte[] signed = mirror.served("content/index.json");
        // Raising the sequence without signing again breaks the signature over the index.
        mirror.serve("content/index.json", new String(signed, StandardCharsets.UTF_8)
                .replace("\"sequence\":1", "\"sequence\":9").getBytes(StandardCharsets.UTF_8));
        Snapshot forged = repo.refresh();
        assertEquals(ContentException.Kind.BAD_SIGNATURE, forged.lastError.kind);
        // The refused refresh still returns the last verified cache, marked offline, so the
        // recommended pack is still known.
        assertTrue(forged.offline);
        assertEquals("projects", forged.recommendedPack());
        // The signed original goes back so the next step starts from a valid index.
        mirror.serve("content/index.json", signed);

        // A key nobody trusts.
        assertEquals(ContentException.Kind.UNTRUSTED_KEY, repository(mirror.feedPublicKey()).refresh().lastError.kind);

        // A document that does not match the hash the index gives it.
        String newsPath = "content/" + com.google.gson.JsonParser.parseString(
                new String(mirror.served("content/index.json"), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("news").get("path").getAsString();
        byte[] news = mirror.served(newsPath);
        mirror.serve(newsPath, new String(news, StandardCharsets.UTF_8).replace("Welcome", "Welcame").getBytes(StandardCharsets.UTF_8));
        // The cached documents are deleted so the next refresh has to fetch the altered news
        // instead of reusing its verified copy.
        for (File doc : new File(cache, "docs").listFiles()) doc.delete();
        assertEquals(ContentException.Kind.HASH_MISMATCH, repo.refresh().lastError.kind);
        mirror.serve(newsPath, news);
        // With the original news served again, the same repository refreshes without error.
        assertNull(repo.refresh().lastError);

        // An older index, even correctly signed, is a rollback.
        byte[] newer = mirror.served("content/index.json");
        byte[] newerSig = mirror.served("content/index.json.sig");
        // publish() serves a new signed index, which the repository accepts and remembers.
        mirror.publish();
        assertNull(repo.refresh().lastError);
        mirror.serve("content/index.json", newer);
        mirror.serve("content/index.json.sig", newerSig);
        // The saved pair is signed correctly but is older than the index just accepted, and is
        // refused as a rollback.
        assertEquals(ContentException.Kind.ROLLBACK, repo.refresh().lastError.kind);
    }
}
