/*
 * Shows a short view-space effect when the server reports a nearby position. receive checks a VF1
 * line and stores the anchor, capture turns the anchor into view space once, and render draws a
 * cube that moves from there toward a fixed point in front of the view. render does nothing until
 * capture has set captured. The effect belongs to the world and player that received it; valid
 * cancels it when either changes, when client.r is set, when client.w is true, or after three
 * seconds of wall time.
 */
package unnamed;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Short client-side effect triggered by VF1 server messages. */
public final class VeilFishingEffects {
    /**
     * Nanoseconds: 0.4 s of animation, a 3 s wall-clock limit, and at most 50 ms counted per
     * frame.
     */
    private static final long DURATION = 400000000L, MAX_AGE = 3000000000L, MAX_FRAME_STEP = 50000000L;
    private static final FloatBuffer model = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private static long received, lastFrame, elapsed, lastSequence;
    private static fd world; private static dc player;
    private static double x, y, z, vx, vy, vz;
    private static boolean captured;
    public static void clear() { received = lastFrame = elapsed = lastSequence = 0; world = null; player = null; captured = false; }
    public static boolean active() { return received != 0 && elapsed < DURATION && System.nanoTime() - received < MAX_AGE; }

    public static void receive(Minecraft client, String message) {
        // Ignores long messages, and messages that arrive with no world or player, with player.Y
        // at or below zero, or while client.r is set.
        if (message.length() > 119 || client.f == null || client.h == null
                || client.h.Y <= 0 || client.r != null) return;
        try {
            // A limit of -1 keeps empty trailing fields, so the count of six is exact.
            String[] parts = message.split("\\|", -1);
            if (parts.length != 6 || !parts[0].equals("\u00a70VF1") || !parts[1].equals("S")) return;
            // Coordinates arrive as integers in 1/32 units; example: 3200 becomes 100.0.
            long sequence = Long.parseLong(parts[2]); double px = Long.parseLong(parts[3]) / 32.0,
                    py = Long.parseLong(parts[4]) / 32.0, pz = Long.parseLong(parts[5]) / 32.0;
            // The sequence must rise, so a repeated or older message is ignored.
            if (sequence <= lastSequence || sequence <= 0 || Math.abs(px) > 32000000 || Math.abs(pz) > 32000000
                    || py < -64 || py > 320) return;
            double dx = px - client.h.aM, dy = py - client.h.aN, dz = pz - client.h.aO;
            // Compares squared distances, which avoids a square root; only anchors within 72 units
            // are shown.
            if (dx * dx + dy * dy + dz * dz > 72 * 72) return;
            lastSequence = sequence; world = client.f; player = client.h; x = px; y = py + 0.25; z = pz;
            // Clearing captured makes capture read the view again for the new anchor.
            received = System.nanoTime(); lastFrame = elapsed = 0; captured = false;
        } catch (NumberFormatException ignored) {}
    }

    private static boolean valid(Minecraft client) {
        if (!active() || client.f != world || client.h != player || player == null
                || player.Y <= 0 || client.r != null || client.w) { received = 0; return false; }
        return true;
    }

