/*
 * Keeps entities within a border limit and draws mist along a square border centred on the origin.
 * clampX and clampZ clamp a requested coordinate to half of DenseFogZone.worldSize(), and post a
 * throttled notice when the entity is its own client's mc.h. capture() stores the modelview and
 * projection matrices earlier in the frame. render() reuses them if minecraft.f is still the same
 * object, and otherwise reads them again. render() first tries the shader pass, which needs OpenGL
 * 2.0 and a copy of the scene depth, and draws blended slabs when that pass returns false; a
 * shader or texture failure keeps the slabs for the rest of the run.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.vector.Matrix4f;

import veil.border.BorderMath;
import veil.zone.DenseFogZone;

/**
 * Mist along the square world border.  With shaders available it is drawn as a full-screen pass
 * against a copy of the scene depth; otherwise stacked translucent slabs are drawn on each side.
 */
public final class VeilWorldBorder {
    /**
     * Camera distance from the border below which mist is drawn; at 48 or more, capture and render
     * return early.
     */
    private static final double RANGE = 48.0D;
    /**
     * Width of the fade band: intensity is smooth((RANGE - distance) / FADE_START), so it is 0 at
     * distance 48, 0.5 at 36 and full at 24 or closer.
     */
    private static final double FADE_START = 24.0D;
    private static final int FOG_LAYERS = 32;
    /**
     * Half the thickness of the mist band around the border line, used as the shader's halfWidth
     * and to spread the slabs over radius - 2 to radius + 2.
     */
    private static final double FOG_HALF_WIDTH = 2.0D;

    /**
     * Matrices shared by capture, the shader pass and the fallback; readMatrices refills them and
     * readers rewind them first.
     */
    private static final FloatBuffer WORLD_CAMERA = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer WORLD_PROJECTION = BufferUtils.createFloatBuffer(16);
    /**
     * Inverse of projection times modelview, uploaded as the clipToWorld uniform.
     */
    private static final FloatBuffer CLIP_TO_WORLD = BufferUtils.createFloatBuffer(16);
    /**
     * Scratch buffers for glGet queries; only the first three fog colour values and the first four
     * viewport values are read.
     */
    private static final FloatBuffer FOG_COLOR = BufferUtils.createFloatBuffer(16);
    private static final IntBuffer VIEWPORT = BufferUtils.createIntBuffer(16);

    private static final String VERTEX =
            "#version 120\n" +
            "void main() { gl_Position = gl_Vertex; }\n";
    /**
     * Each fragment rebuilds the scene point behind it from the copied depth, in the frame of the
     * captured modelview, and adds origin.xz to get world xz. beyond is the square signed
     * distance, the larger of |x| - radius and |z| - radius, which is negative inside. Fragments
     * more than halfWidth + 0.2 inside are discarded. Opacity ramps from -halfWidth to +halfWidth,
     * with the start shifted by the drift wave. It then fades to nothing within 1.6 of the eye and
     * is scaled by strength.
     */
    private static final String FRAGMENT =
            "#version 120\n" +
            "uniform sampler2D depthTexture;\n" +
            "uniform mat4 clipToWorld;\n" +
            "uniform vec4 viewport;\n" +
            "uniform vec3 origin, eye, fogColor;\n" +
            "uniform float radius, halfWidth, strength, time;\n" +
            "void main() {\n" +
            "    vec2 uv = (gl_FragCoord.xy - viewport.xy) / viewport.zw;\n" +
            "    float depth = texture2D(depthTexture, uv).r;\n" +
            "    vec4 hit = clipToWorld * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);\n" +
            "    vec3 point = hit.xyz / hit.w;\n" +
            "    vec2 distances = abs(point.xz + origin.xz) - radius;\n" +
            "    float beyond = max(distances.x, distances.y);\n" +
            "    if (beyond <= -halfWidth - 0.2) discard;\n" +

            // The drift pattern is sampled where the view ray enters the border region.
            "    vec2 ray = point.xz - eye.xz;\n" +
            "    vec2 entry = (radius - sign(ray) * (origin.xz + eye.xz)) / max(abs(ray), vec2(0.0001));\n" +
            "    vec3 mist = origin + mix(eye, point, clamp(min(entry.x, entry.y), 0.0, 1.0));\n" +
            "    float drift = sin(mist.x * 0.16 + mist.z * 0.11 + time) * sin(mist.y * 0.19 - time);\n" +
            "    float opacity = smoothstep(-halfWidth + drift * 0.2, halfWidth, beyond);\n" +
            "    opacity *= smoothstep(0.05, 1.6, length(point - eye)) * strength;\n" +
            "    gl_FragColor = vec4(fogColor, opacity);\n" +
            "}\n";

