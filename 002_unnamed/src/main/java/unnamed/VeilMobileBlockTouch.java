/*
 * Turns Android screen touches into block mining and placing, reading fixed 12-byte records (int
 * type, float x, float y) appended to a file named by the veil.android.blockTouch property. tick
 * consumes new records and drops touches when the world, player or play state changes; capture
 * reads the current GL matrices and unprojects each touch into a ray, resolving the block it meets
 * within reach. prepare acts only on hits that capture has resolved: a place touch clicks once
 * with button 1, and a mine touch clicks button 0 on first contact and puts its hit in client.y
 * until restore puts back the saved value.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

public final class VeilMobileBlockTouch {
    /**
     * When this property is unset, every public method returns without changing the client's own
     * behaviour.
     */
    private static final String EVENTS = System.getProperty("veil.android.blockTouch");
    private static final int PLACE = 1, MINE = 2, RELEASE = 3, RECORD_SIZE = 12;
    private static RandomAccessFile input;
    /**
     * Set after an I/O failure, which turns off tick and prepare for the rest of the run.
     */
    private static boolean unavailable;
    private static Touch place, mine;
    /**
     * lastMine is the block already clicked in the current mine gesture, so each block gets one
     * click; savedHit holds client.y while prepare has replaced it.
     */
    private static vf lastMine, savedHit;
    private static boolean replacing, manualAttack;
    /**
     * Remembered between ticks to notice a change of client.f or client.h.
     */
    private static fd level;
    private static dc player;
    /**
     * Allocated on the first capture and reused by unproject.
     */
    private static FloatBuffer model, projection, point;
    private static IntBuffer viewport;

    private VeilMobileBlockTouch() {}

    public static long mouseInputWindow(Minecraft client) {
        return EVENTS == null || !client.N || client.r != null ? 200L : Long.MAX_VALUE;
    }

    public static void tick(Minecraft client) {
        if (EVENTS == null || unavailable) return;
        // Touches from a previous world or player, or from while not playing, are discarded.
        boolean same = level == client.f && player == client.h, playing = playing(client);
        if (!same || !playing) { mine = null; place = null; lastMine = null; }
        level = client.f; player = client.h;
        // Records are still read when not current, so stale ones are consumed rather than replayed
        // later.
        readEvents(same && playing);
    }

    private static boolean playing(Minecraft client) {
        return client.N && client.r == null && client.h != null && client.f != null;
    }

    public static boolean prepare(Minecraft client, boolean attack) {
        if (EVENTS == null || unavailable || !playing(client)) return attack;
        manualAttack = attack;
        // A real attack ends the touch mining gesture, so the next touch on a block clicks again.
        if (attack) { lastMine = null; return true; }
        if (place != null && place.resolved) {
            iz stack = client.h.c.b();
            // Clicks only when stack.c indexes a non-null entry of uu.m and canPlace confirms the
            // support block is unchanged; place is cleared either way.
            if (stack != null && stack.c > 0 && stack.c < uu.m.length
                    && uu.m[stack.c] != null && canPlace(client.f, place.hit, place.supportId))
                click(client, place.hit, 1);
            place = null;
        }
        if (mine == null || mine.hit == null || client.r != null) { lastMine = null; return false; }
        vf hit = mine.hit;
        // When the world reports id 0 at the hit, lastMine is reset so a new block there is
        // clicked again.
        if (client.f.a(hit.b, hit.c, hit.d) == 0) { lastMine = null; return false; }
        if (!sameBlock(lastMine, hit)) click(client, hit, 0); // First contact with this block only.
        // restore must follow, or client.y keeps the touch hit.
        lastMine = hit; savedHit = client.y; client.y = hit; replacing = true;
        return true;
    }

    public static vf highlight(Minecraft client) {
        if (EVENTS == null || manualAttack || mine == null || client.r != null || !client.N) return client.y;
        // Null until the touched block has had its first click.
        return mine.hit != null && sameBlock(lastMine, mine.hit) ? mine.hit : null;
    }

    public static void restore(Minecraft client) {
        if (!replacing) return;
        client.y = savedHit; savedHit = null; replacing = false;
    }

    public static void capture(Minecraft client, float delta) {
        if (EVENTS == null || (place == null && mine == null) || client.r != null
                || client.i == null || client.h == null || client.f == null
                || client.d <= 0 || client.e <= 0) return;
        if (model == null) {
            model = BufferUtils.createFloatBuffer(16);
            projection = BufferUtils.createFloatBuffer(16);
            point = BufferUtils.createFloatBuffer(3);
            viewport = BufferUtils.createIntBuffer(4);
        }
        model.clear(); projection.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, model);
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projection);
        // Viewport starts at 0,0 and spans client.d by client.e.
        viewport.put(0, 0).put(1, 0).put(2, client.d).put(3, client.e);
        bt eye = client.h.e(delta);
        ls view = client.i;
        // Camera position interpolated for this frame.
        bt origin = bt.b(
                view.bl + (view.aM - view.bl) * delta,
                view.bm + (view.aN - view.bm) * delta,
                view.bn + (view.aO - view.bn) * delta);
        // A place touch is resolved once; a mine touch is resolved every frame, so a moving camera
        // retargets it.
        if (place != null && !place.resolved) resolve(client, eye, origin, place);
        if (mine != null) resolve(client, eye, origin, mine);
    }

    private static void resolve(Minecraft client, bt eye, bt camera, Touch target) {
        target.resolved = true; target.hit = null;
        // Touch y counts from the top and GL window y from the bottom: y 0.25 on a height of 800
        // gives 600.
        float x = target.x * client.d, y = (1f - target.y) * client.e;
        // Depth 0 and depth 0.8 give two points whose difference is the ray direction.
        if (!unproject(x, y, 0f)) return;
        float startX = point.get(0), startY = point.get(1), startZ = point.get(2);
        if (!unproject(x, y, .8f)) return;
        double dx = point.get(0) - startX, dy = point.get(1) - startY, dz = point.get(2) - startZ;
        bt start = camera.c(startX, startY, startZ);
        target.hit = blockAlongRay(client.f, eye, start, dx, dy, dz, client.c.b(), target.placement);
        if (target.placement && target.hit != null) {
            // The block id is kept so canPlace can tell whether the block changed before the
            // click.
            vf hit = target.hit; target.supportId = client.f.a(hit.b, hit.c, hit.d);
        }
    }

    /** Casts the finger ray against the block boxes, limited to the reach around the eye. */
    static vf blockAlongRay(fd level, bt eye, bt start, double dx, double dy, double dz, double reach, boolean placement) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero, NaN or infinite length returns null.
        if (!(length > 0) || Double.isInfinite(length)) return null;
        dx /= length; dy /= length; dz /= length;
        double ox = start.a - eye.a, oy = start.b - eye.b, oz = start.c - eye.c;
        double projected = ox * dx + oy * dy + oz * dz;
        // Solves |o + t·d| = reach for the unit direction d, with o the start relative to the eye;
        // with start at the eye and reach 5, root is 25 and enter is 5.
        double root = reach * reach - (ox * ox + oy * oy + oz * oz) + projected * projected;
        if (!(root >= 0)) return null;
        double enter = Math.sqrt(root) - projected;
        // A non-positive enter means the start already lies beyond reach.
        if (!(enter > 0)) return null;
        // Trace only up to where the ray leaves the reach sphere around the eye.
        vf hit = level.a(start, start.c(enter * dx, enter * dy, enter * dz), false, placement);
        // The hit must still be within reach squared, with a 1e-6 tolerance.
        return hit != null && hit.a == jg.a && hit.f.c(eye) <= reach * reach + 1e-6 ? hit : null;
    }

    static boolean canPlace(fd level, vf hit, int id) {
        // Face index hit.e must be 0 to 5 and the id positive.
        if (hit == null || hit.a != jg.a || hit.e < 0 || hit.e > 5 || id <= 0) return false;
        int x = hit.b, y = hit.c, z = hit.d;
        if (level.a(x, y, z) != id || uu.m[id] == null
                || uu.m[id].e(level, x, y, z) == null) return false;
        // Steps one block toward the face: face 1 on (3,64,7) checks (3,65,7).
        switch (hit.e) {
        case 0: y--; break; case 1: y++; break; case 2: z--; break;
        case 3: z++; break; case 4: x--; break; case 5: x++; break;
        }
        return !(uu.m[level.a(x, y, z)] instanceof wb);
    }

    private static boolean unproject(float x, float y, float depth) {
        point.clear(); return GLU.gluUnProject(x, y, depth, model, projection, viewport, point);
    }

    private static Method click;

    private static void click(Minecraft client, vf hit, int button) {
        vf old = client.y; client.y = hit;
        try {
            // The reflective lookup is cached after its first use.
            if (click == null) { click = Minecraft.class.getDeclaredMethod("a", int.class); click.setAccessible(true); }
            // Runs Minecraft's own click handling against the given target.
            click.invoke(client, button);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Could not run the normal touch block action", error);
        }
        finally { client.y = old; }
    }

    private static boolean sameBlock(vf left, vf right) {
        // Only left is null-checked; right must be non-null.
        return left != null && left.b == right.b && left.c == right.c && left.d == right.d;
    }

    private static void readEvents(boolean currentFrame) {
        try {
            // Opened once and kept open; the file pointer persists, so each tick reads only
            // records appended since.
            if (input == null) input = new RandomAccessFile(EVENTS, "r");
            long length = input.length();
            // A partial trailing record waits for a later tick: with length 30, records at 0 and
            // 12 are read and the loop stops at 24.
            while (input.getFilePointer() <= length - RECORD_SIZE) {
                int type = input.readInt(); float x = input.readFloat(), y = input.readFloat();
                if (!currentFrame) continue;
                if (type == RELEASE) { mine = null; lastMine = null; continue; }
                // Coordinates outside 0 to 1, or NaN, are skipped.
                if (!(x >= 0 && x <= 1 && y >= 0 && y <= 1)) continue;
                // A newer touch replaces a pending one of the same kind.
                if (type == PLACE) place = new Touch(x, y, true);
                if (type == MINE) { mine = new Touch(x, y, false); lastMine = null; }
            }
        } catch (IOException error) {
            unavailable = true;
            System.err.println("Could not read Android block touches: " + error);
        }
    }

    private static final class Touch {
        final float x, y; final boolean placement; boolean resolved; vf hit; int supportId;
        Touch(float x, float y, boolean placement) { this.x = x; this.y = y; this.placement = placement; }
    }
}
