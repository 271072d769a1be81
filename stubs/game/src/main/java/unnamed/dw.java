package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: an open container (window id f, slots e). */
public class dw {
    public int f;
    public List e = new ArrayList();

    public gp b(int slot) { return (gp) e.get(slot); }
}
