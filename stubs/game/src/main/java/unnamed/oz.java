package unnamed;

/** Stand-in: the in-game menu (pause screen). */
public class oz extends da {
}
