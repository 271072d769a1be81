package unnamed;

/** Stand-in: a mob with a texture O and a move speed. */
public class gz extends ls {
    public String O = "/mob/char.png";

    public gz(fd world) {
        super(world);
    }

    /** The mob's entity tick. */
    public void o() {
        w_();
    }
}
