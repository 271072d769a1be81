package gg.melnonix.mobile.launch;

/**
 * Bir karenin siyahtan farklı bir görüntü içerip içermediğine bakar.
 */
public final class FrameContent {
    /** 0..255 kanalda bu değerin üstü siyah sayılmaz. */
    static final int THRESHOLD = 12;

    private FrameContent() {
    }

    /**
     * Alpha is ignored. A pixel counts when any colour channel is 13 or more, and an empty array
     * returns false.
     */
    public static boolean hasPicture(int[] argbPixels) {
        if (argbPixels == null) return false;
        for (int pixel : argbPixels) {
            if (((pixel >> 16) & 0xFF) > THRESHOLD
                    || ((pixel >> 8) & 0xFF) > THRESHOLD
                    || (pixel & 0xFF) > THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Kanal ortalamalarını ve en parlak kanal değerini yazıya döker.
     */
    public static String describe(int[] argbPixels) {
        // The sums are long so large frames cannot overflow. Means are rounded: red values 10 and
        // 11 give 11.
        if (argbPixels == null || argbPixels.length == 0) return "empty";
        long red = 0;
        long green = 0;
        long blue = 0;
        int brightest = 0;
        for (int pixel : argbPixels) {
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            red += r;
            green += g;
            blue += b;
            brightest = Math.max(brightest, Math.max(r, Math.max(g, b)));
        }
        double pixels = argbPixels.length;
        return "mean " + Math.round(red / pixels)
                + "," + Math.round(green / pixels)
                + "," + Math.round(blue / pixels)
                + " max " + brightest;
    }

    /**
     * En az üç kare gelmiş ve ilk kareden beri en az [minSpanMs] geçmişse true döner.
     */
    public static boolean steadyFrames(long firstAtMs, long nowMs, int frames, long minSpanMs) {
        // A firstAtMs of 0 or less means no first frame yet. Example: first frame at 1000, now
        // 1500, 3 frames and a span of 500 give true.
        return firstAtMs > 0 && frames >= 3 && (nowMs - firstAtMs) >= minSpanMs;
    }
}
