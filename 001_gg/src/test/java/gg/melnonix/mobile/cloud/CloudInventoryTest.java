/*
 * Drives the live inventory end to end in Robolectric against a CloudTestBed. The test turns the
 * feature on from the account page, reconnects, then taps slots on the InventoryView by sending
 * touches at each slot's centre. Every step waits with until for the service's slot record and the
 * on-screen text to agree, so the assertions read what the service holds rather than what the view
 * draws. The last move is made after the service is set to refuse moves, to check that the carried
 * stack stays where it was and the carry hint goes away.
 */
package gg.melnonix.mobile.cloud;

import static gg.melnonix.mobile.cloud.CloudTestBed.string;
import static gg.melnonix.mobile.cloud.CloudTestBed.tap;
import static gg.melnonix.mobile.cloud.CloudTestBed.text;
import static gg.melnonix.mobile.cloud.CloudTestBed.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.inventory.InventoryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live inventory: turned on, a stack picked up and placed, a refused move rolled back. */
@RunWith(RobolectricTestRunner.class)
public class CloudInventoryTest {
    private CloudTestBed bed;
    private String acct;

    @Before
    public void setUp() throws Exception {
        bed = new CloudTestBed();
        // addAccount returns the account id that every later bed.cloud call takes; the account is
        // started here, before each test opens its page.
        acct = bed.cloud.addAccount(bed.user, "Mira_afk", "play.example.net", "plain");
        bed.start(acct);
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    @Test
    public void movesArePredictedConfirmedAndRolledBackWhenRefused() {
        bed.openAccount("Mira_afk");
        View page = bed.door(string(R.string.projects_feat_inventory));
        tap(page, string(R.string.projects_feat_inv_turn_on));
        // The setting takes effect with the next session: the screen offers the reconnect.
        until(() -> text(bed.shown().requireView(), string(R.string.projects_feat_inv_reconnect_now)) != null);
        tap(bed.shown().requireView(), string(R.string.projects_feat_inv_reconnect_now));
        until(() -> find(bed.shown().requireView()) != null);
        InventoryView inv = find(bed.shown().requireView());
        // touch needs both the screen model, for spot, and a laid-out view, for slotBounds, so
        // both must be ready before the first tap.
        until(() -> inv.screen() != null && inv.getWidth() > 0);

        // Picking up slot 9: the wait passes only once the service shows slot 9 empty, the account
        // record is readable and the carry hint is on screen.
        touch(inv, "inv:9");
        until(() -> slot(9) == null && bed.cloud.account(acct) != null && text(bed.shown().requireView(),
                string(R.string.projects_feat_inv_carry)) != null);
        // Placing the carried stack into slot 11; the service must then report a stack there, and
        // its id is checked.
        touch(inv, "inv:11");
        until(() -> slot(11) != null);
        assertEquals("minecraft:cobblestone", slot(11).get("id").getAsString());

        // The service refuses the next move (a trade began): the picked-up stack goes back.
        bed.cloud.tradeLock(acct, true);
        // This tap tries to pick slot 11 up again while the trade lock is on, so the service
        // refuses it.
        touch(inv, "inv:11");
        until(() -> text(bed.shown().requireView(), string(R.string.projects_feat_inv_trade)) != null);
        assertNull(text(bed.shown().requireView(), string(R.string.projects_feat_inv_carry)));
        // After the rollback, slot 11 still holds the whole stack of 64 and nothing is left
        // carried.
        assertEquals(64, slot(11).get("count").getAsInt());
    }

    private JsonObject slot(int n) {
        return bed.cloud.slot(acct, n);
    }

    /**
     * Sends a down and an up at the centre of the slot that the screen maps to key, 50 ms apart,
     * so the view sees one tap. It then calls CloudTestBed.settle before the caller starts
     * waiting.
     */
    private static void touch(InventoryView view, String key) {
        Rect r = view.slotBounds(view.screen().spot(key));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        CloudTestBed.settle();
    }

    /**
     * Depth-first search in child order. It returns the first InventoryView found, or null when
     * the tree has none; a leaf view that is not one gives null.
     */
    private static InventoryView find(View v) {
        if (v instanceof InventoryView) return (InventoryView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                InventoryView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
