package org.lwjgl.opengl;

/** Stand-in for LWJGL 2's GL14 constants. */
public final class GL14 {
    public static final int GL_DEPTH_COMPONENT24 = 0x81A6;

    private GL14() {}
}
