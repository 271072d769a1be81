/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

/** No EGL here: {@link #create} throws, which callers take as "no GL". */
public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {
    }

    static EglBase create() {
        throw new RuntimeException("no EGL in this stand-in");
    }

    static EglBase create(Context shared, int[] config) {
        throw new RuntimeException("no EGL in this stand-in");
    }

    Context getEglBaseContext();
    void createSurface(Object surface);
    void makeCurrent();
    void detachCurrent();
    void releaseSurface();
    boolean hasSurface();
    int surfaceWidth();
    int surfaceHeight();
    void swapBuffers();
    void release();
}
