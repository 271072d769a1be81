package unnamed;

/** Stand-in: the scaled gui resolution for the window size and the gui scale setting. */
public class qq {
    private final int width, height;
    public final int c;

    public qq(kv settings, int displayWidth, int displayHeight) {
        int scale = 1;
        int limit = settings.I == 0 ? 1000 : settings.I;
        while (scale < limit && displayWidth / (scale + 1) >= 320 && displayHeight / (scale + 1) >= 240) scale++;
        this.c = scale;
        this.width = (int) Math.ceil((double) displayWidth / scale);
        this.height = (int) Math.ceil((double) displayHeight / scale);
    }

    public int a() { return width; }
    public int b() { return height; }
}