    /**
     * Set by capture and cleared by every render call, so a capture serves at most the next
     * render.
     */
    private static boolean cameraCaptured;
    /**
     * Holds minecraft.f at capture time; render uses the captured matrices only while minecraft.f
     * is still this same object.
     */
    private static fd capturedWorld;
    /**
     * Once true, the shader path is skipped for good and every render draws slabs.
     */
    private static boolean shaderUnavailable;
    /**
     * Linked program handle, 0 until built; the location fields from depthSampler to time are read
     * from it after each link.
     */
    private static int program;
    /**
     * Depth copy texture; width and height record its allocated size so bindDepthTexture can reuse
     * it.
     */
    private static int depthTexture;
    private static int width;
    private static int height;
    private static int depthSampler;
    private static int transform;
    private static int viewport;
    private static int origin;
    private static int eye;
    private static int fogColor;
    private static int radius;
    private static int halfWidth;
    private static int strength;
    private static int time;
    /**
     * nanoTime of the last notice; 0 means none has been shown yet.
     */
    private static long lastContactNotice;

    private VeilWorldBorder() {
    }

    // --- Collision. ---
    public static double clampX(sn entity, double x) {
        double limit = collisionRadius(entity);
        // collisionRadius returns 0 to mean no border, so nothing is clamped.
        if (limit == 0.0D) {
            return x;
        }
        double clamped = BorderMath.limit(entity.aW.a, entity.aW.d, x, limit);
        // Only an actual clamp counts as contact; aP is zeroed here, as aR is in clampZ.
        if (clamped != x) {
            entity.aP = 0.0D;
            contactNotice(entity, x);
        }
        return clamped;
    }

    /**
     * Same as clampX for Z, using aW.c and aW.f and zeroing aR.
     */
    public static double clampZ(sn entity, double z) {
        double limit = collisionRadius(entity);
        if (limit == 0.0D) {
            return z;
        }
        double clamped = BorderMath.limit(entity.aW.c, entity.aW.f, z, limit);
        if (clamped != z) {
            entity.aR = 0.0D;
            contactNotice(entity, z);
        }
        return clamped;
    }

    private static double collisionRadius(sn entity) {
        // Returns 0 when VeilSurvivalClient.active(entity.aI) is false; otherwise returns half the
        // world size, e.g. 100 for a size of 200.
        return !VeilSurvivalClient.active(entity.aI) ? 0.0D : DenseFogZone.worldSize() / 2.0D;
    }

    private static void contactNotice(sn entity, double requested) {
        // Only a dc whose mc is set, whose mc.h is this entity and whose mc.v exists gets the
        // notice; a requested coordinate of exactly 0 is ignored.
        if (requested == 0.0D || !(entity instanceof dc) || ((dc) entity).mc == null
                || ((dc) entity).mc.h != entity || ((dc) entity).mc.v == null) {
            return;
        }
        long now = System.nanoTime();
        // Allows one notice per 2 seconds of nanoTime; the 0 check lets the first notice through.
        if (lastContactNotice != 0L && now - lastContactNotice < 2000000000L) {
            return;
        }
        lastContactNotice = now;
        ((dc) entity).mc.v.a("Дальше туман не пускает.");
    }

    // --- Rendering. ---
    /**
     * Records the world matrices while the camera is near the border, so that render() can use
     * them instead of reading them again later in the frame.
     */
    public static void capture(Minecraft minecraft, float partialTick) {
        // Cleared first, so an early return never leaves stale matrices for render.
        cameraCaptured = false;
        if (!active(minecraft)) {
            return;
        }

        sn entity = minecraft.i;
        double x = entity.aJ + (entity.aM - entity.aJ) * partialTick;
        double z = entity.aL + (entity.aO - entity.aL) * partialTick;
        // Beyond RANGE, render returns before using matrices, so none are read.
        if (edgeDistance(x, z, DenseFogZone.worldSize() / 2.0D) >= RANGE) {
            return;
        }

        readMatrices();
        capturedWorld = minecraft.f;
        cameraCaptured = true;
    }

