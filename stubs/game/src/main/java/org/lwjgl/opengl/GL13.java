package org.lwjgl.opengl;

/** Stand-in for LWJGL 2's GL13 (see GL11). */
public final class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0, GL_TEXTURE1 = 0x84C1, GL_ACTIVE_TEXTURE = 0x84E0;

    private GL13() {}

    public static void glActiveTexture(int texture) {
        GL11.state.put(GL_ACTIVE_TEXTURE, texture);
    }
}
