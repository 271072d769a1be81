package unnamed;

/** Stand-in: a sign tile entity (four lines). */
public class cy extends ow {
    public String[] a = {"", "", "", ""};
}
