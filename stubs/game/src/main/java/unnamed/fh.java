package unnamed;

/** Stand-in: a mob model made of boxes. */
public class fh {
}
