package unnamed;

/** Stand-in: the fluid block base. */
public abstract class wb extends uu {
    protected wb(int id, int texture, ln material) {
        super(id, texture, material);
    }
}
