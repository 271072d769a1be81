package unnamed;

/** Stand-in: a key binding (name a, key code b). */
public class qb {
    public String a;
    public int b;

    public qb(String name, int key) {
        this.a = name;
        this.b = key;
    }
}
