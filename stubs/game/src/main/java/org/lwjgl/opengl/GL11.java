/*
 * Keeps GL state in static fields and answers queries from them. The matrix mode entry in the
 * state map picks the modelview or projection stack, which the matrix calls change and glGetFloat
 * reads back.
 */
package org.lwjgl.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Stand-in for LWJGL 2's GL11 (the served jar needs a GL context and native libraries this machine
 * lacks). Nothing is drawn. It keeps the state a caller can read back: enabled capabilities,
 * texture and list names, bindings, viewport and scissor box, clear colour, fog colour and
 * distances, and the modelview and projection matrix stacks, so code that reads matrices or the
 * viewport back sees what it set.
 */
public final class GL11 {
    public static final int GL_FALSE = 0, GL_NO_ERROR = 0, GL_ZERO = 0, GL_ONE = 1, GL_CURRENT_BIT = 1,
            GL_QUADS = 7, GL_POLYGON_BIT = 8, GL_LIGHTING_BIT = 0x40, GL_DEPTH_BUFFER_BIT = 0x100,
            GL_LEQUAL = 0x203, GL_GREATER = 0x204, GL_ONE_MINUS_SRC_COLOR = 0x301, GL_SRC_ALPHA = 0x302,
            GL_ONE_MINUS_SRC_ALPHA = 0x303, GL_TRANSFORM_BIT = 0x1000, GL_ENABLE_BIT = 0x2000,
            GL_COLOR_BUFFER_BIT = 0x4000, GL_TEXTURE_BIT = 0x40000, GL_SCISSOR_BIT = 0x80000,
            GL_ALL_ATTRIB_BITS = 0xFFFFF, GL_CULL_FACE = 0xB44, GL_LIGHTING = 0xB50, GL_FOG = 0xB60,
            GL_FOG_START = 0xB63, GL_FOG_END = 0xB64, GL_FOG_COLOR = 0xB66, GL_COLOR_CLEAR_VALUE = 0xC22, GL_DEPTH_TEST = 0xB71,
            GL_MATRIX_MODE = 0xBA0, GL_VIEWPORT = 0xBA2, GL_MODELVIEW_MATRIX = 0xBA6, GL_PROJECTION_MATRIX = 0xBA7,
            GL_ALPHA_TEST = 0xBC0, GL_BLEND = 0xBE2, GL_SCISSOR_BOX = 0xC10, GL_SCISSOR_TEST = 0xC11,
            GL_UNPACK_ALIGNMENT = 0xCF5, GL_TEXTURE_2D = 0xDE1, GL_COMPILE = 0x1300, GL_UNSIGNED_BYTE = 0x1401,
            GL_UNSIGNED_INT = 0x1405, GL_MODELVIEW = 0x1700, GL_PROJECTION = 0x1701, GL_DEPTH_COMPONENT = 0x1902,
            GL_RGBA = 0x1908, GL_LUMINANCE = 0x1909, GL_NEAREST = 0x2600, GL_LINEAR = 0x2601,
            GL_TEXTURE_MAG_FILTER = 0x2800, GL_TEXTURE_MIN_FILTER = 0x2801, GL_TEXTURE_WRAP_S = 0x2802,
            GL_TEXTURE_WRAP_T = 0x2803, GL_TEXTURE_BINDING_2D = 0x8069;

    static final Map<Integer, Integer> state = new HashMap<Integer, Integer>();
    private static final Set<Integer> enabled = new HashSet<Integer>();
    private static final Set<Integer> textures = new HashSet<Integer>();
    private static final int[] viewport = new int[4], scissor = new int[4];
    private static final Deque<Matrix4f> modelview = new ArrayDeque<Matrix4f>(), projection = new ArrayDeque<Matrix4f>();
    private static int names;

    static {
        modelview.push(new Matrix4f());
        projection.push(new Matrix4f());
        state.put(GL_MATRIX_MODE, GL_MODELVIEW);
        state.put(GL_UNPACK_ALIGNMENT, 4);
    }

    private GL11() {}

    static synchronized int nextName() { return ++names; }

