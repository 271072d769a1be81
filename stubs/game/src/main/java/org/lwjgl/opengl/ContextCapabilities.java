package org.lwjgl.opengl;

/** Stand-in for LWJGL 2's ContextCapabilities: the stand-in renderer takes OpenGL 2.0 shaders (see GL20). */
public final class ContextCapabilities {
    public final boolean OpenGL20 = true;
}
