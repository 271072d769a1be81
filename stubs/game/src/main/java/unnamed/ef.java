package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the particle renderer: live particles a. */
public class ef {
    public final List<im> a = new ArrayList<im>();

    public void a(im particle) {
        a.add(particle);
    }
}
