package unnamed;

/** Stand-in: a block's step sound (name, volume, pitch). */
public class ct {
    public final String a;
    public final float b, c;

    public ct(String name, float volume, float pitch) {
        this.a = name;
        this.b = volume;
        this.c = pitch;
    }
}
