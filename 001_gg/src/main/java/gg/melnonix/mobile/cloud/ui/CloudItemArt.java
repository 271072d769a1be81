package gg.melnonix.mobile.cloud.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.items.ItemArt;
import gg.melnonix.mobile.cloud.items.ItemAtlases;

/**
 * Renders item slot tiles: the item painted from the item atlases, or an empty dashed slot.
 */
public final class CloudItemArt {
    private CloudItemArt() {
    }

    /** A tile at the given dp size. */
    public static View tile(Context c, String itemId, float sizeDp) {
        return tile(c, itemId, null, sizeDp);
    }

    /**
     * A tile painting {@code itemId}. A custom item ("custom:&lt;id&gt;") is painted by
     * {@code customId} instead.
     */
    public static View tile(Context c, String itemId, String customId, float sizeDp) {
        // Not enchanted.
        return tile(c, itemId, customId, sizeDp, false);
    }

    /**
     * Like {@link #tile(Context, String, String, float)}, with {@code enchanted} passed on to
     * the item painter.
     */
    public static View tile(Context c, String itemId, String customId, float sizeDp,
                            boolean enchanted) {
        // A custom item is painted by its custom id.
        String id = itemId.startsWith("custom:") ? customId : itemId;
        Tile view = new Tile(c, id, CloudUi.dp(c, sizeDp), enchanted);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(CloudUi.dp(c, 8));
        bg.setColor(CloudUi.color(c, R.color.projects_obsidian_800));
        view.setBackground(bg);
        // The tile is decorative; callers describe the item themselves.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setContentDescription(null);
        return view;
    }

    private static final class Tile extends View {
        private final String mId;

        private final boolean mEnchanted;

        private final Paint mDash = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final int mIcon;

        private ItemArt mArt;

        Tile(Context c, String id, int sizePx, boolean enchanted) {
            super(c);
            mId = id;
            mEnchanted = enchanted;
            // The painted icon sits inset from the tile, and quantises to whole 16px cells
            // (floored) so the sprite samples its grid exactly instead of interpolating.
            mIcon = Math.max(16, (int) (sizePx * 0.75f) / 16 * 16);
            // The returned art is drawn until the callback replaces it and triggers a redraw.
            mArt = ItemAtlases.art(c, null, mIcon, loaded -> {
                mArt = loaded;
                invalidate();
            });
            mDash.setStyle(Paint.Style.STROKE);
            // Keeps the stroke at least one pixel wide.
            mDash.setStrokeWidth(Math.max(1, CloudUi.dp(c, 1.5f)));
            mDash.setColor(CloudUi.color(c, R.color.projects_ash_400));
            float dash = CloudUi.dp(c, 3);
            mDash.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Centres the icon; the offset goes negative when the tile is smaller than the icon.
            int left = (getWidth() - mIcon) / 2;
            int top = (getHeight() - mIcon) / 2;
            if (mId != null && !mId.isEmpty()) {
                mArt.draw(canvas, mId, null, null, mEnchanted, left, top, mIcon, true);
                return;
            }
            // Dashed "no item": an intentional empty slot.
            float inset = mIcon * 0.18f;
            canvas.drawRect(left + inset, top + inset, left + mIcon - inset,
                    top + mIcon - inset, mDash);
        }
    }
}
