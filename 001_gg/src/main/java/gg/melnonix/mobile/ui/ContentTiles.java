package gg.melnonix.mobile.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import gg.melnonix.mobile.R;

/**
 * Shared helpers for presenting one pixel sprite, either on its own or layered
 * over a tile panel.
 */
public final class ContentTiles {

    private ContentTiles() {
    }

    /**
     * The panel with the sprite placed as a second layer, inset on every side by
     * {@code insetDp}.
     */
    public static Drawable withSprite(final Resources resources,
            final Drawable panel, final PixelSprites.Sprite sprite,
            final boolean mirrored, final int insetDp) {
        // Layer 0 is the panel and layer 1 the sprite; the inset below targets index 1, so this
        // order must hold.
        final LayerDrawable layered = new LayerDrawable(
                new Drawable[] {panel, new PixelSpriteDrawable(sprite, mirrored)});
        // Converts dp to pixels. For example, insetDp 6 at density 3 gives 18 px on every side of
        // the sprite.
        final int inset = Math.round(
                insetDp * resources.getDisplayMetrics().density);
        layered.setLayerInset(1, inset, inset, inset, inset);
        return layered;
    }

    /**
     * Present one sprite in an icon view, untinted.
     */
    public static void show(final ImageView view,
            final PixelSprites.Sprite sprite, final boolean mirrored) {
        // Clears any earlier tint so the sprite keeps its own colors.
        view.setImageTintList(null);
        view.setImageDrawable(new PixelSpriteDrawable(sprite, mirrored));
    }

    /**
     * Present a sprite on the shared tile panel above the view's label, as a
     * square of {@code dp} with the sprite inset by {@code insetDp}.
     */
    public static void onTileAbove(final TextView view,
            final PixelSprites.Sprite sprite, final int dp,
            final int insetDp) {
        final Context context = view.getContext();
        final Drawable panel = ContextCompat.getDrawable(context,
                R.drawable.projects_social_icon_tile);
        // If the panel resource cannot be loaded, the view's current drawables are left unchanged.
        if (panel == null) {
            return;
        }
        // The tile form is never mirrored.
        final Drawable layered = withSprite(context.getResources(), panel,
                sprite, false, insetDp);
        final int size = Math.round(
                dp * context.getResources().getDisplayMetrics().density);
        // setCompoundDrawablesRelative uses the bounds already on the drawable, so they must be
        // set first or nothing is drawn.
        layered.setBounds(0, 0, size, size);
        view.setCompoundDrawablesRelative(null, layered, null, null);
    }

    /**
     * Present one sprite above the view's label, untinted, at the caller's
     * square size.
     */
    public static void above(final TextView view,
            final PixelSprites.Sprite sprite, final boolean mirrored, final int dp) {
        final Drawable icon = new PixelSpriteDrawable(sprite, mirrored);
        final int size = Math.round(
                dp * view.getResources().getDisplayMetrics().density);
        // Same rule: the bounds must be set before attaching.
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawablesRelative(null, icon, null, null);
    }
}
