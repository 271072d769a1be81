/*
 * Hooks fishing features into the client. tick and spawn keep a bounded map from bobber entity ids
 * to owner ids, and link each bobber with its angler once both are found in the world. bobberTick
 * plays a splash when the byte in slot 16 of hook.ad() changes to a positive value, and receive
 * passes prefixed chat lines on to VeilFishingEffects. Other static hooks pick item textures, add
 * the USE key, stop held right-click repeat for some items, cook raw fish in a furnace and filter
 * fish recipes. tick and spawn call context first, and a change of world or player empties both
 * the owner map and the effects state.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import veil.fishing.FishItems;
import veil.items.ItemIds;
import veil.notes.NoteCatalog;

/**
 * Client-side fishing support: bobber owners, bite effects, item textures, key binding and furnace cooking.
 */
public final class VeilFishingClient {
    private static Minecraft client;
    private static fd world;
    private static dc player;
    /**
     * Bobber entity id to {owner entity id, ticks unresolved}; insertion-ordered so the oldest entry is evicted first.
     */
    private static final LinkedHashMap<Integer, int[]> owners = new LinkedHashMap<>();

    private static void context(Minecraft act) {
        client = act;
        // Compared by reference; the stored entity ids only make sense in the world where they
        // were recorded.
        if (world != act.f || player != act.h) {
            owners.clear();
            VeilFishingEffects.clear();
            world = act.f;
            player = act.h;
        }
    }

