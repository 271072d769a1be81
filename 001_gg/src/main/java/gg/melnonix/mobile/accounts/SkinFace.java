package gg.melnonix.mobile.accounts;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

/**
 * The player's head as the 8x8 cut of a Minecraft skin texture (scaled with
 * the skin): the face at (8, 8) and the hat layer at (40, 8) laid over it.
 * The face is forced opaque; the hat carries the see-through pixels and is
 * composited onto it with straight-alpha "over". Pure Java: on the pixel
 * matrix, before any Bitmap exists.
 */
public final class SkinFace {

    private SkinFace() {}

    /** The names of the default skins, as found under {@link DefaultSkin#jarEntry}. */
    static final String[] DEFAULT_SKIN_NAMES = {
        "alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"
    };

    /** One of those default skins: which, and which arm model. */
    public static final class DefaultSkin {
        public final String name;
        /** The slim arm model. */
        public final boolean slim;

        DefaultSkin(String name, boolean slim) {
            this.name = name;
            this.slim = slim;
        }

        /** The jar asset this skin is stored under. */
        public String jarEntry() {
            return "assets/minecraft/textures/entity/player/"
                + (slim ? "slim" : "wide")
                + "/" + name + ".png";
        }
    }

    /**
     * The default skin an unskinned account wears, derived offline from its
     * UUID's hash: the hash picks one of twice as many slots as there are
     * names, the first half slim, the second wide.
     */
    public static DefaultSkin defaultSkin(UUID uuid) {
        int count = DEFAULT_SKIN_NAMES.length;
        // floorMod keeps a negative hashCode in range. With 9 names there are 18 slots: key 3 is
        // kai slim, and key 12 is names[3], kai wide.
        int key = Math.floorMod(uuid.hashCode(), count * 2);
        return new DefaultSkin(DEFAULT_SKIN_NAMES[key % count], key < count);
    }

    /**
     * @param pixels row-major ARGB
     * @param width the skin's width (a multiple of 64, at most 1024)
     * @param height width, or width/2 for a legacy 64x32 skin
     * @return the 8*scale square ARGB face, or null when the matrix is not a
     *     usable skin cut
     */
    public static int[] face(int[] pixels, int width, int height) {
        // The length check keeps every index read below in range. 1024 squared still fits in an
        // int.
        if (pixels == null || width < 64 || width % 64 != 0 || width > 1024
            || pixels.length < width * height) {
            return null;
        }
        // Any shape other than square or half-height is refused.
        boolean legacy = height * 2 == width; // a 64x32 skin: pre-1.8 geometry
        if (height != width && !legacy) {
            return null;
        }
        // Legacy skins may fill the hat area opaquely; their hat is only laid
        // over the face when that area shows a see-through pixel.
        int unit = width / 64;
        // Modern skins always get the hat composited. A fully transparent hat pixel leaves the
        // face unchanged.
        boolean wearsHat = !legacy || legacyHatIsDrawn(pixels, width, unit);
        int face = 8 * unit;
        int[] out = new int[face * face];
        for (int y = 0; y < face; y++) {
            for (int x = 0; x < face; x++) {
                // The face sits at column and row 8*unit, and the hat shares those rows at column
                // 40*unit. Forcing the face alpha to 255 makes every output pixel opaque.
                int base = pixels[(face + y) * width + face + x] | 0xFF000000;
                int hat = pixels[(face + y) * width + (40 * unit) + x];
                out[y * face + x] = wearsHat ? over(hat, base) : base;
            }
        }
        return out;
    }

    /** The side length {@link #face} returns for this skin width. */
    public static int faceSize(int width) {
        return 8 * (width / 64);
    }

    /** Whether the upper-right quarter of the skin (the hat area) has any
     * pixel with alpha below 128. */
    private static boolean legacyHatIsDrawn(int[] px, int width, int unit) {
        // Scans rows 0 to 16*unit and columns 32*unit to 64*unit. Alpha below 128 counts as
        // see-through.
        for (int y = 0; y < 16 * unit; y++) {
            for (int x = 32 * unit; x < 64 * unit; x++) {
                if (px[y * width + x] >>> 24 < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Straight-alpha src-over dst, both ARGB, no premultiplication; the
     * result is opaque. */
    static int over(int src, int dst) {
        // These shortcuts skip rounding: alpha 0 keeps dst exactly, and alpha 255 returns src,
        // which is already opaque.
        int a = src >>> 24;
        if (a == 0) {
            return dst;
        }
        if (a == 255) {
            return src;
        }
        int r = blend((src >> 16) & 255, (dst >> 16) & 255, a);
        int g = blend((src >> 8) & 255, (dst >> 8) & 255, a);
        int b = blend(src & 255, dst & 255, a);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int blend(int s, int d, int a) {
        // Adding 127 rounds to nearest: s 255, d 0, a 128 gives 32767/255 = 128.
        return (s * a + d * (255 - a) + 127) / 255;
    }

    /**
     * The lowercase hash from the last path segment of a Mojang textures URL,
     * or null when the URL is not one or the segment is not a 40-64 digit hex
     * hash.
     */
    public static String textureId(String url) {
        String path = mojangTextureUrl(url);
        if (path == null) {
            return null;
        }
        // mojangTextureUrl already limits the segment to hex; this narrows it to 40 to 64 digits
        // and lowercases it.
        String hash = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return hash.matches("[0-9a-f]{40,64}") ? hash : null;
    }

    /**
     * The normalized {@code https://textures.minecraft.net/texture/<hash>} URL,
     * or {@code null} when the input has another scheme or host, user info, a
     * port, a query, or a path that is not a hex texture hash.
     */
    public static String mojangTextureUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // http is accepted, but the result is always rebuilt as https. The host check ignores
            // case because of the lowercasing above.
            if (!scheme.equals("http") && !scheme.equals("https")
                || !host.equals("textures.minecraft.net")
                || uri.getRawUserInfo() != null
                || uri.getPort() != -1
                || uri.getRawQuery() != null
                || !path.matches("/texture/[0-9a-fA-F]{1,128}")) {
                return null;
            }
            return "https://textures.minecraft.net" + path;
        } catch (Exception hostile) {
            return null;
        }
    }
}
