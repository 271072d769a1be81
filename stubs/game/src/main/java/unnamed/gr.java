package unnamed;

/** Stand-in: the session: player name b, session id c. */
public class gr {
    public String b, c;

    public gr(String name, String sessionId) {
        this.b = name;
        this.c = sessionId;
    }
}
