package unnamed;

/** Stand-in: the item form of a block (id + 256 = the block id), with metadata by damage. */
public class ck extends gm {
    public ck(int id) {
        super(id);
    }
}
