package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

/**
 * Stand-in glue: where the patched game calls the mod's static hooks. The mod's classes sit in
 * the game's own package and are found by name, so this stand-in builds before the mod does. A
 * hook that isn't there (its class left out) is skipped; one that throws passes its exception on,
 * as the patched call would.
 */
public final class PatchHooks {
    private PatchHooks() {}

    private static boolean fits(Class<?> type, Object value) {
        if (value == null) return !type.isPrimitive();
        if (type.isPrimitive()) {
            return type == int.class && value instanceof Integer || type == boolean.class && value instanceof Boolean
                    || type == float.class && value instanceof Float || type == double.class && value instanceof Double
                    || type == long.class && value instanceof Long;
        }
        return type.isInstance(value);
    }

    private static Method find(String owner, String name, Object[] args) {
        try {
            for (Method candidate : Class.forName("unnamed." + owner).getMethods()) {
                if (!candidate.getName().equals(name) || candidate.getParameterCount() != args.length) continue;
                boolean fits = true;
                for (int i = 0; i < args.length && fits; i++) fits = fits(candidate.getParameterTypes()[i], args[i]);
                if (fits) return candidate;
            }
        } catch (ClassNotFoundException e) {
            // the mod's class left out: no hook
        }
        return null;
    }

    /** Calls the public static hook owner.name that takes these arguments; null if there is none. */
    public static Object call(String owner, String name, Object... args) {
        return invoke(find(owner, name, args), args);
    }

    /** Calls the hook like call; false when there is none (the game then does its own work). */
    public static boolean run(String owner, String name, Object... args) {
        Method method = find(owner, name, args);
        invoke(method, args);
        return method != null;
    }

    private static Object invoke(Method method, Object[] args) {
        if (method == null) return null;
        try {
            return method.invoke(null, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }

    /** The mod's class of that name is there. */
    public static boolean has(String owner) {
        try {
            Class.forName("unnamed." + owner);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean bool(String owner, String name, Object... args) {
        return Boolean.TRUE.equals(call(owner, name, args));
    }

    public static int integer(String owner, String name, Object... args) {
        Object value = call(owner, name, args);
        return value == null ? 0 : (Integer) value;
    }

    /** The cubic-world client answers for this height of this world. */
    public static boolean cubic(fd world, int y) {
        return bool("VeilCubeClient", "active", world, y);
    }

    /** The title screen: the mod's menu replaces the game's. */
    public static da titleScreen() {
        try {
            return (da) Class.forName("unnamed.ArtworkMainMenu").getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new da();
        }
    }

    /** An item of the game that the patched game builds from the mod's class of that name (a plain item without it). */
    public static gm item(String owner, int id) {
        try {
            return (gm) Class.forName("unnamed." + owner).getConstructor(int.class).newInstance(id);
        } catch (ClassNotFoundException e) {
            return new gm(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The block access a chunk renderer reads a section through: the patched game's region class. */
    public static xp region(fd world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        try {
            return (xp) Class.forName("unnamed.ChunkRegion").getConstructor(fd.class, int.class, int.class, int.class, int.class,
                    int.class, int.class).newInstance(world, minX, minY, minZ, maxX, maxY, maxZ);
        } catch (ClassNotFoundException e) {
            return new ew(world);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws a block of a chunk section; the mod's lighting wraps the standard block drawing. */
    public static boolean renderBlock(cv renderer, uu block, int x, int y, int z) {
        if (block.bn >= 98 && block.bn <= 102) {
            Object ritual = call("VeilRitualBlocks", "renderWorld", renderer, block, x, y, z);
            if (ritual != null) return (Boolean) ritual;
        }
        Object drawn = call("VeilLighting", "renderBlock", renderer, block, x, y, z);
        return drawn == null ? renderer.l(block, x, y, z) : (Boolean) drawn;
    }

    /** Runs the patched game's world generator of that name at a point; false when it placed nothing or is missing. */
    public static boolean generate(String owner, fd world, java.util.Random random, int x, int y, int z) {
        try {
            return ((WorldGenerator) Class.forName("unnamed." + owner).getConstructor().newInstance()).generate(world, random, x, y, z);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Start-up registrations the patched game runs once, before the title screen. */
    public static void startUp(Minecraft game) {
        call("VeilUnlitTorch", "register");
        call("VeilRitualBlocks", "register");
        call("VeilRitualBlocks", "registerItems");
        call("VeilItemRegistry", "register");
        call("VeilRitualRecipes", "register", hk.a());
        call("VeilLanternClient", "recipes", hk.a());
        call("VeilRodRecipe", "install", hk.a());
        call("VeilItemFrameRecipes", "register", hk.a());
        call("VeilSkinPacket", "register");
        ModLoader.startUp(game);
    }

    /** The key bindings of the game's settings, with those the mod adds (the use key, the admin panel and tab list keys). */
    public static qb[] keys(qb[] keys) {
        for (String owner : new String[] {"VeilFishingClient", "VeilAdminClient"}) {
            Object added = call(owner, "keys", (Object) keys);
            if (added != null) keys = (qb[]) added;
        }
        return keys;
    }

    /** The per-tick hooks (the admin client ticks the tab list and ping, the notes client the journal). */
    public static void tick(Minecraft game) {
        for (String owner : new String[] {"VeilCubeClient", "VeilSurvivalClient", "VeilAdminClient", "VeilEncounterClient",
                "VeilNotesClient", "VeilFishingClient", "VeilDiscordClient", "VeilMobileBlockTouch", "VeilMobileChat"}) {
            call(owner, "tick", game);
        }
    }

    /** The per-frame hooks after the world is drawn. */
    public static void render(Minecraft game, float partialTicks) {
        call("VeilSurvivalClient", "frame");
        if (game.f != null) {
            for (String owner : new String[] {"VeilEncounterClient", "VeilRitualVisual", "VeilWorldBorder", "VeilFishingEffects"}) {
                call(owner, "render", game, partialTicks);
            }
            call("VeilJournalClient", "render", game);
            call("VeilTabClient", "render", game);
        }
    }

    /**
     * A chat line from the server: the mod's protocols take theirs (the admin client passes on the
     * tab list's, the notes client the journal's, the fishing client its effects), the guard's
     * in-game challenge check sees every line and keeps those it claims; the rest is shown.
     */
    public static void chat(Minecraft game, nb handler, String message) {
        boolean challenge;
        try {
            challenge = Boolean.TRUE.equals(Class.forName("veil.security.VeilRuntimeGuard")
                    .getMethod("receiveGameChallenge", Object.class, String.class).invoke(null, handler, message));
        } catch (ReflectiveOperationException e) {
            challenge = false;
        }
        boolean taken = bool("VeilAdminClient", "receive", handler, message)
                || bool("VeilEncounterClient", "receive", handler, message)
                || bool("VeilFishingClient", "receive", handler, message)
                || bool("VeilNotesClient", "receive", handler, message)
                || bool("VeilRitualVisual", "receive", handler, message)
                || bool("VeilSurvivalClient", "receive", handler, message);
        if (!taken && !challenge) game.v.a(message);
    }

    /** A packet on its way out: the cubic client rewrites block actions beyond the old height. */
    public static ki outgoing(ki packet) {
        Object replaced = call("VeilCubeClient", "outgoing", packet);
        return replaced instanceof ki ? (ki) replaced : packet;
    }

    /** A mouse click in the world: true when the mod took it (notes, lantern) and the game does nothing more. */
    public static boolean clicked(Minecraft game, int button, vf hit) {
        return bool("VeilNotesClient", "click", game, button);
    }
}
