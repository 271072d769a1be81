package unnamed;

/** Stand-in: the statistics list: F the "item broken" statistic of each item id. */
public final class jl {
    public static final String[] F = new String[32000];

    static {
        for (int i = 0; i < F.length; i++) F[i] = "stat.breakItem." + i;
    }

    private jl() {}
}
