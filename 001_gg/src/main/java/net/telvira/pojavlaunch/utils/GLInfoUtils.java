package net.telvira.pojavlaunch.utils;

import android.opengl.GLES20;

/** What the device's GPU says of itself, read once. */
public final class GLInfoUtils {
    public static final class GLInfo {
        public final String renderer;
        public final String vendor;

        GLInfo(String renderer, String vendor) {
            this.renderer = renderer;
            this.vendor = vendor;
        }
    }

    private static GLInfo sInfo;

    private GLInfoUtils() {}

    public static synchronized GLInfo getGlInfo() {
        if (sInfo == null) {
            String renderer = null, vendor = null;
            try {
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                // no GL context on this thread
            }
            sInfo = new GLInfo(renderer == null ? "" : renderer, vendor == null ? "" : vendor);
        }
        return sInfo;
    }
}
