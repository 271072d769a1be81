package gg.melnonix.mobile.cloud.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.LruCache;

/**
 * Draws item icons from an atlas and its index, or pixel stand-ins for the item's category when
 * no atlas is available. Rendered icons are cached by everything that affects them.
 */
public final class ItemArt {

    /** Colour of the rim drawn around dark icons on a dark background. */
    public static final int RIM = 0xFF2C2733;

    /** Stand-in colour on a light background. */
    public static final int STANDIN_GREY = 0xFFA0A0A0;

    /** Stand-in colour on a dark background. */
    public static final int STANDIN_DARK = 0xFF5A5462;

    private final Bitmap mAtlas;
    private final ItemIndex mIndex;
    private final Paint mPixels = new Paint();

    /**
     * Bounded by pixel bytes, not entries: a 64x64 ARGB_8888 icon is 64*64*4 = 16384 bytes, so
     * about 512 such icons fit.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ItemArt(Bitmap atlas, ItemIndex index) {
        mAtlas = atlas;
        // The index is dropped without an atlas, so hasAtlas() is true only when both are present.
        mIndex = atlas == null ? null : index;
        // Nearest, and never antialiased: everything here is made of squares.
        mPixels.setFilterBitmap(false);
        mPixels.setAntiAlias(false);
        mPixels.setDither(false);
    }

    /** Art without an atlas: every item is drawn as its category's stand-in. */
    public static ItemArt standIns() {
        return new ItemArt(null, null);
    }

    /** True when an atlas is loaded. */
    public boolean hasAtlas() {
        return mIndex != null;
    }

    /**
     * Draw one item into the square whose top-left corner is ({@code x}, {@code y}).
     *
     * @param dark whether the background is dark: dark icons get a rim and stand-ins a darker colour.
     */
    public void draw(Canvas canvas, String item, Integer damage, String seed, boolean incoming,
            int x, int y, int size, boolean dark) {
        // Bitmap.createBitmap rejects a zero or negative size.
        if (size <= 0) return;
        // The key holds every argument that changes the pixels. Null damage or seed becomes
        // "null". Position is left out because the icon is the same wherever it is drawn.
        String key = item + "|" + damage + "|" + seed + "|" + incoming
                + "|" + size + "|" + dark;
        Bitmap icon = mCache.get(key);
        if (icon == null) {
            icon = render(item, damage, seed, incoming, size, dark);
            mCache.put(key, icon);
        }
        canvas.drawBitmap(icon, x, y, mPixels);
    }

    private Bitmap render(String item, Integer damage, String seed, boolean incoming,
            int size, boolean dark) {
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        ItemIndex.Icon art = mIndex == null ? null : mIndex.icon(item);
        if (art == null || mAtlas == null) {
            drawStandIn(canvas, ItemIndex.category(item), size,
                    dark ? STANDIN_DARK : STANDIN_GREY);
            return icon;
        }
        Rect into = new Rect(0, 0, size, size);
        // Copied so the per-layer colour filters never change mPixels, which draw() uses.
        Paint paint = new Paint(mPixels);
        for (ItemIndex.Layer layer : art.layers) {
            // The rect is x, y, width, height: {16, 32, 16, 16} becomes Rect(16, 32, 32, 48).
            Rect from = new Rect(layer.rect[0], layer.rect[1],
                    layer.rect[0] + layer.rect[2], layer.rect[1] + layer.rect[3]);
            if (layer.tint == null) {
                paint.setColorFilter(null);
            } else {
                int grey = ItemIndex.layerColor(layer, damage, seed);
                // A negative colour leaves the layer out. Otherwise only its red, green and blue
                // are used, at full alpha.
                if (grey < 0) continue;
                // Multiply: a white texture takes the colour, and black stays black.
                paint.setColorFilter(new PorterDuffColorFilter(
                        Color.argb(255, Color.red(grey), Color.green(grey),
                                Color.blue(grey)),
                        PorterDuff.Mode.MULTIPLY));
            }
            canvas.drawBitmap(mAtlas, from, into, paint);
        }
        paint.setColorFilter(null);
        if (ItemIndex.glints(item, incoming) && mIndex.glint != null) {
            glint(icon, size);
        }
        if (dark && art.dark) {
            // Rim width is one texture pixel for flat icons, half of one otherwise.
            int width = Math.max(1, art.flat() ? size / 16 : size / 32);
            // rim() recycles the icon, so only its result may be used or cached.
            return rim(icon, width);
        }
        return icon;
    }

