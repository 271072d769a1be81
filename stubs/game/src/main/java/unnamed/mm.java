package unnamed;

/** Stand-in: the client world of a network game: entities also by id. */
public class mm extends fd {
    public mm() {
        B = true;
    }

    /** Entity by id. */
    public sn b(int id) {
        for (Object entity : b) if (((sn) entity).aD == id) return (sn) entity;
        return null;
    }
}
