package unnamed;

/** Stand-in: a fluid block. */
public class ys extends uu {
    public ys(int id, ln material) {
        super(id, 205, material);
    }
}
