package unnamed;

import net.minecraft.client.Minecraft;

/** Stand-in for the mod loader: hands mods the game and private fields, starts the installed mods. */
public final class ModLoader {
    private static Minecraft game;

    private ModLoader() {}

    public static Minecraft getMinecraftInstance() {
        return game;
    }

    /** A private field of a class, by declaration index. */
    public static Object getPrivateValue(Class type, Object instance, int index) {
        try {
            java.lang.reflect.Field field = type.getDeclaredFields()[index];
            field.setAccessible(true);
            return field.get(instance);
        } catch (IllegalAccessException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalStateException(e);
        }
    }

    static void startUp(Minecraft started) {
        game = started;
        // the mods folder holds the UI-tweaks mod and the recipe viewer
        if (BaseMod.installed.isEmpty()) {
            new mod_BetaTweaks();
            new mod_HowManyItems();
        }
        for (BaseMod mod : BaseMod.installed) mod.load();
    }
}
