package unnamed;

/** Stand-in: a crafting recipe. */
public interface dt {
    /** The result. */
    iz b();
}
