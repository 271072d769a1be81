package unnamed;

public final class VeilItemFrameRecipes {
    private VeilItemFrameRecipes() {}

    public static void register(hk crafter) {
        crafter.a(new iz(514, 1, 0),
                "SSS", "SLS", "SSS", Character.valueOf('S'),
                gm.c[280],
                Character.valueOf('L'),
                gm.c[334]);
    }
}
