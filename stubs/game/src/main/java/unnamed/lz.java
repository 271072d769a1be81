package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Stand-in: the keep-alive packet. */
public class lz extends ki {
    public void a(DataInputStream in) {}
    public void a(DataOutputStream out) {}
    public void a(ti handler) {}
    public int a() { return 0; }
}
