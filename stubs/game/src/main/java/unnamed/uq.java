package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: the in-game hud and its chat lines e (newest first, at most 100). */
public class uq extends ub {
    public final List<sw> e = new ArrayList<sw>();

    /** Adds a chat line. */
    public void a(String line) {
        e.add(0, new sw(line));
        while (e.size() > 100) e.remove(e.size() - 1);
    }
}
