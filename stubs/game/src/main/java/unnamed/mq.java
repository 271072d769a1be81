package unnamed;

/** Stand-in: an inventory (size, stack in a slot). */
public interface mq {
    int a();
    iz f_(int slot);
}
