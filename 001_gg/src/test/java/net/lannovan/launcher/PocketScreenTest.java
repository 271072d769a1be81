/*
 * Checks the front screen's features other than launching, each driven through its views under
 * Robolectric against the servers inherited from PocketLauncherBase. Registration is checked first
 * in the form and then against the server's answer; remote content is checked for how it turns
 * into link buttons and news cards. Time is moved on with elapse to drive the live poll and the
 * server ping; once polling is under way, server-side changes to bans and content are expected to
 * show without any user action. The settings dialog is searched by visible text, through find, to
 * reach its options. Low-memory and closed-game notices are checked for when, and how often, they
 * are shown.
 */
package net.lannovan.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The LannoVan screen's other jobs: register, remote info and news, live changes, server status, settings and notices. */
@RunWith(RobolectricTestRunner.class)
public class PocketScreenTest extends PocketLauncherBase {

    /**
     * Sets all three fields before pressing the positive button, so each call is one full
     * submission of the form.
     */
    private static void fill(Dialog dialog, String name, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.pd_reg_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.pd_reg_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.pd_reg_confirm)).setText(confirm);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerChecksTheConfirmationAndFillsTheLogin() throws Exception {
        servers.api.addAccount("Taken", "password1");
        PocketLauncherActivity launcher = open(null);

        launcher.findViewById(R.id.pd_register).performClick();
        Dialog form = awaitDialog(null);
        TextView error = form.findViewById(R.id.pd_reg_error);
        // Mismatched passwords are refused in the dialog itself: the error view is shown and no
        // register call reaches the server.
        fill(form, "Nok", "password1", "password2");
        assertEquals(launcher.getString(R.string.lannovan_register_mismatch), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(servers.api.calls.contains("register"));

        // A name the server already holds must put the server's message in the same error view,
        // with the dialog kept open for another try.
        fill(form, "Taken", "password1", "password1");
        await(() -> error.getText().toString().equals("ชื่อนี้มีคนใช้แล้ว"), "the server's refusal");
        assertTrue(form.isShowing());

        // A successful registration closes the form, copies the name and password into the login
        // fields and shows a toast naming the player.
        fill(form, "Nok", "password1", "password1");
        await(() -> !form.isShowing(), "the dialog to close");
        assertEquals("Nok", text(launcher, R.id.pd_username));
        assertEquals("password1", text(launcher, R.id.pd_password));
        assertEquals(launcher.getString(R.string.lannovan_register_done, "Nok"), ShadowToast.getTextOfLatestToast());

        // With registration turned off, a later screen is expected to make the button INVISIBLE
        // rather than GONE, so the layout keeps its space.
        servers.api.registration(false);
        PocketLauncherActivity later = open(null);
        await(() -> later.findViewById(R.id.pd_register).getVisibility() == View.INVISIBLE, "registration to close");
    }

    @Test
    public void remoteInfoShowsNewsSlidesAndLinks() throws Exception {
        JsonObject links = new JsonObject();
        links.addProperty("website", "https://lannovan.example/");
        links.addProperty("discord", "https://discord.example/lannovan");
        // Three links are offered but only two buttons are expected, the website's first, so the
        // topup entry with its script address must get no button.
        links.addProperty("topup", "javascript:alert(1)");
        servers.api.content.add("links", links);
        servers.api.content.addProperty("announcement", "ยินดีต้อนรับสู่ LannoVan");
        JsonObject slide = new JsonObject();
        slide.addProperty("type", "youtube");
        slide.addProperty("videoId", "abc123");
        slide.addProperty("image", servers.base() + "patch/files/none.png");
        slide.addProperty("title", "ตัวอย่างซีซันใหม่");
        JsonObject post = new JsonObject();
        // The markdown is expected to render as plain text: the heading marks and the bold markers
        // dropped, and the list dash turned into a bullet.
        post.addProperty("text", "## อัปเดต\n- **แก้บั๊ก** ร้านค้า");
        post.addProperty("author", "Admin");
        post.addProperty("date", "2024-08-01T10:00:00.000Z");
        JsonArray slides = new JsonArray();
        slides.add(slide);
        JsonArray news = new JsonArray();
        news.add(post);
        servers.api.content.add("slides", slides);
        servers.api.content.add("news", news);
        PocketLauncherActivity launcher = open(null);

        // Waiting on the announcement, since remote info arrives off the main thread after the
        // screen opens.
        await(() -> text(launcher, R.id.pd_announcement).equals("ยินดีต้อนรับสู่ LannoVan"), "the remote info");
        LinearLayout linkRow = launcher.findViewById(R.id.pd_links);
        assertEquals(2, linkRow.getChildCount());
        assertEquals(launcher.getString(R.string.lannovan_links_website), ((Button) linkRow.getChildAt(0)).getText().toString());
        LinearLayout cards = launcher.findViewById(R.id.pd_news);
        // Two cards: the slide comes first and the news post second, which is why the text check
        // reads child 1 and the click uses child 0.
        assertEquals(2, cards.getChildCount());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.pd_news_title).getVisibility());
        assertTrue(cardText((ViewGroup) cards.getChildAt(1)).contains("อัปเดต\n• แก้บั๊ก ร้านค้า"));

        cards.getChildAt(0).performClick();
        // A video slide opens the watch page for its videoId rather than its image.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123"), shadowOf(launcher).getNextStartedActivity().getData());
        // The forgotten-password button is expected to open the website link.
        launcher.findViewById(R.id.pd_forgot).performClick();
        Intent forgot = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(Uri.parse("https://lannovan.example/"), forgot.getData());
    }

    /**
     * Joins only the card's direct TextView children, each followed by a newline; text inside
     * nested groups is not collected.
     */
    private static String cardText(ViewGroup card) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView) text.append(((TextView) card.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void liveChangesBringTheBanAndTheNewContent() throws Exception {
        servers.api.addAccount("Somchai", "secret123");
        PocketLauncherActivity launcher = open(null);
        ((EditText) launcher.findViewById(R.id.pd_username)).setText("Somchai");
        await(() -> servers.api.calls.contains("info"), "the first info");

        // The test expects the first live poll once 10,000 ms has passed.
        elapse(10_000);
        await(() -> servers.api.calls.contains("live"), "the first live poll");
        servers.api.ban("Somchai", "สแปมแชต", "B-2", 4102444800L);
        // The call count before the next poll marks where to start looking, so the status check
        // only sees calls made after the ban.
        int calls = servers.api.calls.size();
        elapse(10_000);
        // The ban must arrive through polling alone; its nonzero last argument means the message
        // must not use the permanent wording.
        Dialog ban = awaitDialog(null);
        assertEquals(launcher.getString(R.string.lannovan_ban_title), title(ban));
        assertTrue(message(ban).contains("สแปมแชต"));
        assertFalse(message(ban).contains(launcher.getString(R.string.lannovan_ban_forever)));
        assertTrue(servers.api.calls.subList(calls, servers.api.calls.size()).contains("status"));

        servers.api.unban("Somchai");
        servers.api.content.addProperty("announcement", "กิจกรรมใหม่เริ่มแล้ว");
        // Marking the content as changed is what the next live poll picks up, bringing the new
        // announcement and closing the ban dialog after the unban.
        servers.api.contentChanged();
        elapse(10_000);
        await(() -> text(launcher, R.id.pd_announcement).equals("กิจกรรมใหม่เริ่มแล้ว"), "the new content");
        await(() -> !ban.isShowing(), "the unban");
    }

    @Test
    public void serverStatusShowsPlayersAndGoesOffline() throws Exception {
        // With seven players online, the status text must be the online string formatted with 7
        // and 100, and the ping must end in " ms".
        servers.ping.online = 7;
        PocketLauncherActivity launcher = open(null);
        String online = launcher.getString(R.string.lannovan_server_online, 7, 100);
        await(() -> text(launcher, R.id.pd_server_status).equals(online), "the ping");
        assertTrue(text(launcher, R.id.pd_server_ping).endsWith(" ms"));

        servers.ping.close();
        // After the ping server closes, 30,000 ms must pass before the next check shows the
        // offline text and clears the ping.
        elapse(30_000);
        String offline = launcher.getString(R.string.lannovan_server_offline);
        await(() -> text(launcher, R.id.pd_server_status).equals(offline), "the server to go offline");
        assertEquals("", text(launcher, R.id.pd_server_ping));
    }

    @Test
    public void settingsChangeAutoJoinOpenAdvancedAskForTheMicrophoneAndShareLogs() throws Exception {
        // A log written beforehand gives the share action a known text to check.
        Files.write(new File(Tools.DIR_GAME_HOME, "latestlog.txt").toPath(), "game log".getBytes(StandardCharsets.UTF_8));
        PocketLauncherActivity launcher = open(null);
        launcher.findViewById(R.id.pd_settings).performClick();
        Dialog settings = awaitDialog(null);
        assertEquals(launcher.getString(R.string.lannovan_settings_title), title(settings));

        // Options are found by their visible label, since the checks go through the dialog's view
        // tree rather than ids.
        CheckBox autoJoin = (CheckBox) find(settings.getWindow().getDecorView(), launcher.getString(R.string.lannovan_settings_autojoin));
        assertTrue(autoJoin.isChecked());
        autoJoin.performClick();
        // Auto-join starts checked, and one click must be saved at once, as a new PlayerSettings
        // reads it back as false.
        assertFalse(new PlayerSettings(launcher).autoJoin());

        find(settings.getWindow().getDecorView(), launcher.getString(R.string.preference_ask_for_microphone_title)).performClick();
        assertTrue(shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.RECORD_AUDIO));

        find(settings.getWindow().getDecorView(), launcher.getString(R.string.lannovan_settings_logs)).performClick();
        Intent share = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing logs goes through a chooser whose wrapped intent carries the log file's contents
        // as its text.
        assertEquals("game log", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        find(settings.getWindow().getDecorView(), launcher.getString(R.string.lannovan_settings_advanced)).performClick();
        Intent advanced = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PocketSettingsActivity.class.getName(), advanced.getComponent().getClassName());
        // Opening the advanced settings starts PocketSettingsActivity and dismisses the settings
        // dialog.
        assertFalse(settings.isShowing());
        PocketSettingsActivity preferences = Robolectric.buildActivity(PocketSettingsActivity.class, advanced).setup().get();
        assertNotNull(preferences.getSupportFragmentManager().findFragmentByTag("ROOT"));
        // Setting back_preference must finish the preferences screen.
        ExtraCore.setValue("back_preference", "true");
        assertTrue(preferences.isFinishing());
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the label, or null when nothing matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void lowMemoryIsToldOnceAndAClosedGameIsExplained() throws Exception {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The product is formed in longs because 4000 × 1048576 = 4,194,304,000, which would
        // overflow an int; the warning is formatted with 4000.
        memory.totalMem = 4000L * 1048576L;
        shadowOf(manager).setMemoryInfo(memory);
        PocketLauncherActivity launcher = open(null);
        Dialog warning = awaitDialog(null);
        assertEquals(launcher.getString(R.string.lannovan_low_ram, 4000), message(warning));
        warning.dismiss();
        // A second open must not warn again: no new dialog appears, so the latest dialog is still
        // the first warning.
        open(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(warning, ShadowDialog.getLatestDialog());

        String reason = "ปิดเกมแล้ว เพราะไอดีนี้หรือเครื่องนี้เปิดเกมอีกเกมพร้อมกัน (เล่นได้ทีละ 1 เกม)";
        PocketLauncherActivity back = open(new Intent(RuntimeEnvironment.getApplication(), PocketLauncherActivity.class)
                .putExtra(GameSession.EXTRA_CLOSED_MESSAGE, reason));
        Dialog closed = awaitDialog(warning);
        assertEquals(back.getString(R.string.lannovan_closed_title), title(closed));
        assertEquals(reason, message(closed));
        // The closed-game message is removed from the intent once shown, so a recreated screen
        // does not show it again.
        assertFalse(back.getIntent().hasExtra(GameSession.EXTRA_CLOSED_MESSAGE));
    }
}