    /**
     * Lay the enchantment glint from the atlas over the icon: the glint is masked to the icon's
     * pixels and then screen-blended onto it.
     */
    private void glint(Bitmap icon, int size) {
        int[] rect = mIndex.glint;
        Bitmap shimmer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas wash = new Canvas(shimmer);
        Paint nearest = new Paint();
        nearest.setFilterBitmap(true);
        wash.drawBitmap(mAtlas,
                new Rect(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]),
                new Rect(0, 0, size, size), nearest);
        // Keep only the glint where the icon is.
        Paint within = new Paint();
        // DST_IN keeps the glint only where the icon has alpha, scaled by that alpha.
        within.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        wash.drawBitmap(icon, 0, 0, within);
        Paint over = new Paint();
        // SCREEN can only lighten, so the icon's colours are brightened and never darkened.
        over.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        new Canvas(icon).drawBitmap(shimmer, 0, 0, over);
        shimmer.recycle();
    }

    /**
     * Paint transparent pixels within {@code width} pixels (horizontally or vertically) of a lit
     * pixel with {@link #RIM}, so a dark icon stays visible on a dark background. Recycles the
     * given bitmap and returns a new one.
     */
    private static Bitmap rim(Bitmap icon, int width) {
        int side = icon.getWidth();
        int[] pixels = new int[side * side];
        icon.getPixels(pixels, 0, side, 0, 0, side, side);
        // Reads come from the original pixels and writes go to the copy, so new rim pixels never
        // extend the rim within the same pass.
        int[] shadowed = pixels.clone();
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only fully transparent pixels can become rim. Partly transparent ones are kept
                // as they are.
                if ((pixels[y * side + x] >>> 24) != 0) continue;
                boolean reached = false;
                // Only the four straight directions are checked. A pixel that is only diagonal to
                // a lit pixel stays clear.
                for (int step = 1; step <= width && !reached; step++) {
                    reached = lit(pixels, side, x - step, y)
                            || lit(pixels, side, x + step, y)
                            || lit(pixels, side, x, y - step)
                            || lit(pixels, side, x, y + step);
                }
                if (reached) shadowed[y * side + x] = RIM;
            }
        }
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        out.setPixels(shadowed, 0, side, 0, 0, side, side);
        icon.recycle();
        return out;
    }

    private static boolean lit(int[] pixels, int side, int x, int y) {
        if (x < 0 || y < 0 || x >= side || y >= side) return false;
        // Lit means an alpha above 64.
        return (pixels[y * side + x] >>> 24) > 64;
    }

    /** Draw the 16x16 stand-in shape for the item's category, centred in the square. */
    private static void drawStandIn(Canvas canvas, ItemIndex.Category category, int size, int colour) {
        String[] shape = ItemIndex.standIn(category);
        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setAntiAlias(false);
        // A whole number of pixels per cell. At size 40, cell is 2 and inset is 4. Below 16, cell
        // is 1 and the inset goes negative, so the shape is clipped evenly on all sides.
        int cell = Math.max(1, size / 16);
        int inset = (size - 16 * cell) / 2;
        for (int y = 0; y < 16; y++) {
            int start = -1;
            // The sentinel at 16 closes a run that reaches the end of the row.
            for (int x = 0; x <= 16; x++) {
                boolean filled = x < 16 && shape[y].charAt(x) == '#';
                if (filled && start < 0) start = x;
                if (!filled && start >= 0) {
                    // Each run of filled cells in a row is drawn as one rectangle.
                    canvas.drawRect(inset + start * cell, inset + y * cell,
                            inset + x * cell, inset + (y + 1) * cell, paint);
                    start = -1;
                }
            }
        }
    }
}
