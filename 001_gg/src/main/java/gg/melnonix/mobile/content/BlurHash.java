/*
 * Reads the grid size and the AC scale from the hash header, and decodes each component's colour
 * into linear RGB. For every pixel it then sums the components, weighted by products of cosines,
 * and converts the sum back to sRGB. `decode83` reads base-83 numbers over the DIGITS alphabet and
 * returns -1 for any character outside it, which `decode` turns into a null result.
 */
package gg.melnonix.mobile.content;

/** Decodes a BlurHash (the published compact placeholder format) into ARGB pixels. */
public final class BlurHash {

    /**
     * Base-83 alphabet: a character's index is its digit value.
     */
    private static final String DIGITS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~";

    private BlurHash() {
    }

    /**
     * @param punch contrast factor for the AC components (1 = as encoded)
     * @return {@code width * height} opaque ARGB pixels, or null when the hash is malformed
     */
    public static int[] decode(String hash, int width, int height, double punch) {
        // The length of 6 or more guarantees the header positions read below exist.
        if (hash == null || hash.length() < 6 || width <= 0 || height <= 0) {
            return null;
        }
        int sizeFlag = decode83(hash, 0, 1);
        if (sizeFlag < 0) {
            return null;
        }
        // One character gives the grid: 'L' (value 21) gives numY 3 and numX 4, so the hash must
        // then be 4 + 2*12 = 28 characters long.
        int numY = sizeFlag / 9 + 1;
        int numX = sizeFlag % 9 + 1;
        // With the length checked, each component's fixed slice lies inside the string.
        if (hash.length() != 4 + 2 * numX * numY) {
            return null;
        }
        int quantisedMax = decode83(hash, 1, 2);
        if (quantisedMax < 0) {
            return null;
        }
        // The second character scales every AC component, and a punch above 1 strengthens the
        // contrast.
        double maxValue = (quantisedMax + 1) / 166.0 * punch;
        double[][] colors = new double[numX * numY][];
        for (int i = 0; i < colors.length; i++) {
            // Component 0, the average colour, takes four characters (positions 2 to 6); every
            // other component i takes two, starting at 4 + 2i.
            int value = i == 0 ? decode83(hash, 2, 6) : decode83(hash, 4 + i * 2, 6 + i * 2);
            if (value < 0) {
                return null;
            }
            colors[i] = i == 0 ? decodeDc(value) : decodeAc(value, maxValue);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double r = 0;
                double g = 0;
                double b = 0;
                for (int j = 0; j < numY; j++) {
                    for (int i = 0; i < numX; i++) {
                        // Component (i, j) varies with a cosine of x over the width and of y over
                        // the height, so component 0 is a flat colour.
                        double basis = Math.cos(Math.PI * x * i / width) * Math.cos(Math.PI * y * j / height);
                        double[] color = colors[i + j * numX];
                        r += color[0] * basis;
                        g += color[1] * basis;
                        b += color[2] * basis;
                    }
                }
                // Alpha is always full.
                pixels[x + y * width] = 0xFF000000 | toSrgb(r) << 16 | toSrgb(g) << 8 | toSrgb(b);
            }
        }
        return pixels;
    }

    private static int decode83(String text, int from, int to) {
        int value = 0;
        for (int i = from; i < to; i++) {
            int digit = DIGITS.indexOf(text.charAt(i));
            if (digit < 0) {
                return -1;
            }
            // Most significant digit first, so "10" reads as 83.
            value = value * 83 + digit;
        }
        return value;
    }

    private static double[] decodeDc(int value) {
        // The average colour is packed as 8 bits per channel, and each channel is converted to
        // linear light.
        return new double[] {toLinear(value >> 16), toLinear((value >> 8) & 255), toLinear(value & 255)};
    }

    private static double[] decodeAc(int value, double maxValue) {
        // An AC value holds three base-19 digits, one per channel, each centred on 9 and mapped to
        // -1..1, then signed-squared and scaled; digit 18 gives 1 and digit 0 gives -1.
        return new double[] {
            signedSquare((value / (19 * 19) - 9) / 9.0) * maxValue,
            signedSquare((value / 19 % 19 - 9) / 9.0) * maxValue,
            signedSquare((value % 19 - 9) / 9.0) * maxValue};
    }

    private static double signedSquare(double v) {
        // Squares the value but keeps its sign, so negative components stay negative.
        return Math.copySign(v * v, v);
    }

    private static double toLinear(int channel) {
        double v = channel / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int toSrgb(double linear) {
        // Clamped to 0..1 first, because the summed components can go outside that range.
        double v = Math.max(0, Math.min(1, linear));
        double s = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
        return (int) Math.round(s * 255);
    }
}
