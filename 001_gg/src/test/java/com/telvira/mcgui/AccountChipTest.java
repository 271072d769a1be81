package com.telvira.mcgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.LauncherActivity;
import net.telvira.pojavlaunch.PojavProfile;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.TestStorageActivity;
import net.telvira.pojavlaunch.authenticator.microsoft.MicrosoftBackgroundLogin;
import net.telvira.pojavlaunch.fragments.LocalLoginTest;
import net.telvira.pojavlaunch.value.MinecraftAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.core.SignIn;

/** The main menu's account chip: a Microsoft sign-in lands on it, an expired one is renewed, an account is picked, pinned to the top and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalLoginTest.SpinnerAsOnDevice.class, instrumentedPackages = "com.telvira.mcgui")
public class AccountChipTest {
    /**
     * Polls done every 20 ms for up to 20 s of wall time. After each sleep it runs the main
     * looper's due tasks so that results posted from background threads are delivered. idle() does
     * not move the looper clock forward, so delayed posts do not come due here.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts at adapter position 1 and reads each item as a String, so the list matches what the
     * chip shows without its first entry.
     */
    private static List<String> rows(mcAccountSpinner chip) {
        List<String> names = new ArrayList<>();
        for (int i = 1; i < chip.getAdapter().getCount(); i++) names.add((String) chip.getAdapter().getItem(i));
        return names;
    }

    /** The row's menu (a long press in the chip's list) and its action of that label. */
    private static void menuAction(mcAccountSpinner chip, String name, int label) {
        ListView list = new ListView(chip.getContext());
        // Turns the rows index into an adapter position. A name not in the list gives -1 + 1 = 0.
        int position = rows(chip).indexOf(name) + 1;
        // The ListView is new, so the long-click listener read from it on the next line can only
        // have been installed by getDropDownView.
        View row = chip.getAdapter().getDropDownView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        ArrayList<View> found = new ArrayList<>();
        // The row menu is the latest dialog shown. The first view whose text equals the label
        // string is clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, chip.getContext().getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChipRenewsPicksPinsAndRemovesAccounts() throws Exception {
        try (SignIn service = new SignIn()) {
            service.pointLauncherHere();
            MinecraftAccount[] signedIn = new MinecraftAccount[1];
            // The progress and error callbacks do nothing, so a failed sign-in shows only as the
            // await below timing out.
            new MicrosoftBackgroundLogin(false, service.addPlayer("Notch", true))
                    .performLogin(step -> { }, account -> signedIn[0] = account, error -> { });
            await(() -> signedIn[0] != null, "the sign-in");
            // An expiry of 1 ms after the epoch makes the saved token long past due, which is what
            // the chip must detect.
            signedIn[0].expiresAt = 1;
            signedIn[0].save();
            // These local accounts carry only a username. They give the list three rows to pick,
            // pin and remove.
            for (String name : new String[] {"Alex", "Steve"}) {
                MinecraftAccount local = new MinecraftAccount();
                local.username = name;
                local.save();
            }
            // The launcher starts with Notch as the current profile, so the expired account is the
            // one shown.
            PojavProfile.setCurrentProfile(RuntimeEnvironment.getApplication(), "Notch");
            // The phone is online (a renewal needs it).
            ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The capabilities are attached to the active network, so anything that queries that
            // network sees internet access.
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);

            // setup() takes the activity through create, start and resume before the chip is
            // looked up.
            ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
            mcAccountSpinner chip = controller.get().findViewById(R.id.account_spinner);
            // The shown account's token ran out: the chip renews it through its refresh token.
            await(() -> MinecraftAccount.load("Notch").expiresAt > System.currentTimeMillis(), "the renewal");
            // The saved account being renewed is not enough: this wait checks that the chip itself
            // now holds the renewed copy.
            await(() -> chip.getSelectedAccount().expiresAt > System.currentTimeMillis(), "the renewed account on the chip");
            // Saved order is kept: the Microsoft account first, then the two local ones in the
            // order they were saved.
            assertEquals(List.of("Notch", "Alex", "Steve"), rows(chip));

            chip.setSelection(rows(chip).indexOf("Steve") + 1); // picked in the chip's list
            // Idling lets the selection callback run before the selection and the saved current
            // profile are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Steve", chip.getSelectedAccount().username);
            assertEquals("Steve", PojavProfile.getCurrentProfileName(chip.getContext()));

            // Pinning reorders the rows but must leave the selection on Steve.
            menuAction(chip, "Alex", R.string.projects_account_pin);
            assertEquals("Alex", rows(chip).get(0));
            assertEquals("Steve", chip.getSelectedAccount().username);

            // Removing asks for confirmation. Only the dialog's positive button deletes the
            // account.
            menuAction(chip, "Steve", R.string.global_remove);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rows(chip).contains("Steve"));
            assertNull(MinecraftAccount.load("Steve"));
            assertEquals("Alex", chip.getSelectedAccount().username); // the chip moves to the top account
            // Tearing down the activity keeps its listeners from reaching into the other test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aMicrosoftSignInLandsOnTheShownChipOnce() throws Exception {
        try (SignIn service = new SignIn()) {
            service.pointLauncherHere();
            // The intent that TestStorageActivity starts becomes the launcher's start intent, so
            // the launcher opens as it would after that screen.
            Intent icon = shadowOf(Robolectric.buildActivity(TestStorageActivity.class).setup().get()).getNextStartedActivity();
            ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, icon).setup();
            LauncherActivity launcher = controller.get();
            launcher.findViewById(R.id.account_spinner).performClick(); // no account yet: sign in
            shadowOf(Looper.getMainLooper()).idle();
            launcher.getOnBackPressedDispatcher().onBackPressed(); // back to the main menu, a new chip
            shadowOf(Looper.getMainLooper()).idle();
            // The chip is looked up again because the back press brought up a new one.
            launcher.findViewById(R.id.account_spinner).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            launcher.findViewById(R.id.button_microsoft_authentication).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment shown for the Microsoft sign-in has a WebView as its root view.
            WebView page = (WebView) launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment).getView();
            // The redirect carries the code that addPlayer returns, as the sign-in page would hand
            // it back.
            Uri redirect = Uri.parse("https://login.live.com/oauth20_desktop.srf?code=" + service.addPlayer("Notch", true));
            // A proxy stands in for the request. Every method called on it answers with redirect,
            // which serves getUrl.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, (WebResourceRequest) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> redirect));
            shadowOf(Looper.getMainLooper()).idle();
            // The chip is read after idling so that the fragment changes have settled.
            mcAccountSpinner chip = launcher.findViewById(R.id.account_spinner);
            // Redeeming the code finishes off the main thread, so this waits until the chip has an
            // account.
            await(() -> chip.getSelectedAccount() != null, "the account on the chip");
            assertEquals(List.of("Notch"), rows(chip));
            assertNull(ShadowDialog.getLatestDialog()); // the code was redeemed once: no refusal
            controller.pause().stop().destroy();
        }
    }
}
