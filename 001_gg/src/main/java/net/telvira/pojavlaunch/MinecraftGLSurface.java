package net.telvira.pojavlaunch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

import org.lwjgl.glfw.CallbackBridge;

/** The game's drawing surface: a TextureView, or a SurfaceView with the alternate-surface setting (VeilBootOverlay reads it so). */
public class MinecraftGLSurface extends FrameLayout {
    private View mRenderView;

    public MinecraftGLSurface(Context context) {
        this(context, null);
    }

    public MinecraftGLSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderView = LauncherPreferences.PREF_USE_ALTERNATE_SURFACE ? new SurfaceView(context) : new TextureView(context);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getRenderView() {
        return mRenderView;
    }

    /** The game's window follows the surface's size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) CallbackBridge.sendUpdateWindowSize(w, h);
    }
}
