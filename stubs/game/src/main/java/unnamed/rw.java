package unnamed;

/** Stand-in: a block with a tile entity. */
public abstract class rw extends uu {
    protected rw(int id, int texture, ln material) {
        super(id, texture, material);
    }

    /** A new tile entity for the block. */
    public abstract ow a_();
}
