package unnamed;

/** Stand-in: what a received packet is handed to. */
public abstract class ti {
}
