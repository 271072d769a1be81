package unnamed;

/** Stand-in: a container screen: panel size a x i, open container. */
public class id extends da {
    public int a = 176, i = 166;
    public dw j;

    /** The stack under a point: slots are laid out in rows of 9, 18 pixels apart, from (8, 18). */
    public iz hovered(int x, int y) {
        if (j == null) return null;
        int column = (x - (c - a) / 2 - 8) / 18, row = (y - (d - i) / 2 - 18) / 18;
        int slot = row * 9 + column;
        return column < 0 || column >= 9 || row < 0 || slot >= j.e.size() ? null : j.b(slot).a();
    }
}
