package unnamed;

/** Stand-in: a player's inventory: 36 slots a, the held slot c, the stack on the cursor. */
public class ix {
    public iz[] a = new iz[36];
    public int c;
    private iz cursor;

    /** The held stack. */
    public iz b() { return c >= 0 && c < 9 ? a[c] : null; }
    /** The stack on the cursor. */
    public iz i() { return cursor; }
    public void b(iz stack) { cursor = stack; }
    public void a(int slot, iz stack) { a[slot] = stack; }
}
