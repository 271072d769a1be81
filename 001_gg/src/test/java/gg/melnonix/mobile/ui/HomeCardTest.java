/*
 * Drives the launcher's main menu under Robolectric against local mirrors that serve signed
 * content, a news feed and an update channel, and checks what the home card shows. setUp points
 * the launcher at a fresh game folder and points HomeStandIns at the mirrors before any test
 * builds an activity. tearDown closes the activities first and only then the mirrors and game
 * files. Each test starts the launcher and waits for the feed's post to reach the card, or for the
 * update check to reach the mirror. It then does one of three things: it swaps a served file for a
 * tampered one, it opens the news list and an article, or it runs a manual update check and
 * inspects the answer.
 */
package gg.melnonix.mobile.ui;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.update.AppUpdates;
import gg.melnonix.mobile.update.UpdateException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.core.GameFiles;
import stubs.home.HomeMirrors;

/** The home card on the main menu: signed content and the bot feed, the all-news page and an article, the self-update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardTest {
    /**
     * Local server for the home content; tests read what it serves and replace single files in it,
     * and it is closed after each test.
     */
    private HomeMirrors mirrors;
    private GameFiles games;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The application context is used for resource strings and for the files directory that
        // the update test inspects.
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        games = new GameFiles();
        // Both redirections happen here because every test builds its launcher activity only after
        // setUp has run.
        games.pointLauncherHere();
        HomeStandIns.pointAt(app, mirrors);
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
        games.close();
    }

    /**
     * Reads a TextView's text as a String. String.valueOf maps a null text to "null" instead of
     * throwing, so the await conditions that compare this text just keep polling until the real
     * text arrives.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void theCardShowsSignedNewsAndTheFeedAndFallsBackOfflineOnAForgery() throws Exception {
        LauncherActivity home = HomeStandIns.launcher(null);
        // The feed's newer post leads the card once both sources are in; the event and Join follow.
        await(() -> "Server restarted".equals(text(home.getWindow().getDecorView(), R.id.projects_news_title)), "the feed's post");
        View root = home.getWindow().getDecorView();
        assertEquals("Build contest", text(root, R.id.projects_event_title));
        // The first start made the Projects profile Play's choice, so Play joins and the card's Join button hides.
        assertEquals(View.GONE, root.findViewById(R.id.projects_join_button).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.projects_status).getVisibility());

        // A forged index is refused; the card keeps the verified cache and says it is offline.
        byte[] index = mirrors.served("content/index.json");
        mirrors.serve("content/index.json", new String(index, StandardCharsets.UTF_8)
                .replace("\"sequence\":1", "\"sequence\":5").getBytes(StandardCharsets.UTF_8));
        ProjectsContent.refresh(home, true);
        // The wait ends only once a current snapshot exists and is flagged offline, which is how
        // the refused index shows up in ProjectsContent.
        await(() -> ProjectsContent.current() != null && ProjectsContent.current().offline, "the offline snapshot");
        // Idling the main looper runs the UI updates posted for the new snapshot, so the
        // visibility checks below see them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.projects_status).getVisibility());
        // The event title is unchanged, which shows that the card still draws on the cached
        // content and not on the forged index.
        assertEquals("Build contest", text(root, R.id.projects_event_title));
    }

    @Test
    public void allNewsListsBothSourcesAndOpensAnArticle() throws Exception {
        LauncherActivity home = HomeStandIns.launcher(null);
        await(() -> "Server restarted".equals(text(home.getWindow().getDecorView(), R.id.projects_news_title)), "the feed's post");
        View root = home.getWindow().getDecorView();
        TextView allNews = root.findViewById(R.id.projects_secondary_button);
        // startsWith lets the button's label carry more text after the all-news string.
        assertTrue(allNews.getText().toString().startsWith(app.getString(R.string.projects_all_news)));
        allNews.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = home.findViewById(R.id.projects_news_list);
        assertNotNull(list);
        // The list is measured and laid out at an exact 1080 by 1920 size so the RecyclerView
        // binds its rows as child views. The row scan below reads only those children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Two items: the welcome post from the signed content and the feed's post, one from each
        // source.
        assertEquals(2, list.getAdapter().getItemCount());
        View welcome = null;
        // The scan keeps the row whose title is the welcome post, then clicks it to open that
        // article.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Welcome to Projects".equals(text(row, R.id.projects_item_title))) welcome = row;
        }
        assertNotNull(welcome);
        welcome.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row click shows the article as a dialog, and it is the most recent one Robolectric
        // recorded.
        Dialog article = ShadowDialog.getLatestDialog();
        assertNotNull(article);
        assertEquals("Welcome to Projects", text(article.getWindow().getDecorView(), R.id.projects_article_title));
    }

    @Test
    public void theUpdateChannelIsRefusedAtItsSignature() throws Exception {
        LauncherActivity home = HomeStandIns.launcher(null);
        // The home resume checks the channel; the stand-in signs it with a key the app does not trust.
        await(() -> mirrors.requested("update/android/stable.json.sig"), "the update check");
        // One-element arrays let the callback lambda store results for the test to read, since
        // captured locals must be effectively final.
        UpdateException.Kind[] answer = new UpdateException.Kind[1];
        // offered starts as true, so the later assertFalse proves the callback ran and handed over
        // no manifest.
        boolean[] offered = {true};
        // A manual check answers BUSY while the resume's own check still runs.
        await(() -> {
            // A new check is issued only when none is pending (null) or the last one answered
            // BUSY. Clearing the answer first marks a check as pending, so each poll sends at most
            // one.
            if (answer[0] == null || answer[0] == UpdateException.Kind.BUSY) {
                answer[0] = null;
                AppUpdates.checkNow(home, (manifest, error) -> {
                    offered[0] = manifest != null;
                    answer[0] = error;
                });
            }
            // The wait ends on the first answer that is not BUSY, whatever its kind, and the
            // asserts below then pin it to UNTRUSTED_KEY.
            return answer[0] != null && answer[0] != UpdateException.Kind.BUSY;
        }, "the manual check");
        assertEquals(UpdateException.Kind.UNTRUSTED_KEY, answer[0]);
        assertFalse(offered[0]);
        assertEquals(View.GONE, home.findViewById(R.id.projects_update_card).getVisibility());
        // Nothing from the refused channel is written to the debug updates folder.
        assertFalse(new File(app.getFilesDir(), "projects-updates-debug/stable.json").exists());
    }
}