    public static void tick(Minecraft act) {
        context(act);
        if (!(world instanceof mm) || player == null) return;
        Iterator iterator = owners.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int[] owner = (int[]) entry.getValue();
            // The bobber is looked up by its id in the current world on every tick.
            sn entity = ((mm) world).b(((Integer) entry.getKey()).intValue());
            if (entity instanceof lx) {
                lx hook = (lx) entity;
                // A bobber with be set is unlinked from its angler and dropped from the map.
                if (hook.be) {
                    detach(hook);
                    iterator.remove();
                    continue;
                }
                // The local player is matched by id directly; any other angler is looked up in the
                // world.
                sn angler = owner[0] == player.aD ? player : ((mm) world).b(owner[0]);
                if (angler instanceof gs && !angler.be) {
                    // Links both ways and resets the unresolved counter.
                    hook.b = (gs) angler;
                    hook.b.D = hook;
                    owner[1] = 0;
                    continue;
                }
            }
            // Entries that stay unresolved for more than 40 consecutive calls are dropped.
            if (++owner[1] > 40) iterator.remove();
        }
        // The player's own link through player.D is cleared when that entity has be set, is in
        // another world, or is no longer the entity the world holds under its id.
        if (player.D != null && (player.D.be || player.D.aI != world
                || ((mm) world).b(player.D.aD) != player.D))
            detach(player.D);
    }

    public static void init(lx hook) {
        // Both slots start at zero; bobberTick treats slot 17 as the last value seen in slot 16.
        hook.ad().a(16, Byte.valueOf((byte) 0));
        hook.ad().a(17, Byte.valueOf((byte) 0));
    }

    public static int bobberTick(lx hook) {
        byte state = hook.ad().a(16);
        // Copying 16 into 17 makes the effect fire once per change instead of every tick.
        if (state != hook.ad().a(17)) {
            hook.ad().b(17, Byte.valueOf(state));
            if (state > 0 && !hook.be) {
                hook.aI.a(hook, "random.splash", 0.25F, 1.0F);
                for (int i = 0; i < 8; ++i) {
                    // Eight points 45 degrees apart on a circle of radius 0.25 around the bobber.
                    double angle = i * Math.PI / 4, x = Math.cos(angle) * 0.25, z = Math.sin(angle) * 0.25;
                    hook.aI.a("bubble", hook.aM + x, hook.aN + 0.1, hook.aO + z, 0, -0.1, 0);
                    hook.aI.a("splash", hook.aM + x, hook.aN + 0.1, hook.aO + z, 0, 0, 0);
                }
            }
        }
        // Returns 20 while the slot is positive and 0 otherwise.
        return state > 0 ? 20 : 0;
    }

    public static void spawn(Minecraft act, so packet) {
        context(act);
        // Only packets with h of 90 and a positive i are tracked; i minus one is stored as the
        // owner id.
        if (packet.h != 90 || packet.i <= 0 || !(world instanceof mm)) return;
        if (owners.size() >= 256) owners.remove(owners.keySet().iterator().next());
        owners.put(Integer.valueOf(packet.a), new int[]{packet.i - 1, 0});
        // Resolves right away instead of waiting for the next tick call.
        tick(act);
    }

    public static void detach(lx hook) {
        // Clears the angler's link only while it still points at this hook.
        if (hook.b != null && hook.b.D == hook) hook.b.D = null;
    }

    public static boolean thirdPerson(boolean original, gs player) {
        return original || player != th.a.h;
    }

    public static boolean receive(nb connection, String message) {
        // Returns true for every VF1-prefixed line, but only triggers effects when the current
        // player's bN is this connection.
        if (!message.startsWith("\u00a70VF1|")) return false;
        if (client != null && client.h instanceof tk
                && ((tk) client.h).bN == connection)
            VeilFishingEffects.receive(client, message);
        return true;
    }

    public static final qb USE = new qb("key.veilUse", 19);

    public static qb[] keys(qb[] original) {
        // USE is added only once; if it is already present the same array comes back, so repeated
        // calls never grow it.
        for (qb key : original)
            if (key == USE) return original;
        qb[] result = Arrays.copyOf(original, original.length + 1);
        result[original.length] = USE;
        return result;
    }

    public static String texture(int id) {
        // Tests run in order, so a story note id beats every later test; any unmatched id falls
        // back to the default sheet.
        return NoteCatalog.story(id, 0) ? "/veil/notes/items.png"
                : id == 514 ? "/veil/frames/items.png"
                : ItemIds.seal(id) ? "/veil/fishing/seals.png"
                : id == 509 || id == 510 ? "/veil/lantern/items.png"
                : id == 508 ? "/veil/fishing/treasures.png"
                : FishItems.fish(id) ? "/veil/fishing/items.png" : "/gui/items.png";
    }

    public static boolean singlePress(int id) {
        return NoteCatalog.story(id, 0) || id == 510 || id == 346 || FishItems.fish(id);
    }

    public static boolean repeatMouse(int button, Minecraft act) {
        // Only button 1 with a player present is filtered; when a single-press item is held, the
        // button reads as released so holding it does not repeat.
        if (button != 1 || act.h == null) return Mouse.isButtonDown(button);
        iz stack = act.h.c.b();
        if (stack != null && singlePress(stack.c)) return false;
        return Mouse.isButtonDown(button);
    }

    public static boolean keyboardUse(Minecraft act) {
        // True only for the first key-down event of a bound USE key (USE.b > 0), with act.r null
        // and act.N set; auto-repeat events are ignored.
        return act.r == null && act.N
                && act.h != null && USE.b > 0 && Keyboard.getEventKey() == USE.b
                && Keyboard.getEventKeyState() && !Keyboard.isRepeatEvent();
    }

    public static boolean furnaceFish(sk furnace) {
        iz input = furnace.f_(0);
        return input != null && (FishItems.raw(input.c) || input.c == 349);
    }

    public static iz cooked(iz input) {
        // Returns null for empty, non-raw or invalid stacks, which canBurn treats as not cookable;
        // each cook yields one item.
        return input == null || input.a <= 0 || !FishItems.raw(input.c)
                || !FishItems.valid(input.c, input.i()) ? null
                : new iz(FishItems.cooked(input.c), 1, 0);
    }

    public static boolean canBurn(sk furnace) {
        iz input = cooked(furnace.f_(0)), output = furnace.f_(2);
        if (input == null)
            return false;
        // The limit is the smaller of furnace.d() and the cooked stack's c(); example: with a
        // limit of 64 and one item per cook, an output of 63 still accepts one more but 64 does
        // not.
        int limit = Math.min(furnace.d(), input.c());
        return output == null ? input.a <= limit
                : output.a(input) && output.a >= 0 && output.a <= limit - input.a;
    }

    public static void burn(sk furnace) {
        if (!canBurn(furnace))
            return;
        iz input = furnace.f_(0), output = furnace.f_(2);
        iz cooked = cooked(input);
        // An empty slot 2 takes the cooked stack; otherwise its count is added to the existing
        // stack, which canBurn has already checked.
        if (output == null)
            furnace.a(2, cooked);
        else
            output.a += cooked.a;
        // Uses up one raw item and clears slot 0 when none are left.
        if (--input.a <= 0)
            furnace.a(0, (iz) null);
    }

    public static int hmiRecipes(List recipes, Map catalogue, iz recipe, Boolean usage) {
        // Only the map returned by ey.a().b() is filtered; any other catalogue is left as it is.
        if (catalogue != ey.a().b())
            return recipes.size();
        Iterator entries = recipes.iterator();
        while (entries.hasNext()) {
            Object value = entries.next();
            // A recipe array is removed when any of its stacks is a fish, with at most one removal
            // per array.
            if (value instanceof iz[]) {
                for (iz stack : (iz[]) value)
                    if (stack != null && FishItems.fish(stack.c)) {
                        entries.remove();
                        break;
                    }
            }
        }
        return recipes.size();
    }

    public static int pixels(iz ignored) {
        // A fixed 16-pixel size; edgeStep derives 1/16 = 0.0625 from it.
        return 16;
    }

    public static float pixelsFloat(iz ignored) {
        return pixels(ignored);
    }

    public static float halfTexel(iz ignored) {
        return 0.001953125F;
    }

    public static float edgeStep(iz ignored) {
        return 1.0F / pixels(ignored);
    }
}
