package unnamed;

/** Stand-in: a still fluid block. */
public class ys extends wb {
    public ys(int id, ln material) {
        super(id, 205, material);
    }
}
