/*
 * Shows a news item's cover image cropped to a 16:9 box with rounded corners and a blurhash
 * placeholder behind it. `onMeasure` sets the height from the width, capped by a caller limit and
 * by a share of the screen height. `bind` picks the image, hides the view when there is none, and
 * skips work when the same cache key is already bound. It then sets the placeholder as the
 * background and shows either a bitmap already in memory or one loaded asynchronously. `mKey`
 * makes the load callback drop results meant for an earlier bind. Decoded placeholders are shared
 * among all instances in a static LRU cache keyed by hash.
 */
package gg.melnonix.mobile.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.ProjectsContent;
import gg.melnonix.mobile.R;
import gg.melnonix.mobile.content.BlurHash;
import gg.melnonix.mobile.content.MediaRef;
import gg.melnonix.mobile.content.NewsFeed;
import gg.melnonix.mobile.content.Snapshot;
import gg.melnonix.mobile.mods.Motion;

/**
 * Article cover art with a deterministic blurhash placeholder.
 */
public final class CoverView extends ImageView {

    /**
     * Height per unit of width. A 1080 px width gives 607.5, which rounds to 608 px.
     */
    private static final float RATIO = 0.5625f;
    /** Largest share of the screen height a cover may take on short windows. */
    private static final float SCREEN_FRACTION = 0.26f;
    /** Largest share of the screen height on windows at least 600 dp tall. */
    private static final float TALL_SCREEN_FRACTION = 0.40f;
    /**
     * Windows at least this many dp tall use the 0.40 fraction instead of 0.26.
     */
    private static final int TALL_WINDOW_DP = 600;
    /**
     * The cache does not override `sizeOf`, so it holds up to 48 placeholder bitmaps, each only 32
     * by 18 pixels.
     */
    private static final LruCache<String, Bitmap> PLACEHOLDERS =
            new LruCache<>(48);

    /**
     * Current fade-in; cancelled on rebind or clear and ended on detach.
     */
    private ValueAnimator mFade;
    /**
     * Cache file name of the bound image. Null when nothing is bound.
     */
    private String mKey;
    private boolean mHasImage;
    /** Integer.MAX_VALUE: unbounded. */
    private int mMaxHeight = Integer.MAX_VALUE;

    public CoverView(final Context context) {
        this(context, null);
    }

    public CoverView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        // 8 dp corner radius, captured once for the outline provider.
        final float radius = 8f * getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The outline is read from the view's current size each time, so the rounded clip follows
        // any resize.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(final View view, final Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        radius);
            }
        });
        setClipToOutline(true);
    }

    /**
     * Clamp the cover height; requests a new layout when the limit changes.
     */
    public void setMaxCoverHeight(final int maxHeight) {
        // Relayout only when the limit actually changes.
        if (mMaxHeight != maxHeight) {
            mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        // The spec's size is used whatever its mode, and the height spec is ignored entirely.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a 700 dp tall window with 2400 px height uses 0.40, giving a ceiling of 960 px.
        // A 1080 px width gives 608 px, so the height is 608 unless `mMaxHeight` is smaller.
        final float screenFraction = getResources().getConfiguration()
                .screenHeightDp >= TALL_WINDOW_DP ? TALL_SCREEN_FRACTION
                : SCREEN_FRACTION;
        final int screenCeiling = Math.round(screenFraction
                * getResources().getDisplayMetrics().heightPixels);
        final int proportional = Math.round(width * RATIO);
        final int height = Math.min(proportional,
                Math.min(mMaxHeight, screenCeiling));
        setMeasuredDimension(width, height);
    }

    public void bind(final Snapshot snapshot,
                     final NewsFeed.NewsItem item,
                     final boolean showImage) {
        // The ref is null when images are off, the item or its cover is null, or the cover has no
        // display image.
        final MediaRef ref = showImage && item != null && item.cover != null
                ? item.cover.displayImage() : null;
        if (ref == null || snapshot == null) {
            clear();
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        final String key = ref.cacheFileName();
        // The same image is already bound or loading, so nothing restarts and nothing flickers.
        if (key.equals(mKey)) {
            return;
        }
        mKey = key;
        mHasImage = false;
        if (mFade != null) {
            mFade.cancel();
        }
        // The placeholder goes in the background so it stays visible under the image while the
        // image's alpha fades up.
        setBackground(placeholder(ref.blurhash));

        final Context context = getContext();
        // The requested width is the screen width capped by the content column's maximum
        // dimension.
        final int width = Math.min(context.getResources()
                        .getDisplayMetrics().widthPixels,
                context.getResources()
                        .getDimensionPixelSize(R.dimen.projects_column_max));
        // A memory hit is shown at once, without a fade.
        final Bitmap warm = ProjectsContent.memoryCover(key, width);
        if (warm != null) {
            show(warm, false);
            return;
        }
        // Removes the previous cover so only the placeholder shows while loading.
        setImageDrawable(null);
        ProjectsContent.loadNewsCover(context, snapshot, item, width,
                bitmap -> {
                    // Ignores a failed load, or one finished after the view was rebound to another
                    // key or cleared.
                    if (!key.equals(mKey) || bitmap == null) {
                        return;
                    }
                    show(bitmap, true);
                });
    }

    /**
     * Leaves the background as it is; `bind` hides the view right after calling this.
     */
    private void clear() {
        mKey = null;
        mHasImage = false;
        if (mFade != null) {
            mFade.cancel();
        }
        setImageDrawable(null);
    }

    private void show(final Bitmap bitmap, final boolean fade) {
        mHasImage = true;
        setImageBitmap(bitmap);
        // Fade the loaded frame in over the placeholder when motion is allowed.
        if (fade && Motion.enabled(getContext()) && isShown()) {
            // Starts fully transparent so only the placeholder shows at first.
            setImageAlpha(0);
            mFade = ValueAnimator.ofInt(0, 255);
            mFade.setDuration(360L);
            mFade.setInterpolator(Motion.EASE_OUT);
            mFade.addUpdateListener(animation -> setImageAlpha(
                    (Integer) animation.getAnimatedValue()));
            mFade.start();
        } else {
            // Full alpha is set explicitly because a cancelled earlier fade can leave the image
            // partly transparent.
            setImageAlpha(255);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mFade != null) {
            // `end()` jumps the animator to 255, so a view reattached later is never stuck partly
            // faded.
            mFade.end();
        }
    }

    /**
     * Whether a bitmap has been applied, either loaded or taken from memory.
     */
    public boolean hasImage() {
        return mHasImage;
    }

    private Drawable placeholder(final String hash) {
        Bitmap bitmap = null;
        if (hash != null) {
            bitmap = PLACEHOLDERS.get(hash);
            if (bitmap == null) {
                // Decodes to 32 by 18, the same 16:9 shape as the cover. A null result means the
                // hash could not be decoded.
                final int[] pixels = BlurHash.decode(hash, 32, 18, 1.0);
                if (pixels != null) {
                    bitmap = Bitmap.createBitmap(pixels, 32, 18,
                            Bitmap.Config.ARGB_8888);
                    PLACEHOLDERS.put(hash, bitmap);
                }
            }
        }
        // A missing or undecodable hash falls back to a solid dark colour.
        if (bitmap == null) {
            return new ColorDrawable(ContextCompat.getColor(getContext(),
                    R.color.projects_obsidian_800));
        }
        final BitmapDrawable drawable = new BitmapDrawable(getResources(),
                bitmap);
        // Filtering smooths the heavy upscale of the 32 by 18 bitmap.
        drawable.setFilterBitmap(true);
        return drawable;
    }
}
