package unnamed;

/** Stand-in: a sign tile entity (four lines). */
public class uk extends ow {
    public String[] a = {"", "", "", ""};
}
