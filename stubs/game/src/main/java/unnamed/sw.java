package unnamed;

/** Stand-in: a chat line: text a, age b in ticks. */
public class sw {
    public String a;
    public int b;

    public sw(String text) {
        this.a = text;
    }
}