    public static void render(Minecraft minecraft, float partialTick) {
        // Captured matrices count only if capture ran since the last render and minecraft.f is
        // unchanged; the flag is reset at once so each capture is used once.
        boolean worldPassCaptured = minecraft != null && cameraCaptured && (capturedWorld == minecraft.f);
        cameraCaptured = false;
        if (!active(minecraft)) {
            return;
        }

        // Interpolated position of the camera entity.
        sn entity = minecraft.i;
        double cameraX = entity.aJ + (entity.aM - entity.aJ) * partialTick;
        double cameraY = entity.aK + (entity.aN - entity.aK) * partialTick;
        double cameraZ = entity.aL + (entity.aO - entity.aL) * partialTick;
        double borderRadius = DenseFogZone.worldSize() / 2.0D;
        double distance = edgeDistance(cameraX, cameraZ, borderRadius);
        if (distance >= RANGE) {
            return;
        }

        float intensity = (float) smooth((RANGE - distance) / FADE_START);
        // Without a valid capture, render reads the matrices that are current at this point.
        if (!worldPassCaptured) {
            readMatrices();
        }

        FOG_COLOR.clear();
        // The mist takes the current GL fog colour so it matches the scene's fog.
        GL11.glGetFloat(GL11.GL_FOG_COLOR, FOG_COLOR);
        float red = FOG_COLOR.get(0), green = FOG_COLOR.get(1), blue = FOG_COLOR.get(2);

        // Every state change below is undone by the pop in finally.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // The mist writes no depth, so it never hides geometry drawn later.
            GL11.glDepthMask(false);

            if (!renderDepthFog(cameraX, cameraY, cameraZ, borderRadius, intensity, red, green, blue)) {
                renderLayeredFog(cameraX, cameraY, cameraZ, borderRadius, intensity, red, green, blue);
            }
        } finally {
            GL11.glPopAttrib();
        }
    }

    private static boolean active(Minecraft minecraft) {
        // Also requires a nonzero world size, which rules out a zero border radius.
        return minecraft != null && minecraft.i != null
                && VeilSurvivalClient.active(minecraft.f) && DenseFogZone.worldSize() != 0;
    }

    private static double edgeDistance(double x, double z, double borderRadius) {
        // Distance from the square border on either side: the radius minus the larger of |x| and
        // |z|, taken as an absolute value. With radius 100, both (80, -90) and (110, 0) give 10.
        return Math.abs(borderRadius - Math.max(Math.abs(x), Math.abs(z)));
    }

    /**
     * Clamps to [0, 1] and applies 3t² - 2t³, so 0.5 maps to 0.5 and 0.25 maps to 0.15625.
     */
    private static double smooth(double value) {
        double clamped = Math.min(1.0D, Math.max(0.0D, value));
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }

    private static void readMatrices() {
        WORLD_CAMERA.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, WORLD_CAMERA);
        WORLD_PROJECTION.clear();
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, WORLD_PROJECTION);
    }

    private static boolean renderDepthFog(double cameraX, double cameraY, double cameraZ,
            double borderRadius, float intensity, float red, float green, float blue) {
        if (!prepareShader()) {
            return false;
        }

        VIEWPORT.clear();
        GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT);
        int viewportX = VIEWPORT.get(0), viewportY = VIEWPORT.get(1),
                viewportWidth = VIEWPORT.get(2), viewportHeight = VIEWPORT.get(3);
        // A zero-sized viewport can neither be copied nor used to scale uv, so the fallback runs.
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return false;
        }

        // Matrix4f.load reads from the buffer's position, so both buffers are rewound first.
        WORLD_CAMERA.rewind();
        WORLD_PROJECTION.rewind();
        Matrix4f cameraInverse = (Matrix4f) new Matrix4f().load(WORLD_CAMERA);
        Matrix4f projectionInverse = (Matrix4f) new Matrix4f().load(WORLD_PROJECTION);
        // A singular matrix makes invert return null, so clip coordinates cannot be mapped back
        // and the fallback runs.
        if (cameraInverse.invert() == null || projectionInverse.invert() == null) {
            return false;
        }
        CLIP_TO_WORLD.clear();
        // inverse(modelview) × inverse(projection) equals inverse(projection × modelview), which
        // maps clip coordinates back into the modelview's input frame; flip readies the buffer for
        // upload.
        Matrix4f.mul(cameraInverse, projectionInverse, null).store(CLIP_TO_WORLD);
        CLIP_TO_WORLD.flip();

        // The program, the active unit and unit 0's binding are saved here and restored in
        // finally.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            boolean textureAllocated = bindDepthTexture(viewportWidth, viewportHeight);
            // Copies the viewport's depth buffer into the bound depth texture, which the shader
            // samples at uv in [0, 1].
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, viewportX, viewportY,
                    viewportWidth, viewportHeight);
            // Errors are checked only after a new allocation; a failure there deletes the texture
            // and disables the shader path for good.
            if (textureAllocated) {
                int error = GL11.glGetError();
                if (error != GL11.GL_NO_ERROR) {
                    System.err.println("World border depth texture: OpenGL error " + error);
                    GL11.glDeleteTextures(depthTexture);
                    depthTexture = 0;
                    shaderUnavailable = true;
                    return false;
                }
            }

            // The shader compares against the copied depth itself, so the depth test is off.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL20.glUseProgram(program);
            GL20.glUniform1i(depthSampler, 0);
            GL20.glUniformMatrix4(transform, false, CLIP_TO_WORLD);
            GL20.glUniform4f(viewport, viewportX, viewportY, viewportWidth, viewportHeight);
            // Camera height reduced by the period of the vertical drift wave keeps the shader's
            // sine arguments small.
            float phase = (float) Math.IEEEremainder(cameraY, 33.06939635357677D);
            GL20.glUniform3f(origin, (float) cameraX, phase, (float) cameraZ);
            // The translation part of the inverted modelview is the eye position in the same frame
            // as point, used for the entry ray and the near fade.
            GL20.glUniform3f(eye, cameraInverse.m30, cameraInverse.m31, cameraInverse.m32);
            GL20.glUniform3f(fogColor, red, green, blue);
            GL20.glUniform1f(radius, (float) borderRadius);
            GL20.glUniform1f(halfWidth, (float) FOG_HALF_WIDTH);
            GL20.glUniform1f(strength, intensity);
            // Taking the nanoTime remainder keeps the time uniform bounded, so its float value
            // keeps its precision as the game runs.
            GL20.glUniform1f(time,
                    (float) ((System.nanoTime() % 120000000000L) * 5.235987755982989E-11D));

            // The pass-through vertex shader leaves these clip-space corners as they are, so the
            // quad covers the viewport and every pixel runs the fragment shader.
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2f(-1.0F, -1.0F);
            GL11.glVertex2f(1.0F, -1.0F);
            GL11.glVertex2f(1.0F, 1.0F);
            GL11.glVertex2f(-1.0F, 1.0F);
            GL11.glEnd();
            return true;
        } finally {
            GL20.glUseProgram(oldProgram);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
            GL13.glActiveTexture(oldActiveTexture);
        }
    }

    private static boolean prepareShader() {
        // shaderUnavailable makes any failure permanent, so a broken build is not retried each
        // frame.
        if (shaderUnavailable || !GLContext.getCapabilities().OpenGL20) {
            return false;
        }
        // glIsProgram triggers a rebuild when the stored handle no longer names a program.
        if (program != 0 && GL20.glIsProgram(program)) {
            return true;
        }

        int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        if (vertex != 0 && fragment != 0) {
            program = GL20.glCreateProgram();
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
        }
        // Attached shaders can be deleted after linking; the program keeps what it needs.
        if (vertex != 0) {
            GL20.glDeleteShader(vertex);
        }
        if (fragment != 0) {
            GL20.glDeleteShader(fragment);
        }
        if (program == 0 || GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            if (program != 0) {
                System.err.println("World border fog program: " + GL20.glGetProgramInfoLog(program, 2048));
                GL20.glDeleteProgram(program);
                program = 0;
            }
            shaderUnavailable = true;
            return false;
        }

        // Locations are read after each link; a uniform the compiler dropped yields -1, and
        // glUniform calls ignore that location.
        depthSampler = GL20.glGetUniformLocation(program, "depthTexture");
        transform = GL20.glGetUniformLocation(program, "clipToWorld");
        viewport = GL20.glGetUniformLocation(program, "viewport");
        origin = GL20.glGetUniformLocation(program, "origin");
        eye = GL20.glGetUniformLocation(program, "eye");
        fogColor = GL20.glGetUniformLocation(program, "fogColor");
        radius = GL20.glGetUniformLocation(program, "radius");
        halfWidth = GL20.glGetUniformLocation(program, "halfWidth");
        strength = GL20.glGetUniformLocation(program, "strength");
        time = GL20.glGetUniformLocation(program, "time");
        return true;
    }

    /**
     * Returns the shader handle, or 0 after logging and deleting it on a failed compile;
     * prepareShader treats 0 as failure.
     */
    private static int compile(int type, String source) {
        int compiled = GL20.glCreateShader(type);
        GL20.glShaderSource(compiled, source);
        GL20.glCompileShader(compiled);
        if (GL20.glGetShaderi(compiled, GL20.GL_COMPILE_STATUS) != GL11.GL_FALSE) {
            return compiled;
        }
        System.err.println("World border fog shader: " + GL20.glGetShaderInfoLog(compiled, 2048));
        GL20.glDeleteShader(compiled);
        return 0;
    }

    /**
     * Binds the depth texture, reusing it only when the size matches.  Returns true when a new
     * texture was allocated.
     */
    private static boolean bindDepthTexture(int viewportWidth, int viewportHeight) {
        // Reuses the texture only if it still exists and matches the viewport size, so the copy
        // always has room for the full viewport; a resize deletes it and allocates a new one.
        if (depthTexture != 0 && GL11.glIsTexture(depthTexture)) {
            if (viewportWidth == width && viewportHeight == height) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
                return false;
            }
            GL11.glDeleteTextures(depthTexture);
        }

        depthTexture = GL11.glGenTextures();
        width = viewportWidth;
        height = viewportHeight;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTexture);
        // Nearest filtering returns raw depths without blending neighbours, and clamping keeps
        // edge lookups in range.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24,
                viewportWidth, viewportHeight, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_UNSIGNED_INT,
                (ByteBuffer) null);
        return true;
    }

    /** Fallback: stacked translucent slabs whose blended alphas add up to the target strength. */
    private static void renderLayeredFog(double cameraX, double cameraY, double cameraZ,
            double borderRadius, float intensity, float red, float green, float blue) {
        int matrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        WORLD_PROJECTION.rewind();
        // Slabs use the same captured or freshly read matrices as the shader pass.
        GL11.glLoadMatrix(WORLD_PROJECTION);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try {
            WORLD_CAMERA.rewind();
            GL11.glLoadMatrix(WORLD_CAMERA);
            // Vertices are given in world units, so they are shifted by the camera position before
            // the captured modelview applies.
            GL11.glTranslated(-cameraX, -cameraY, -cameraZ);
            // The depth test hides the slabs behind blocks that have already been drawn.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glBegin(GL11.GL_QUADS);

            // After blending layers with alphas a, coverage is 1 - Π(1 - a). Choosing alpha =
            // (target - previous) / (1 - previous) raises coverage from previous to target. For
            // example, previous 0.2 and target 0.5 give alpha 0.375, and 1 - 0.8 × 0.625 = 0.5.
            double previous = 0.0D;
            for (int layer = 1; layer <= FOG_LAYERS; layer++) {
                double normalized = layer / (double) FOG_LAYERS;
                double target = intensity * smooth(normalized);
                // Positions run from radius - 1.875 at layer 1 to radius + 2 at layer 32, in steps
                // of 0.125.
                double coordinate = borderRadius + FOG_HALF_WIDTH * (2.0D * normalized - 1.0D);
                float alpha = (float) ((target - previous) / (1.0D - previous));
                GL11.glColor4f(red, green, blue, alpha);
                // Each side's slab is drawn only while the camera is on its inner side.
                if (cameraX < coordinate) {
                    fogSlice(true, coordinate, cameraY);
                }
                if (cameraX > -coordinate) {
                    fogSlice(true, -coordinate, cameraY);
                }
                if (cameraZ < coordinate) {
                    fogSlice(false, coordinate, cameraY);
                }
                if (cameraZ > -coordinate) {
                    fogSlice(false, -coordinate, cameraY);
                }
                // After the last layer, total coverage equals intensity.
                previous = target;
            }
            GL11.glEnd();
        } finally {
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(matrixMode);
        }
    }

    private static void fogSlice(boolean xFixed, double coordinate, double cameraY) {
        // Each quad spans -side to side along the other axis, meeting the perpendicular slabs at
        // the corners, and reaches 1024 above and below the camera.
        double side = Math.abs(coordinate);
        double startY = cameraY - 1024.0D;
        double finishY = cameraY + 1024.0D;
        vertex(xFixed, coordinate, -side, startY);
        vertex(xFixed, coordinate, side, startY);
        vertex(xFixed, coordinate, side, finishY);
        vertex(xFixed, coordinate, -side, finishY);
    }

    private static void vertex(boolean xFixed, double coordinate, double side, double y) {
        // With xFixed, coordinate goes on X and side on Z; otherwise the two swap.
        GL11.glVertex3d(xFixed ? coordinate : side, y, xFixed ? side : coordinate);
    }
}
