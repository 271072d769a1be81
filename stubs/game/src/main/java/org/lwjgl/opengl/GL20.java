/*
 * Shaders and programs only get names; compiling and linking always succeed and uniform setters
 * store nothing.
 */
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

/**
 * Stand-in for LWJGL 2's GL20. Nothing is drawn, so there is no GLSL compiler: shaders keep their
 * source and compile, programs link, and each uniform name of a program gets a location.
 */
public final class GL20 {
    public static final int GL_FRAGMENT_SHADER = 0x8B30, GL_VERTEX_SHADER = 0x8B31, GL_COMPILE_STATUS = 0x8B81,
            GL_LINK_STATUS = 0x8B82, GL_CURRENT_PROGRAM = 0x8B8D;
    private static final java.util.Set<Integer> programs = new java.util.HashSet<Integer>();
    private static final java.util.Map<String, Integer> uniforms = new java.util.HashMap<String, Integer>();

    private GL20() {}

    public static int glCreateShader(int type) { return GL11.nextName(); }
    public static void glShaderSource(int shader, CharSequence source) {}
    public static void glCompileShader(int shader) {}
    public static int glGetShaderi(int shader, int name) { return 1; }
    public static String glGetShaderInfoLog(int shader, int maxLength) { return ""; }
    public static void glDeleteShader(int shader) {}

    public static int glCreateProgram() {
        int id = GL11.nextName();
        programs.add(id);
        return id;
    }

    public static void glAttachShader(int program, int shader) {}
    public static void glLinkProgram(int program) {}
    public static int glGetProgrami(int program, int name) { return 1; }
    public static String glGetProgramInfoLog(int program, int maxLength) { return ""; }
    public static boolean glIsProgram(int program) { return programs.contains(program); }
    public static void glDeleteProgram(int program) { programs.remove(program); }
    public static void glUseProgram(int program) { GL11.state.put(GL_CURRENT_PROGRAM, program); }

    public static synchronized int glGetUniformLocation(int program, CharSequence name) {
        Integer location = uniforms.get(program + " " + name);
        // Each new program-and-name pair gets the next count, never -1 as real GL gives an unknown
        // uniform.
        if (location == null) uniforms.put(program + " " + name, location = uniforms.size());
        return location;
    }

    public static void glUniform1f(int location, float x) {}
    public static void glUniform1i(int location, int x) {}
    public static void glUniform2f(int location, float x, float y) {}
    public static void glUniform3f(int location, float x, float y, float z) {}
    public static void glUniform4f(int location, float x, float y, float z, float w) {}
    public static void glUniformMatrix4(int location, boolean transpose, FloatBuffer matrix) {}
}
