package unnamed;

/** Stand-in: the client world of a network game: entities also by id. */
public class mm extends fd {
    public mm() {
        B = true;
    }

    /** Marks a received block range to redraw. */
    public void c(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        b(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Entity by id. */
    public sn b(int id) {
        for (Object entity : b) if (((sn) entity).aD == id) return (sn) entity;
        return null;
    }
}
