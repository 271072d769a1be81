package unnamed;

/** Stand-in: a crash report: description a, cause b. */
public class mh {
    public final String a;
    public final Throwable b;

    public mh(String description, Throwable cause) {
        this.a = description;
        this.b = cause;
    }
}
