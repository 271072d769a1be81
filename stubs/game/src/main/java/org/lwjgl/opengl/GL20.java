package org.lwjgl.opengl;

import java.nio.FloatBuffer;

/**
 * Stand-in for LWJGL 2's GL20. There is no shader compiler without a GL driver: shaders and
 * programs get ids, but compiling and linking report failure with a log that says so.
 */
public final class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30, GL_VERTEX_SHADER = 0x8B31, GL_COMPILE_STATUS = 0x8B81,
            GL_LINK_STATUS = 0x8B82, GL_CURRENT_PROGRAM = 0x8B8D;
    private static final String NO_COMPILER = "no GLSL compiler in the GL stand-in";
    private static final java.util.Set<Integer> programs = new java.util.HashSet<Integer>();

    private GL20() {}

    public static int glCreateShader(int type) { return GL11.nextName(); }
    public static void glShaderSource(int shader, CharSequence source) {}
    public static void glCompileShader(int shader) {}
    public static int glGetShaderi(int shader, int name) { return GL11.GL_FALSE; }
    public static String glGetShaderInfoLog(int shader, int maxLength) { return NO_COMPILER; }
    public static void glDeleteShader(int shader) {}

    public static int glCreateProgram() {
        int id = GL11.nextName();
        programs.add(id);
        return id;
    }

    public static void glAttachShader(int program, int shader) {}
    public static void glLinkProgram(int program) {}
    public static int glGetProgrami(int program, int name) { return GL11.GL_FALSE; }
    public static String glGetProgramInfoLog(int program, int maxLength) { return NO_COMPILER; }
    public static boolean glIsProgram(int program) { return programs.contains(program); }
    public static void glDeleteProgram(int program) { programs.remove(program); }
    public static void glUseProgram(int program) { GL11.state.put(GL_CURRENT_PROGRAM, program); }
    public static int glGetUniformLocation(int program, CharSequence name) { return -1; }
    public static void glUniform1f(int location, float x) {}
    public static void glUniform1i(int location, int x) {}
    public static void glUniform2f(int location, float x, float y) {}
    public static void glUniform3f(int location, float x, float y, float z) {}
    public static void glUniform4f(int location, float x, float y, float z, float w) {}
    public static void glUniformMatrix4(int location, boolean transpose, FloatBuffer matrix) {}
}
