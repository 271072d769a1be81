package gg.melnonix.mobile.accounts;

import static gg.melnonix.mobile.HomeStandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvira.mcgui.mcAccountSpinner;

import gg.melnonix.mobile.HomeStandIns;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.social.SocialTests;

import java.io.File;
import java.nio.file.Files;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.home.HomeMirrors;

/** The skin page from the account menu of a local account: without a social session it refuses to change anything; with one it links the account and puts on a skin. */
@RunWith(RobolectricTestRunner.class)
public class SkinPageTest {
    private HomeMirrors mirrors;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mirrors = new HomeMirrors();
        JsonObject features = new JsonObject();
        features.addProperty("friends", true);
        features.addProperty("skins", true);
        mirrors.config.add("features", features);
        // The mirrors are published before pointAt writes their debug JSON and clears the sources
        // resolved earlier.
        mirrors.publish();
        HomeStandIns.pointAt(app, mirrors);
        MinecraftAccount account = new MinecraftAccount();
        account.username = "Tester";
        account.save();
        // The chip shows Tester, the account whose menu openSkinPage opens.
        PojavProfile.setCurrentProfile(app, "Tester");
    }

    @After
    public void tearDown() throws Exception {
        HomeStandIns.closeActivities();
        mirrors.close();
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly. Returns null when
     * nothing matches.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the skin page from the account's menu on the main menu's account chip. */
    private void openSkinPage(LauncherActivity home) {
        mcAccountSpinner chip = home.findViewById(R.id.account_spinner);
        // A long press on the account's row in the chip's list opens its menu.
        ListView list = new ListView(home);
        // Position 1 is the first account row; openSkinPage always opens the menu of that row.
        View row = chip.getAdapter().getDropDownView(1, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu entry's label is found as a TextView. The loop below climbs to the first
        // clickable ancestor, which takes the tap.
        View skin = find(menu.getWindow().getDecorView(), app.getString(R.string.projects_skin_menu));
        while (!skin.isClickable()) skin = (View) skin.getParent();
        skin.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSkinPageOpensFromTheAccountMenuAndNeedsASocialSession() throws Exception {
        LauncherActivity home = HomeStandIns.launcher(null);
        // Waits until the news title has text, showing that the content has loaded before the chip
        // is used.
        await(() -> ((TextView) home.findViewById(R.id.projects_news_title)).getText().length() > 0, "the content");
        openSkinPage(home);

        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container_fragment) instanceof ProjectsSkinFragment);
        assertEquals("Tester", ((TextView) home.findViewById(R.id.projects_skin_account)).getText().toString());
        // Without a social session the page reports the signed-out status.
        assertEquals(app.getString(R.string.projects_skin_signed_out),
                ((TextView) home.findViewById(R.id.projects_skin_status)).getText().toString());
    }

    @Test
    public void aLegacySkinWithASolidHatAreaLosesTheHat() {
        // 64 × 32 = 2048 opaque pixels of one colour, so the hat area is fully solid.
        int[] legacy = new int[64 * 32];
        java.util.Arrays.fill(legacy, 0xff3366aa);
        int[] cleaned = SkinPng.clean(64, 32, legacy).argb;
        // Index 8 * 64 + 40 is row 8, column 40. Shifting right by 24 bits keeps the alpha, which
        // must now be 0.
        assertEquals(0, cleaned[8 * 64 + 40] >>> 24); // the hat's front no longer covers the face
        // Row 8, column 8 stays at alpha 0xff, so only the hat area was cleared.
        assertEquals(0xff, cleaned[8 * 64 + 8] >>> 24);
    }

    @Test
    public void linkTheAccountWithTheGamesCodeAndPutOnAPngSkin() throws Exception {
        // SocialTests is closed when the block ends.
        try (SocialTests social = new SocialTests()) {
            social.signIn("Deniz");
            LauncherActivity home = social.activity();
            // After signing in, the back press returns from the social screen to the main menu,
            // where the chip is.
            home.getOnBackPressedDispatcher().onBackPressed();
            SocialTests.idle();
            openSkinPage(home);
            await(() -> home.findViewById(R.id.projects_skin_link_form).isShown(), "the link form");
            ((EditText) home.findViewById(R.id.projects_skin_pin)).setText(social.server.mcCode("Tester"));
            home.findViewById(R.id.projects_skin_link).performClick();
            await(() -> home.getString(R.string.projects_skin_linked, "Tester").contentEquals(
                    ((TextView) home.findViewById(R.id.projects_skin_link_text)).getText()), "the link");

            // A 64 × 64 skin of one opaque colour, encoded as a PNG and written to the cache
            // directory for the picker to return.
            int[] red = new int[64 * 64];
            java.util.Arrays.fill(red, 0xffcc2222);
            File png = new File(home.getCacheDir(), "skin.png");
            Files.write(png.toPath(), SkinPng.encode(red));
            home.findViewById(R.id.projects_skin_upload).performClick();
            // Upload starts an activity for a result. The test answers it with RESULT_OK and the
            // PNG's file URI, as a file picker would.
            ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
            shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            // Waits until the page reports that its own skin is worn.
            await(() -> home.getString(R.string.projects_skin_own).contentEquals(
                    ((TextView) home.findViewById(R.id.projects_skin_text)).getText()), "the skin put on");
        }
    }
}
