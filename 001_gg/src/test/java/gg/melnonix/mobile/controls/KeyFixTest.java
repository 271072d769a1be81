package gg.melnonix.mobile.controls;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.join.ProjectsProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.home.HomeMirrors;

/** The key-binding fix offered on the home card: a clash moved to a free key with a backup; no offer once the player moved it. */
@RunWith(RobolectricTestRunner.class)
public class KeyFixTest {
    private HomeMirrors mirrors;
    private File options;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        HomeStandIns.pointAt(app, mirrors);
        // The game directory may not exist in a fresh run, so it is created before options.txt is
        // written.
        File instance = ProjectsProfile.gameDir();
        instance.mkdirs();
        options = new File(instance, "options.txt");
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
    }

    private LauncherActivity home() throws InterruptedException {
        LauncherActivity home = HomeStandIns.launcher(null);
        // A news title with text shows the home screen has taken its content, which comes before
        // any decision about the offer.
        await(() -> home.findViewById(R.id.projects_news_title) != null
                && ((android.widget.TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        return home;
    }

    @Test
    public void aClashIsMovedToAFreeKeyWithABackup() throws Exception {
        // Voice chat and zoom are both bound to the c key.
        Tools.write(options.getAbsolutePath(), "key_key.voice_chat:key.keyboard.c\nkey_key.wi_zoom.zoom:key.keyboard.c\n");
        LauncherActivity home = home();
        View offer = home.findViewById(R.id.projects_keyfix);
        await(() -> offer.getVisibility() == View.VISIBLE, "the key fix offer");
        home.findViewById(R.id.projects_keyfix_fix).performClick();
        // Only voice chat moves, to v; zoom keeps c.
        await(() -> read(options).contains("key_key.voice_chat:key.keyboard.v"), "the fixed options");
        assertTrue(read(options).contains("key_key.wi_zoom.zoom:key.keyboard.c"));
        File[] backups = new File(options.getParentFile(), ".projects/options-backups").listFiles();
        // Exactly one backup is written, next to options.txt, and it holds the bindings as they
        // were before the fix.
        assertEquals(1, backups.length);
        assertTrue(read(backups[0]).contains("key_key.voice_chat:key.keyboard.c"));
    }

    @Test
    public void noOfferWhenThePlayerMovedTheKey() throws Exception {
        // Zoom is already on z, so the two bindings no longer clash.
        Tools.write(options.getAbsolutePath(), "key_key.voice_chat:key.keyboard.c\nkey_key.wi_zoom.zoom:key.keyboard.z\n");
        LauncherActivity home = home();
        // A missing card cannot be polled for, so the test waits a fixed time and drains the main
        // looper before checking it stays hidden.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.projects_keyfix).getVisibility());
    }

    /**
     * An unreadable or missing file reads as empty, so await keeps polling instead of failing
     * while the fix is still being written.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
