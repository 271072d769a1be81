package org.lwjgl.opengl;

/** Stand-in for LWJGL 2's ContextCapabilities: the stand-in renderer offers no OpenGL 2.0 shaders. */
public final class ContextCapabilities {
    public final boolean OpenGL20 = false;
}