    /** Checks that a pixel upload carries at least one byte per texel it describes. */
    static void upload(int target, int texels, Buffer pixels) {
        // One buffer element per texel is enough here, where LWJGL counts the bytes that format
        // and type need per texel.
        if (pixels != null && pixels.remaining() < texels) {
            throw new IllegalArgumentException("pixel buffer holds " + pixels.remaining() + " of " + texels + " texels");
        }
    }

    private static Deque<Matrix4f> stack() {
        return state.get(GL_MATRIX_MODE) == GL_PROJECTION ? projection : modelview;
    }

    private static void multiply(Matrix4f m) {
        Matrix4f top = stack().peek();
        Matrix4f.mul(top, m, top);
    }

    public static void glEnable(int cap) { enabled.add(cap); }
    public static void glDisable(int cap) { enabled.remove(cap); }
    public static boolean glIsEnabled(int cap) { return enabled.contains(cap); }
    /**
     * Always reports no error, unlike OpenGL, even after a pop of the last matrix or a bad
     * argument.
     */
    public static int glGetError() { return GL_NO_ERROR; }

    public static int glGenTextures() {
        int id = nextName();
        textures.add(id);
        return id;
    }

    public static void glGenTextures(IntBuffer ids) {
        for (int i = ids.position(); i < ids.limit(); i++) ids.put(i, glGenTextures());
    }

    public static boolean glIsTexture(int texture) { return textures.contains(texture); }
    public static void glDeleteTextures(int texture) { textures.remove(texture); }

