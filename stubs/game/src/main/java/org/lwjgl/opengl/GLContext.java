package org.lwjgl.opengl;

/** Stand-in for LWJGL 2's GLContext (no GL context on this machine). */
public final class GLContext {
    private static final ContextCapabilities CAPABILITIES = new ContextCapabilities();

    private GLContext() {}

    public static ContextCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
