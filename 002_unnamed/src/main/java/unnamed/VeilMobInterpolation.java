/*
 * Static helpers for collision lookup and per-entity angle fields. collisions() returns no boxes
 * when world.B is set, the entity is not a gs, CubeWire.full() holds and
 * VeilCubeClient.active(world, 0) is true; otherwise it asks world.a. The other two methods act
 * only on non-gs entities whose aI has B set. alignBodyYaw copies aS into H and I, while
 * adjustRemoteBodyYaw steers H and returns a signed walk amount.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import veil.cubic.CubeWire;

public final class VeilMobInterpolation {
    private VeilMobInterpolation() {}

    public static List<?> collisions(fd world, ls entity, eq box) {
        if (world.B && !(entity instanceof gs) && CubeWire.full() && VeilCubeClient.active(world, 0)) {
            return Collections.emptyList();
        }
        return world.a(entity, box);
    }

    public static void alignBodyYaw(ls entity) {
        if (entity == null || entity.aI == null || !entity.aI.B || entity instanceof gs) return;
        entity.H = entity.aS;
        entity.I = entity.aS;
    }

    /**
     * Non-finite inputs fall back to 0 or to the other field before any arithmetic.
     */
    public static float adjustRemoteBodyYaw(ls entity, float move, float limbSwingAmount) {
        if (entity == null || entity.aI == null || !entity.aI.B || entity instanceof gs) {
            return limbSwingAmount;
        }

        float yaw = Float.isFinite(entity.I) ? entity.I : 0F;
        float bodyYaw = Float.isFinite(entity.aS) ? entity.aS : yaw;
        float targetYaw = yaw;
        float animation = Float.isFinite(limbSwingAmount) ? limbSwingAmount : 0F;
        boolean walkingBackwards = false;
        // When X is positive, the target moves 30% of the way from yaw toward bodyYaw.
        if (entity.X > 0F) {
            targetYaw = yaw + wrapDegrees(bodyYaw - yaw) * 0.3F;
        } else if (Float.isFinite(move) && move > 0.04F) {
            double dx = entity.aM - entity.aJ;
            double dz = entity.aO - entity.aL;
            // Heading from the position deltas via atan2, shifted by 90 degrees and taken relative
            // to bodyYaw.
            float turn = wrapDegrees((float) (Math.atan2(dz, dx) * 180D / Math.PI) - 90F - bodyYaw);
            float trajectory;
            // Turns of up to 135 degrees either way follow the path, limited to 50 degrees off
            // bodyYaw.
            if (turn >= -135F && turn <= 135F) {
                turn = turn < -50F ? -50F : turn > 50F ? 50F : turn;
                trajectory = bodyYaw + turn;
            } else {
                // Moving against the facing direction: keep the body and play the walk in reverse.
                walkingBackwards = true;
                trajectory = bodyYaw;
            }
            // Ramps linearly from 0 at move 0.04 to 0.3 at 0.12; for example, move 0.08 gives
            // 0.15.
            float amount = move >= 0.12F ? 0.3F : (move - 0.04F) * 3.7500002F;
            targetYaw = yaw + wrapDegrees(trajectory - yaw) * amount;
        } else {
            float turned = wrapDegrees(bodyYaw - yaw);
            // Standing still, only turns past a 45 degree dead zone pull the target, by a quarter
            // of the excess.
            if (turned > 45F) targetYaw = yaw + (turned - 45F) * 0.25F;
            else if (turned < -45F) targetYaw = yaw + (turned + 45F) * 0.25F;
        }

        float body = wrapDegrees(bodyYaw - targetYaw);
        body = body < -75F ? -75F : body > 75F ? 75F : body;
        // H reaches targetYaw unless that lies more than 75 degrees from bodyYaw, in which case it
        // stops at the limit.
        entity.H = bodyYaw - body;
        // The sign of the result tells the caller whether to play the walk forwards or backwards.
        return walkingBackwards ? -Math.abs(animation) : Math.abs(animation);
    }

    /**
     * Maps to [-180, 180): 190 gives -170, 540 gives -180, and NaN or infinity give 0.
     */
    private static float wrapDegrees(float degrees) {
        if (!Float.isFinite(degrees)) return 0F;
        degrees %= 360F;
        if (degrees < -180F) degrees += 360F;
        if (degrees >= 180F) degrees -= 360F;
        return degrees;
    }
}