    /** Captures the projection every frame and the anchor's view-space position once. */
    public static void capture(Minecraft client, float partialTicks) {
        if (!valid(client) || client.i == null) return;
        // Only the model transform is frozen, so later camera movement does not drag the cube
        // along.
        projection.clear(); GL11.glGetFloat(2983, projection);
        if (captured) return; model.clear(); GL11.glGetFloat(2982, model);
        // Each camera coordinate is interpolated from bl, bm, bn toward aM, aN, aO by
        // partialTicks, giving the anchor relative to the camera.
        ls camera = client.i; double anchorX = x - (camera.bl + (camera.aM - camera.bl) * partialTicks);
        double anchorY = y - (camera.bm + (camera.aN - camera.bm) * partialTicks);
        double anchorZ = z - (camera.bn + (camera.aO - camera.bn) * partialTicks);
        // Multiplies by the column-major matrix that OpenGL returns, keeping the translation
        // column at indices 12 to 14.
        vx = model.get(0) * anchorX + model.get(4) * anchorY + model.get(8) * anchorZ + model.get(12);
        vy = model.get(1) * anchorX + model.get(5) * anchorY + model.get(9) * anchorZ + model.get(13);
        vz = model.get(2) * anchorX + model.get(6) * anchorY + model.get(10) * anchorZ + model.get(14);
        captured = true;
    }
    /** Draws a dark cube with two white marks that moves from the anchor toward the view, with depth testing off. */
    public static void render(Minecraft client, float partialTicks) {
        if (!valid(client) || !captured || client.d <= 0 || client.e <= 0) return;
        // The first frame only sets lastFrame; example: a 200 ms stall adds only 50 ms.
        long now = System.nanoTime(); if (lastFrame != 0) elapsed += Math.min(Math.max(0, now - lastFrame), MAX_FRAME_STEP); lastFrame = now;
        if (elapsed >= DURATION) { received = 0; return; }
        // t reaches 1 at 320 ms while depth moves from vz to -0.75; example: vz of -10 at t 0.5
        // gives -5.375. Frames at depth -0.34 or more are skipped.
        double t = Math.min(1.0, elapsed / 320000000.0), z = vz * (1 - t) - 0.75 * t; if (z >= -0.34) return;
        // Saves the matrix mode and all attributes so the finally block can restore them.
        int oldMode = GL11.glGetInteger(2976); GL11.glPushAttrib(1048575); GL11.glMatrixMode(5889);
        // Loads the captured projection and an identity model matrix, so the cube is placed
        // directly in view coordinates.
        GL11.glPushMatrix(); projection.position(0); GL11.glLoadMatrix(projection); GL11.glMatrixMode(5888); GL11.glPushMatrix(); GL11.glLoadIdentity();
        try {
            GL11.glViewport(0, 0, client.d, client.e);
            GL11.glDisable(2929); GL11.glDepthMask(false); GL11.glDisable(3553); GL11.glDisable(2912); GL11.glDisable(2896); GL11.glDisable(3042); GL11.glDisable(3008); GL11.glDisable(2884); GL11.glColorMask(true, true, true, true);
            // x and y shrink toward the view axis as t rises.
            GL11.glTranslated(vx * (1 - t), vy * (1 - t), z); GL11.glScaled(0.65, 0.65, 0.65); GL11.glBegin(7);
            GL11.glColor3f(0.032F, 0.032F, 0.032F); vertex(-0.5, -0.5, -0.5); vertex(-0.5, -0.5, 0.5); vertex(-0.5, 0.5, 0.5); vertex(-0.5, 0.5, -0.5);
            GL11.glColor3f(0.022F, 0.022F, 0.022F); vertex(0.5, -0.5, 0.5); vertex(0.5, -0.5, -0.5); vertex(0.5, 0.5, -0.5); vertex(0.5, 0.5, 0.5);
            GL11.glColor3f(0.043F, 0.043F, 0.043F); vertex(-0.5, 0.5, 0.5); vertex(0.5, 0.5, 0.5); vertex(0.5, 0.5, -0.5); vertex(-0.5, 0.5, -0.5);
            GL11.glColor3f(0.008F, 0.008F, 0.008F); vertex(-0.5, -0.5, -0.5); vertex(0.5, -0.5, -0.5); vertex(0.5, -0.5, 0.5); vertex(-0.5, -0.5, 0.5);
            GL11.glColor3f(0.014F, 0.014F, 0.014F); face(-0.5, -0.5, 0.5, 0.5);
            // With depth testing off, the marks stay visible only because they are drawn after the
            // front face.
            GL11.glColor3f(1, 1, 1); face(-0.375, 0, -0.125, 0.125); face(0.125, 0, 0.375, 0.125); GL11.glEnd();
        } finally { GL11.glPopMatrix(); GL11.glMatrixMode(5889); GL11.glPopMatrix(); GL11.glMatrixMode(oldMode); GL11.glPopAttrib(); }
    }

    private static void vertex(double mx, double my, double mz) { GL11.glVertex3d(mx, my, mz); }
    private static void face(double left, double top, double right, double bottom) {
        // Draws a quad in the plane z = 0.5001 from x and y bounds.
        vertex(left, top, 0.5001); vertex(right, top, 0.5001); vertex(right, bottom, 0.5001); vertex(left, bottom, 0.5001);
    }
}
