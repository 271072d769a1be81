package gg.melnonix.mobile.afk.ui;

/**
 * Game text colours made readable on the console's dark background.
 */
final class ConsoleColors
{
    /** Relative luminance a colour must reach; darker ones are mixed with white until it does. */
    static final double MIN_LUMINANCE = 0.18;

    private ConsoleColors() {}

    /** {@code rgb} (0xRRGGBB), lightened just enough to read; light colours come back unchanged. */
    static int readable(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        int out = rgb & 0xffffff;
        // Steps of a tenth towards white; the last step is white itself.
        for (int step = 1; step <= 10 && luminance(out) < MIN_LUMINANCE; step++) {
            out = mix(r, step) << 16 | mix(g, step) << 8 | mix(b, step);
        }
        return out;
    }

    private static int mix(int channel, int step) {
        return channel + (255 - channel) * step / 10;
    }

    /** WCAG relative luminance of 0xRRGGBB. */
    static double luminance(int rgb) {
        return 0.2126 * linear(rgb >> 16 & 0xff) + 0.7152 * linear(rgb >> 8 & 0xff) + 0.0722 * linear(rgb & 0xff);
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
