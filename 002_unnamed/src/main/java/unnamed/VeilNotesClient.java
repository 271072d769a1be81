/*
 * Filters story notes out of item lists, blocks crafting with them, and opens GuiVeilNote when one
 * is right-clicked. When currentClient.f.B is false, the note opens at once. Otherwise click
 * records a pending request (slot, display id, five-second deadline) and calls currentClient.c.a,
 * and the GUI opens only when receive gets a matching VN2 reply. tick drops the request when the
 * world, player or connection changes, when the selected slot moves, when the deadline passes or
 * when a screen opens. releaseRequired stops a held button from firing again until both right
 * mouse and the use key are up.
 */
package unnamed;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import veil.fishing.FishItems;
import veil.items.ItemIds;
import veil.notes.NoteCatalog;

public final class VeilNotesClient
{
    private static Minecraft client;
    private static fd world;
    private static dc player;
    private static nb connection;
    /**
     * -1 means nothing is pending; otherwise this holds the player.c.c value at the time of the
     * click.
     */
    private static int pendingSlot = -1;
    /**
     * The display id from NoteCatalog.opened that a reply must echo.
     */
    private static int pendingId;
    /**
     * This is an absolute System.currentTimeMillis value set five seconds after the click; tick,
     * receive and accept all reject a request after this time.
     */
    private static long deadline;
    /**
     * Set by a handled click or by closed, and cleared in tick only once both inputs are released,
     * so holding the button gives one action per press.
     */
    private static boolean releaseRequired;

    private VeilNotesClient()
    {
    }

    public static boolean story(iz stack)
    {
        return stack != null && NoteCatalog.story(stack.c, stack.i());
    }

    /**
     * Because && binds tighter than ||, the volume-0 test applies only to story notes; seal items,
     * fish items and the six listed ids are hidden regardless of volume.
     */
    public static boolean hidden(iz stack)
    {
        return stack != null && (story(stack) && NoteCatalog.volume(stack.c) == 0
            || ItemIds.seal(stack.c) || FishItems.fish(stack.c)
            || stack.c == 349
            || stack.c == 350
            || stack.c == 509
            || stack.c == 510
            || stack.c == 99
            || stack.c == 100);
    }

