/*
 * On touch devices, sets input.d when a short probe in the movement direction hits something while
 * the raised box above and ahead is clear.
 */
package unnamed;

import net.minecraft.client.Minecraft;

/** Jumps automatically over obstacles when moving with touch controls. */
public final class VeilMobileMovement {
    private static final boolean TOUCH = Boolean.getBoolean("veil.android.touch");

    private VeilMobileMovement() { }

    public static void autoJump(Minecraft client, dc player) {
        uo input = player.a;
        // Needs no screen, client.N true, input.e and input.d unset, and player.a false for ln.g
        // and ln.h.
        if (!TOUCH || client.h != player || client.r != null || !client.N
                || client.f == null || !player.aX || !player.aY
                || player.Y <= 0 || input.e || input.d
                || player.a(ln.g) || player.a(ln.h)) return;

        double length = Math.hypot(input.a, input.b);
        // Stick input below 0.1 is ignored.
        if (length < 0.1) return;
        // Probe a short step in the direction of movement.
        double speed = 0.32;
        // Scales the probe to 0.32 regardless of input size: input (1,0) at yaw 0 gives dx 0.32,
        // dz 0.
        double scale = speed / length;
        double yaw = Math.toRadians(player.aS);
        double dx = (input.a * Math.cos(yaw) - input.b * Math.sin(yaw)) * scale;
        double dz = (input.b * Math.cos(yaw) + input.a * Math.sin(yaw)) * scale;
        eq box = player.aW;
        // An empty box one probe ahead means nothing to jump over.
        if (clear(client.f, player, box, dx, 0, dz)) return;
        // The whole raised box must be clear, both above and ahead.
        if (!clear(client.f, player, box, 0, 1.01, 0) || !clear(client.f, player, box, dx, 1.01, dz)) return;
        input.d = true;
    }

    private static boolean clear(fd world, dc player, eq box, double dx, double dy, double dz) {
        return world.a(player, eq.b(
                box.a + dx, box.b + dy, box.c + dz,
                box.d + dx, box.e + dy, box.f + dz)).isEmpty();
    }
}
