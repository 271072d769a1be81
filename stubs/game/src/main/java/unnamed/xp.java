package unnamed;

/** Stand-in: block access (block id, metadata, tile entity, light). */
public interface xp {
    int a(int x, int y, int z);
    int e(int x, int y, int z);
}