    public static void glBindTexture(int target, int texture) {
        if (texture != 0) textures.add(texture);
        state.put(target == GL_TEXTURE_2D ? GL_TEXTURE_BINDING_2D : GL12.GL_TEXTURE_BINDING_3D, texture);
    }

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, ByteBuffer pixels) { upload(target, width * height, pixels); }
    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, IntBuffer pixels) { upload(target, width * height, pixels); }
    public static void glCopyTexSubImage2D(int target, int level, int xOffset, int yOffset, int x, int y, int width, int height) {}
    public static void glTexParameteri(int target, int name, int value) {}
    public static void glTexEnvi(int target, int name, int value) {}
    public static void glTexEnv(int target, int name, FloatBuffer values) {}
    public static void glPixelStorei(int name, int value) { state.put(name, value); }

    public static int glGenLists(int range) {
        // A range of 0 still takes a name, where OpenGL returns 0; display lists share one name
        // counter with textures.
        int first = nextName();
        for (int i = 1; i < range; i++) nextName();
        return first;
    }

    public static void glNewList(int list, int mode) {}
    public static void glEndList() {}
    public static void glCallList(int list) {}
    public static void glDeleteLists(int list, int range) {}

    public static int glGetInteger(int name) {
        Integer value = state.get(name);
        return value == null ? 0 : value;
    }

    public static void glGetInteger(int name, IntBuffer out) {
        int[] source = name == GL_VIEWPORT ? viewport : name == GL_SCISSOR_BOX ? scissor : new int[] {glGetInteger(name)};
        // A short buffer just receives fewer values, where LWJGL throws unless 16 elements remain.
        for (int i = 0; i < source.length && out.position() + i < out.limit(); i++) out.put(out.position() + i, source[i]);
    }

    public static void glGetFloat(int name, FloatBuffer out) {
        if (name == GL_MODELVIEW_MATRIX || name == GL_PROJECTION_MATRIX) {
            int at = out.position();
            (name == GL_MODELVIEW_MATRIX ? modelview : projection).peek().store(out);
            out.position(at);
        } else if (name == GL_FOG_COLOR || name == GL_COLOR_CLEAR_VALUE) {
            float[] color = name == GL_FOG_COLOR ? fog : clear;
            for (int i = 0; i < 4 && out.position() + i < out.limit(); i++) out.put(out.position() + i, color[i]);
        } else if (name == GL_FOG_START || name == GL_FOG_END) {
            out.put(out.position(), name == GL_FOG_START ? fogStart : fogEnd);
        }
    }

    private static final float[] fog = new float[4], clear = new float[4];
    private static float fogStart, fogEnd = 1.0F;

    /**
     * Only the fog colour is kept; any other fog parameter given here is ignored.
     */
    public static void glFog(int name, FloatBuffer values) {
        if (name == GL_FOG_COLOR) for (int i = 0; i < 4; i++) fog[i] = values.get(values.position() + i);
    }

    public static void glFogf(int name, float value) {
        if (name == GL_FOG_START) fogStart = value;
        else if (name == GL_FOG_END) fogEnd = value;
    }

    public static void glViewport(int x, int y, int width, int height) { set(viewport, x, y, width, height); }
    public static void glScissor(int x, int y, int width, int height) { set(scissor, x, y, width, height); }

    private static void set(int[] box, int x, int y, int width, int height) {
        box[0] = x; box[1] = y; box[2] = width; box[3] = height;
    }

    public static void glMatrixMode(int mode) { state.put(GL_MATRIX_MODE, mode); }
    public static void glLoadIdentity() { stack().peek().setIdentity(); }
    public static void glPushMatrix() { stack().push(new Matrix4f(stack().peek())); }
    /**
     * Popping the last matrix does nothing, where OpenGL raises a stack underflow error.
     */
    public static void glPopMatrix() { if (stack().size() > 1) stack().pop(); }

    public static void glLoadMatrix(FloatBuffer m) {
        int at = m.position();
        stack().peek().load(m);
        m.position(at);
    }

    public static void glMultMatrix(FloatBuffer m) {
        int at = m.position();
        Matrix4f other = new Matrix4f();
        other.load(m);
        m.position(at);
        multiply(other);
    }

    public static void glTranslatef(float x, float y, float z) { stack().peek().translate(new Vector3f(x, y, z)); }
    public static void glTranslated(double x, double y, double z) { glTranslatef((float) x, (float) y, (float) z); }
    public static void glScalef(float x, float y, float z) { stack().peek().scale(new Vector3f(x, y, z)); }
    public static void glScaled(double x, double y, double z) { glScalef((float) x, (float) y, (float) z); }

    public static void glRotatef(float angle, float x, float y, float z) {
        stack().peek().rotate((float) Math.toRadians(angle), new Vector3f(x, y, z));
    }

    public static void glRotated(double angle, double x, double y, double z) {
        glRotatef((float) angle, (float) x, (float) y, (float) z);
    }

    public static void glOrtho(double left, double right, double bottom, double top, double near, double far) {
        Matrix4f m = new Matrix4f();
        m.m00 = (float) (2 / (right - left));
        m.m11 = (float) (2 / (top - bottom));
        m.m22 = (float) (-2 / (far - near));
        m.m30 = (float) (-(right + left) / (right - left));
        m.m31 = (float) (-(top + bottom) / (top - bottom));
        m.m32 = (float) (-(far + near) / (far - near));
        multiply(m);
    }

    /**
     * Attribute push and pop save and restore nothing, so capabilities enabled or disabled between
     * them stay that way.
     */
    public static void glPushAttrib(int mask) {}
    public static void glPopAttrib() {}
    public static void glBegin(int mode) {}
    public static void glEnd() {}
    public static void glVertex2d(double x, double y) {}
    public static void glVertex2f(float x, float y) {}
    public static void glVertex2i(int x, int y) {}
    public static void glVertex3d(double x, double y, double z) {}
    public static void glVertex3f(float x, float y, float z) {}
    public static void glTexCoord2d(double u, double v) {}
    public static void glTexCoord2f(float u, float v) {}
    public static void glNormal3f(float x, float y, float z) {}
    public static void glColor3f(float r, float g, float b) {}
    public static void glColor4f(float r, float g, float b, float a) {}
    public static void glColorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void glClearColor(float r, float g, float b, float a) {
        clear[0] = r; clear[1] = g; clear[2] = b; clear[3] = a;
    }
    public static void glBlendFunc(int source, int destination) {}
    public static void glAlphaFunc(int function, float reference) {}
    public static void glDepthFunc(int function) {}
    public static void glDepthMask(boolean flag) {}
}
