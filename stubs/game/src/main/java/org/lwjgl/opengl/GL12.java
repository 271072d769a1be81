/*
 * 3D texture calls draw nothing; they only pass width*height*depth and the pixels to GL11.upload.
 */
package org.lwjgl.opengl;

import java.nio.ByteBuffer;

/** Stand-in for LWJGL 2's GL12 (see GL11). */
public final class GL12 {
    public static final int GL_RESCALE_NORMAL = 0x803A, GL_CLAMP_TO_EDGE = 0x812F, GL_TEXTURE_3D = 0x806F,
            GL_TEXTURE_BINDING_3D = 0x806A, GL_TEXTURE_WRAP_R = 0x8072;

    private GL12() {}

    public static void glTexImage3D(int target, int level, int internalFormat, int width, int height, int depth,
            int border, int format, int type, ByteBuffer pixels) {
        GL11.upload(target, width * height * depth, pixels);
    }

    public static void glTexSubImage3D(int target, int level, int x, int y, int z, int width, int height, int depth,
            int format, int type, ByteBuffer pixels) {
        GL11.upload(target, width * height * depth, pixels);
    }
}
