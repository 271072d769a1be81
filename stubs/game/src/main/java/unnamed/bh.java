package unnamed;

import java.net.URL;

/** Stand-in: a sound of the pool: name a, file b. */
public class bh {
    public final String a;
    public final URL b;

    public bh(String name, URL file) {
        this.a = name;
        this.b = file;
    }
}