    /**
     * Scans slots 0 to a() - 1 and stops at the first story note; an empty inventory gives false.
     */
    public static boolean blocksCraft(mq inventory)
    {
        for (int i = 0; i < inventory.a(); i++)
        {
            if (story(inventory.f_(i)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new list rather than removing in place, so the input list is unchanged; entries
     * that are not iz are kept.
     */
    public static ArrayList visible(ArrayList items)
    {
        ArrayList output = new ArrayList();

        for (Object item : items)
        {
            if (!(item instanceof iz) || !hidden((iz)item))
            {
                output.add(item);
            }
        }

        return output;
    }

    public static void tick(Minecraft currentClient)
    {
        VeilJournalClient.tick(currentClient);
        // Only a player of type tk supplies a connection; otherwise null is compared.
        nb currentConnection =
            currentClient.h instanceof tk ? ((tk)currentClient.h).bN : null;

        // Any change of world, player or connection drops the pending request, so a late reply
        // tied to the old session cannot open a note in the new one.
        if (world != currentClient.f || player != currentClient.h
            || connection != currentConnection)
        {
            pendingSlot = -1;
            releaseRequired = false;
            world = currentClient.f;
            player = currentClient.h;
            connection = currentConnection;
        }

        client = currentClient;
        boolean rightDown = Mouse.isCreated() && Mouse.isButtonDown(1);
        int useKey = VeilFishingClient.USE.b;
        boolean useDown = Keyboard.isCreated() && useKey > 0 && Keyboard.isKeyDown(useKey);
        // If the use key is unbound (code 0 or below), only the mouse button decides the release.
        if (!rightDown && !useDown)
        {
            releaseRequired = false;
        }

        if (player == null || player.be || player.Y <= 0)
        {
            pendingSlot = -1;
            return;
        }

        // currentClient.r being non-null counts as a screen being open and also abandons the
        // request.
        if (pendingSlot >= 0
            && (player.c.c != pendingSlot
                || System.currentTimeMillis() > deadline
                || currentClient.r != null))
        {
            pendingSlot = -1;
        }
    }

    /**
     * Returns true when the click is consumed. VeilLanternClient gets the first chance, and note
     * handling then applies only to button 1 with no screen open and a story note held.
     */
    public static boolean click(Minecraft currentClient, int button)
    {
        if (VeilLanternClient.use(currentClient, button))
        {
            return true;
        }

        if (button != 1 || currentClient.h == null
            || currentClient.f == null || currentClient.r != null
            || !story(currentClient.h.c.b()))
        {
            return false;
        }

        // While a request is outstanding or the button is still held, the click is swallowed so it
        // cannot send a second request.
        if (releaseRequired || pendingSlot >= 0)
        {
            return true;
        }

        iz stack = currentClient.h.c.b();
        // A held stack whose a field is not 1 consumes the click but opens nothing.
        if (stack.a != 1)
        {
            return true;
        }
        releaseRequired = true;

        // On this path, h.c.a receives the current slot and a new iz of the opened id only when
        // that id differs from the held one, and no request is recorded.
        if (!currentClient.f.B)
        {
            int displayId = NoteCatalog.opened(stack.c);
            if (displayId != stack.c)
            {
                currentClient.h.c.a(
                    currentClient.h.c.c, new iz(displayId, 1, 0));
            }
            currentClient.a(new GuiVeilNote(displayId));
            return true;
        }

        // The snapshot matches what tick compares against, so the next tick does not clear the
        // request just made.
        client = currentClient;
        world = currentClient.f;
        player = currentClient.h;
        connection = currentClient.h instanceof tk
            ? ((tk)currentClient.h).bN : null;
        pendingSlot = currentClient.h.c.c;
        pendingId = NoteCatalog.opened(stack.c);
        deadline = System.currentTimeMillis() + 5000L;
        currentClient.c.a(
            currentClient.h, currentClient.f, stack);
        return true;
    }

    /**
     * Only messages without the prefix, and not taken by the journal, return false. Every prefixed
     * message returns true, even when it is stale or malformed.
     */
    public static boolean receive(nb netHandler, String message)
    {
        if (VeilJournalClient.receive(client, netHandler, message))
        {
            return true;
        }

        if (!message.startsWith("\u00A70VN2|"))
        {
            return false;
        }

        if (client == null || netHandler != connection || pendingSlot < 0
            || client.f != world || client.h != player
            || player == null || player.be || player.Y <= 0
            || client.r != null || System.currentTimeMillis() > deadline)
        {
            return true;
        }

        // substring(6) skips the six-character prefix, and limit -1 keeps trailing empty fields.
        // So with pendingSlot 3, the message "3|" yields two parts and then throws
        // NumberFormatException, which is caught.
        String[] parts = message.substring(6).split("\\|", -1);
        try
        {
            if (parts.length == 2 && Integer.parseInt(parts[0]) == pendingSlot
                && Integer.parseInt(parts[1]) == pendingId)
            {
                iz stack = player.c.b();
                // The held stack is checked again: same slot, a single story note whose id equals
                // pendingId and whose i() is 0.
                if (player.c.c != pendingSlot || !story(stack)
                    || stack.a != 1 || stack.c != pendingId
                    || stack.i() != 0)
                {
                    return true;
                }

                int openedId = pendingId;
                // Clearing the request before opening makes the reply one-shot, so a duplicate
                // message fails the pendingSlot check.
                pendingSlot = -1;
                client.a(new GuiVeilNote(openedId));
            }
        }
        catch (NumberFormatException missing)
        {
        }
        return true;
    }

    public static void closed()
    {
        releaseRequired = true;
        pendingSlot = -1;
    }

    /**
     * Rejections that arrive on a connection other than the current one are ignored.
     */
    public static void rejected(nb netHandler)
    {
        if (netHandler == connection)
        {
            pendingSlot = -1;
        }
    }

    /**
     * Applies the same checks as receive plus a displayId match; a negative slot skips the slot
     * test. With finish false it only validates, and with finish true it also ends the request.
     */
    public static boolean accept(nb netHandler, int displayId, int slot, boolean finish)
    {
        if (client == null || netHandler != connection || pendingSlot < 0
            || pendingId != displayId || (slot >= 0 && slot != pendingSlot)
            || client.f != world || client.h != player
            || player == null || player.be || player.Y <= 0
            || client.r != null || System.currentTimeMillis() > deadline)
        {
            return false;
        }

        iz stack = player.c.b();
        if (player.c.c != pendingSlot || stack == null
            || stack.a != 1 || stack.c != displayId
            || stack.i() != 0)
        {
            return false;
        }

        if (finish)
        {
            pendingSlot = -1;
        }
        return true;
    }

    /** Puts item 504 into the first empty slot. */
    public static boolean populate(js inventory)
    {
        if (inventory == null)
        {
            return false;
        }

        // Returns false and changes nothing when every slot is occupied.
        for (int slot = 0; slot < inventory.a(); slot++)
        {
            if (inventory.f_(slot) == null)
            {
                inventory.a(slot, new iz(504, 1, 0));
                return true;
            }
        }
        return false;
    }
}
