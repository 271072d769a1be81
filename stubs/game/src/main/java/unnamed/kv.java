package unnamed;

/** Stand-in: the game settings: hide gui A, debug screen D, third-person view E, gui scale I, sound volume b, key bindings. */
public class kv {
    public boolean A, D, E;
    public int I;
    public float b = 1.0F;
    public qb m = new qb("key.forward", 17), o = new qb("key.back", 31), p = new qb("key.chat", 20),
            q = new qb("key.playerlist", 15);
    /** All key bindings (the options screen lists these; the patched game adds the mod's). */
    public qb[] w = PatchHooks.keys(new qb[] {m, o, p, q});
}
