package net.telvira.pojavlaunch.utils;

import android.opengl.GLES20;

/** What the device's GPU says of itself, read once. */
public final class GLInfoUtils {
    public static final class GLInfo {
        public final String renderer;

        GLInfo(String renderer) {
            this.renderer = renderer;
        }
    }

    private static GLInfo sInfo;

    private GLInfoUtils() {}

    public static synchronized GLInfo getGlInfo() {
        if (sInfo == null) {
            String renderer = null;
            try {
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                // no GL context on this thread
            }
            sInfo = new GLInfo(renderer == null ? "" : renderer);
        }
        return sInfo;
    }
}
