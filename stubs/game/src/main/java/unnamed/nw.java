package unnamed;

/** Stand-in: the tessellator that batches vertices. */
public class nw {
}
