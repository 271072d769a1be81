/*
 * Holds client-side state for a survival mode that the server switches on and off with prefixed
 * chat messages. The current Minecraft, world, player and connection live in static fields, and
 * context() resets them whenever any of them changes. tick() collects light sources from the item
 * stacks of entities of type gs within 48 blocks of mc.h, with at most 16 sources. It rebuilds
 * each LightField when the source moves or the field is marked dirty, and publishes the array
 * renderSources that dynamic, lantern and brightness read. Rendering hooks blacken clear and fog
 * colours, pull fog distances toward the dense fog zone, draw on-screen notices and beam fog, and
 * play a warning sound through reflection. rebuildChunks spreads chunk rebuilds over frames, using
 * a budget that frame() resets.
 */
package unnamed;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

import paulscode.sound.SoundSystem;

import veil.cubic.CubeWire;
import veil.survival.LanternRules;
import veil.survival.LightField;
import veil.survival.LightRules;
import veil.zone.DenseFogZone;

public final class VeilSurvivalClient {
    private VeilSurvivalClient() {}

    /**
     * The Minecraft last passed to context(); a different instance resets every piece of mode
     * state.
     */
    private static Minecraft mc;
    private static fd world;
    private static dc player;
    /**
     * Taken from ((tk) mc.h).bN when a world exists; receive() ignores prefixed messages whose
     * source is not this connection.
     */
    private static nb connection;
    /**
     * Set by the activation message or testing(); cleared by the deactivation message, or by
     * context() when the Minecraft or connection changes or there is no world.
     */
    private static boolean enabled;
    /**
     * Created lazily and shared, so every substitution by handItem returns this same instance.
     */
    private static iz submergedHand;
    /**
     * Highest warning number accepted. A warning must exceed it, but a cancel only needs to match
     * it, so repeats are dropped and a cancel stops the warning it names. With lastWarning 5, W|5
     * is ignored, W|6 plays, and then C|6 stops it.
     */
    private static long lastWarning;
    /**
     * Hysteresis for the fog notice: disarmed when it shows, re-armed only once the fog weight
     * falls to 0.02 or below, so the notice appears once per entry into the zone.
     */
    private static boolean fogNoticeArmed = true;
    /**
     * System.nanoTime() deadline until which renderWaterNotice draws the fog notice.
     */
    private static long fogNoticeUntil;
    private static final String FOG_NOTICE = "Туман здесь становится гуще";

    public static boolean active() {
        return enabled && world != null;
    }

    /**
     * Also requires the queried world to be the cached one and its t.g to be 0; every per-world
     * hook below goes through this.
     */
    public static boolean active(fd candidate) {
        return active() && world == candidate && candidate.t.g == 0;
    }

    /**
     * Runs context() first because it may clear enabled; setting the flag afterwards makes the
     * value stick.
     */
    public static void testing(Minecraft candidate, boolean testingEnabled) {
        context(candidate);
        enabled = testingEnabled;
    }

    /**
     * Reset on every world or player change; add() uses it to limit movement-only rebuilds to
     * every fourth tick.
     */
    private static long tick;

    /** Per-frame chunk rebuild budget. */
    private static long frameChunkNanos;
    /**
     * Count and time are per frame. If frame() is not called each frame, rebuildChunks stops
     * building once the totals reach the limit.
     */
    private static int frameChunks;

    public static void frame() {
        frameChunkNanos = 0L;
        frameChunks = 0;
    }

    /**
     * Rebuilds the nearest queued chunks, visible ones first, until the frame budget is reached.
     * Returns true only when the requested list is empty.
     */
    public static boolean rebuildChunks(List chunks, ls observer, boolean visibleOnly) {
        // Limits are checked before each build, so one slow build can carry the frame past 2.5 ms,
        // but no new build starts after that; at most four builds run per frame.
        while (!chunks.isEmpty() && frameChunks < 4 && frameChunkNanos < 2_500_000L) {
            int nearest = -1;
            double nearestDistance = Double.MAX_VALUE;
            for (int i = 0; i < chunks.size(); i++) {
                dk candidate = (dk) chunks.get(i);
                if (candidate == null || (visibleOnly && !candidate.o)) continue;
                // Chunks whose o is false get a penalty of 1,000,000, so any chunk with o set is
                // picked before them. The remaining ordering uses candidate.a(observer).
                double distance = candidate.a(observer) + (candidate.o ? 0 : 1_000_000);
                if (distance < nearestDistance) {
                    nearest = i;
                    nearestDistance = distance;
                }
            }
            // Every remaining entry is null or filtered out by visibleOnly; the list stays
            // non-empty and the method returns false.
            if (nearest < 0) break;
            // Removed before a() runs, so a build that throws does not leave the chunk queued.
            dk chunk = (dk) chunks.remove(nearest);
            long started = System.nanoTime();
            chunk.a();
            chunk.u = false;
            long elapsed = System.nanoTime() - started;
            frameChunkNanos += elapsed;
            // chunkNanos and chunkBuilds are running totals across frames; this class never resets
            // them.
            chunkNanos += elapsed;
            frameChunks++;
            chunkBuilds++;
        }
        return chunks.isEmpty();
    }

    /**
     * Resets state in two tiers. A new Minecraft, a new connection or a missing world clears the
     * mode, the warning number and the fog zone. A new world or player clears the light sources
     * and the tick counter.
     */
    private static void context(Minecraft candidate) {
        // The connection is null unless a world exists and mc.h is a tk, so leaving the world also
        // counts as a connection change.
        nb currentConnection = candidate.f != null &&
                candidate.h instanceof tk ? ((tk) candidate.h).bN : null;
        if (mc != candidate || connection != currentConnection || candidate.f == null) {
            WarningSound.stop();
            enabled = false;
            lastWarning = 0L;
            fogNoticeArmed = true;
            fogNoticeUntil = 0L;
            DenseFogZone.configure(0);
        }
        mc = candidate;
        connection = currentConnection;
        if (world != candidate.f || player != candidate.h) {
            WarningSound.stop();
            sources.clear();
            // An empty snapshot makes sampledLight return 0 immediately until tick() collects
            // sources again.
            renderSources = new LightField[0];
            sourceListChanged = false;
            world = candidate.f;
            player = candidate.h;
            tick = 0L;
            fogNoticeArmed = true;
            fogNoticeUntil = 0L;
            // Reached with enabled still true only when the first tier did not reset, that is, the
            // same connection with a new world or player.
            if (enabled && candidate.g != null) candidate.g.a();
        }
    }

    public static void worldChanged(Minecraft candidate) {
        context(candidate);
    }

    /**
     * Returns true for every message with the prefix, even ones it ignores, and false otherwise;
     * callers can use the result to tell protocol messages apart from others.
     */
    public static boolean receive(nb source, String message) {
        if (!message.startsWith("§0VS1|")) return false;
        if (mc == null) return true;
        context(mc);
        // Messages arriving over any connection other than the cached one are swallowed without
        // effect.
        if (!(mc.h instanceof tk) || connection != source) return true;

        // The zone payload may be at most 16 characters; the W and C payloads at most 32. Longer
        // messages fall through every branch and are only swallowed. The catch of
        // IllegalArgumentException also covers the NumberFormatException from parseInt.
        if (message.startsWith("§0VS1|Z|") && message.length() <= "§0VS1|Z|".length() + 16) {
            try {
                DenseFogZone.configure(Integer.parseInt(
                        message.substring("§0VS1|Z|".length())));
                if (mc.g != null) mc.g.a();
            } catch (IllegalArgumentException ignored) {}
        } else if (message.equals("§0VS1|1")) {
            // Repeated activation does not call mc.g.a() again, but the acknowledgement below is
            // sent each time the block check passes.
            if (!enabled) {
                enabled = true;
                if (mc.g != null) mc.g.a();
            }
            // Acknowledge activation once the player's block is loaded.
            if (world != null && mc.h != null && world.i(LightRules.floor(mc.h.aM), LightRules.sourceY(feet(mc.h)), LightRules.floor(mc.h.aO))) {
                ((tk) mc.h).bN.b(new pe("/vs 1"));
            }
        } else if (message.equals("§0VS1|0")) {
            // The deactivation clears sources and the snapshot but keeps tick, lastWarning and the
            // fog zone configuration.
            WarningSound.stop();
            enabled = false;
            sources.clear();
            renderSources = new LightField[0];
            if (mc.g != null) mc.g.a();
        } else if (message.startsWith("§0VS1|C|") && message.length() <= "§0VS1|C|".length() + 32) {
            try {
                long cancels = Long.parseLong(message.substring("§0VS1|C|".length()));
                // Non-positive or older cancel numbers are ignored.
                if (cancels > 0L && cancels >= lastWarning) {
                    lastWarning = cancels;
                    WarningSound.stop();
                }
            } catch (NumberFormatException ignored) {}
        } else if (message.startsWith("§0VS1|W|") && message.length() <= "§0VS1|W|".length() + 32) {
            try {
                long warning = Long.parseLong(message.substring("§0VS1|W|".length()));
                // The number is recorded even when the sound is not played because mc.h.Y is 0 or
                // less or the block check fails.
                if (warning > lastWarning && warning > 0L) {
                    lastWarning = warning;
                    if (active(world) && mc.h.Y > 0 && world.i(LightRules.floor(mc.h.aM),
                            LightRules.sourceY(feet(mc.h)), LightRules.floor(mc.h.aO))) WarningSound.play();
                }
            } catch (NumberFormatException ignored) {}
        }
        return true;
    }

    private static double feet(sn entity) {
        return entity.aW.b;
    }

    /**
     * Samples at eye height. It is false outside the gameplay height range, when world.i fails, or
     * when watched.aI is not the active world.
     */
    public static boolean submerged(gs watched) {
        if (!active(watched.aI)) return false;
        int x = LightRules.floor(watched.aM);
        int eyeY = LightRules.eyeY(feet(watched));
        int z = LightRules.floor(watched.aO);
        return inHeight(world, eyeY) && world.i(x, eyeY, z) &&
                LightRules.submerged(feet(watched), world.a(x, eyeY, z), world.e(x, eyeY, z));
    }

    /**
     * Swaps a stack whose c is 50 for a shared iz(97, 1, 0) only while the rendered gs is
     * submerged; every other case returns the actual stack unchanged.
     */
    public static iz handItem(ls renderedEntity, iz actual) {
        if (actual == null || actual.c != 50 ||
                !(renderedEntity instanceof gs) || !submerged((gs) renderedEntity)) {
            return actual;
        }
        if (submergedHand == null) submergedHand = new iz(97, 1, 0);
        return submergedHand;
    }

    public static String waterNotice() {
        // The notice needs a live mc.h (Y above 0) holding a non-empty stack whose c is 50 while
        // submerged.
        if (mc == null || mc.h == null || mc.h.Y <= 0) return null;
        iz stack = mc.h.c.b();
        if (stack == null || stack.a <= 0 || stack.c != 50 ||
                !submerged(mc.h)) return null;
        return "Факел потух в воде";
    }

    public static void renderWaterNotice(Minecraft candidate) {
        // Draws nothing when candidate.r is set or candidate.z.D is true.
        if (mc != candidate || candidate.r != null || candidate.z.D) return;
        String warning = waterNotice();
        String fog = System.nanoTime() < fogNoticeUntil && candidate.h != null &&
                candidate.h.Y > 0 ? FOG_NOTICE : null;
        if (warning == null && fog == null) return;
        // Text is centred horizontally: with a scaled width of 320 and text 100 wide, x is (320 -
        // 100) / 2 = 110. The water notice sits 59 units above the bottom; the fog notice sits at
        // a third of the height.
        qq resolution = new qq(candidate.z, candidate.d, candidate.e);
        // Saves the texture, colour, enable, depth and current state, so the changes below are
        // undone in the finally block even if drawing throws.
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_CURRENT_BIT);
        try {
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            if (warning != null) candidate.q.a(warning, (resolution.a() -
                    candidate.q.a(warning)) / 2, resolution.b() - 59, 0xffdd99);
            if (fog != null) candidate.q.a(fog, (resolution.a() -
                    candidate.q.a(fog)) / 2, resolution.b() / 3, 0xdde8da);
        } finally {
            GL11.glPopAttrib();
        }
    }

    /**
     * Keeps at most one sound source, named NAME. system is non-null only between a successful
     * play() and the next stop().
     */
    private static final class WarningSound {
        private static final String NAME = "veil_darkness_warning";
        private static SoundSystem system;

        static void stop() {
            if (system == null) return;
            try {
                system.stop(NAME);
                system.removeSource(NAME);
            } catch (RuntimeException ignored) {}
            // Cleared even when stop or removal throws, so a later stop() does nothing.
            system = null;
        }

        static void play() {
            // Stops any earlier instance first, so warnings never overlap. A zero or negative
            // mc.z.b skips playback entirely.
            stop();
            if (mc == null || mc.B == null || mc.z.b <= 0f) return;
            try {
                // Reads yo's field a statically (get(null)) and field b from mc.B, then looks up
                // the sound by name. A missing field, a missing sound or a null system leaves
                // nothing playing.
                Field soundSystem = yo.class.getDeclaredField("a");
                Field registry = yo.class.getDeclaredField("b");
                soundSystem.setAccessible(true);
                registry.setAccessible(true);
                bh sound = ((hr) registry.get(mc.B))
                        .a("veil.darkness_warning");
                system = (SoundSystem) soundSystem.get(null);
                if (system == null || sound == null) {
                    stop();
                    return;
                }
                // The source is non-priority and non-looping. It is placed at mc.h's current
                // position, with attenuation model 2 and a distance of 16; volume is 0.9 times
                // mc.z.b.
                system.newSource(false, NAME, sound.b, sound.a, false,
                        (float) mc.h.aM, (float) mc.h.aN, (float) mc.h.aO, 2, 16f);
                system.setVolume(NAME, mc.z.b * 0.9f);
                system.setPitch(NAME, 1f);
                system.play(NAME);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                stop();
            }
        }
    }

    /**
     * Keyed by the source entity's aD. Insertion order is kept, so renderSources lists fields in
     * the order they were first seen.
     */
    private static final Map<Integer, LightField> sources =
            new LinkedHashMap<Integer, LightField>();
    /**
     * Read by every light query. tick() replaces the array instead of editing it, so a query
     * iterates a fixed set even while sources changes.
     */
    private static LightField[] renderSources = new LightField[0];
    private static boolean sourceListChanged;
    /**
     * One scratch Work object reused by every rebuild in add().
     */
    private static final LightField.Work work = new LightField.Work();
    /**
     * Ids collected this tick; entries in sources missing from it are dropped at the end of
     * tick().
     */
    private static final Set<Integer> seen = new HashSet<Integer>();
    /**
     * Public running totals of rebuild time, rebuild count, marked regions and chunk builds;
     * nothing here resets them.
     */
    public static long rebuildNanos;
    public static long rebuildCount;
    public static long changedRegions;
    public static long chunkNanos;
    public static long chunkBuilds;

    public static void tick(Minecraft candidate) {
        context(candidate);
        tick++;
        // The warning stops as soon as there is no mc.h or its Y drops to 0 or below, even when
        // the mode is inactive.
        if (candidate.h == null || candidate.h.Y <= 0) WarningSound.stop();
        if (!active(world) || candidate.h == null) return;
        if (world.t.g == 0) {
            double fogWeight = DenseFogZone.fogWeight(candidate.h.aM, candidate.h.aO);
            if (fogNoticeArmed && fogWeight >= 0.5D) {
                // Shown for four seconds, once the weight reaches 0.5 while armed.
                fogNoticeUntil = System.nanoTime() + 4_000_000_000L;
                fogNoticeArmed = false;
            } else if (fogWeight <= 0.02D) {
                fogNoticeArmed = true;
            }
        }
        seen.clear();
        // mc.h is offered first, so it claims a slot before the 16-source cap can fill with other
        // entities.
        add(candidate.h);
        for (Object entity : world.d) {
            if (entity instanceof gs && entity != candidate.h) add((gs) entity);
        }
        Iterator iterator = sources.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (!seen.contains(entry.getKey())) {
                // The dropped field's old region is marked so the light it cast is redrawn.
                mark((LightField) entry.getValue());
                iterator.remove();
                sourceListChanged = true;
            }
        }
        if (sourceListChanged) {
            renderSources = sources.values().toArray(new LightField[sources.size()]);
            sourceListChanged = false;
        }
    }

    /**
     * Adds or refreshes the light field of one gs and rebuilds it when needed. The stack must be
     * lit by LanternRules (a beam) or have c equal to 50. The source block and the eye block must
     * be loaded and within height, a non-beam source must not be submerged, and the source must
     * lie within 48 blocks of mc.h on x and z.
     */
    public static void add(gs watched) {
        if (watched.be || watched.Y <= 0) return;
        // The local player emits no tracked light while invisible in admin mode.
        if (watched == mc.h && VeilAdminClient.allowed() && VeilAdminClient.invisible) return;
        iz stack = watched.c.b();
        if (stack == null || stack.a <= 0) return;
        boolean beam = LanternRules.lit(stack.c, stack.a, stack.i());
        if (!beam && stack.c != 50) return;
        int x = LightRules.floor(watched.aM);
        int y = beam ? LanternRules.sourceY(feet(watched)) :
                LightRules.sourceY(feet(watched));
        int z = LightRules.floor(watched.aO);
        if (!inHeight(world, y) || !world.i(x, y, z)) return;
        int eyeY = LightRules.eyeY(feet(watched));
        if (inHeight(world, eyeY) && !world.i(x, eyeY, z)) return;
        if (!beam && submerged(watched)) return;
        // A non-beam source in a block LightRules.water accepts is moved to eye height by torchY.
        if (!beam) y = torchY(watched, LightRules.water(world.a(x, y, z)));
        // Compares the source's block coordinates against mc.h's exact position on each axis
        // separately, so the range is a square, not a circle.
        if (Math.abs(x - mc.h.aM) > 48.0 ||
                Math.abs(z - mc.h.aO) > 48.0) return;
        seen.add(watched.aD);
        LightField field = sources.get(watched.aD);
        if (field == null) {
            // New sources beyond 16 are not tracked; existing ones are still updated.
            if (sources.size() >= 16) return;
            field = new LightField();
            sources.put(watched.aD, field);
            sourceListChanged = true;
        }
        // A beam also counts as moved when its direction or exact position changes, not only its
        // block.
        boolean moved = field.x != x || field.y != y || field.z != z ||
                field.beam != beam || (beam && (field.directionChanged(watched.aS, watched.aT) ||
                field.positionChanged(watched.aM, LanternRules.sourceHeight(feet(watched)), watched.aO)));
        if (!field.dirty && !moved) return;
        // After the first build, a field that only moved is rebuilt only on ticks divisible by 4.
        // A dirty field rebuilds at once. A skipped move is caught later because the field still
        // holds its old position: a move at tick 5 is rebuilt at tick 8.
        if (field.rebuilds > 0L && !field.dirty && tick % 4L != 0L) return;
        // Marks the old region before rebuilding and the new one after, so light is redrawn both
        // where it was and where it now is; a first build has no old region.
        if (field.rebuilds > 0L) mark(field);
        long started = System.nanoTime();
        LightField.Blocks source = new LightField.Blocks() {
            public int opacity(int bx, int by, int bz) {
                // Returns -1 where world.i is false, otherwise uu.q of the block id.
                return world.i(bx, by, bz) ? uu.q[world.a(bx, by, bz)] : -1;
            }
            public int minimumY() {
                return VeilCubeClient.gameplayMinimumY(world);
            }
            public int exclusiveMaximumY() {
                return VeilCubeClient.gameplayExclusiveMaximumY(world);
            }
        };
        if (beam) field.rebuildBeam(source, watched.aM,
                LanternRules.sourceHeight(feet(watched)), watched.aO,
                watched.aS, watched.aT, work);
        else field.rebuild(source, x, y, z, work);
        rebuildNanos += System.nanoTime() - started;
        rebuildCount++;
        mark(field);
    }

    private static void mark(LightField field) {
        if (mc == null || mc.g == null) return;
        // Covers 17 blocks around the field centre on each axis, with y clamped to the gameplay
        // range: a field at (100, 64, -20) gives x 83..117, y 47..81, z -37..-3.
        mc.g.a(field.x - 16 - 1,
                Math.max(VeilCubeClient.gameplayMinimumY(world), field.y - 16 - 1), field.z - 16 - 1,
                field.x + 16 + 1,
                Math.min(VeilCubeClient.gameplayMaximumY(world), field.y + 16 + 1), field.z + 16 + 1);
        changedRegions++;
    }

    public static void changed(lm chunk, int localX, int y, int localZ) {
        if (!active(chunk.d)) return;
        // Converts local to world coordinates: chunk.j = -2 with localX 3 gives x = -29.
        int x = chunk.j * 16 + localX;
        int z = chunk.k * 16 + localZ;
        for (LightField field : sources.values()) {
            if (field.contains(x, y, z)) field.dirty = true;
        }
    }

    /** Marks tracked light sources near a changed chunk for rebuild. */
    public static void chunkChanged(lm chunk) {
        // Uses only horizontal distance from the chunk centre; for chunk.j = 1 the middle is x =
        // 24, so fields with x from 0 to 48 qualify on that axis.
        if (!active(chunk.d)) return;
        int middleX = chunk.j * 16 + 8;
        int middleZ = chunk.k * 16 + 8;
        for (LightField field : sources.values()) {
            if (Math.abs(field.x - middleX) <= 24 &&
                    Math.abs(field.z - middleZ) <= 24) {
                field.dirty = true;
            }
        }
    }

    /**
     * dynamic uses every tracked field; lantern uses only beam fields.
     */
    public static int dynamic(fd candidate, int x, int y, int z) {
        return sampledLight(candidate, x, y, z, false);
    }

    public static int lantern(fd candidate, int x, int y, int z) {
        return sampledLight(candidate, x, y, z, true);
    }

    private static int sampledLight(fd candidate, int x, int y, int z,
            boolean beamOnly) {
        if (!active(candidate) || renderSources.length == 0) return 0;
        int result = voxelLight(x, y, z, beamOnly);
        // 15 is already the highest level, and unloaded blocks cannot be inspected, so both return
        // the direct sample.
        if (result == 15 || !candidate.i(x, y, z)) return result;
        int id = candidate.a(x, y, z);
        uu block = uu.m[id];
        // Opaque blocks take the brightest light of their passable neighbours.
        if (uu.q[id] < 15 || block == null || block.c()) return result;
        // Checks the four horizontal neighbours and the block above, never the block below.
        result = neighborLight(candidate, x, y, z + 1, beamOnly, result);
        result = neighborLight(candidate, x, y, z - 1, beamOnly, result);
        result = neighborLight(candidate, x + 1, y, z, beamOnly, result);
        result = neighborLight(candidate, x - 1, y, z, beamOnly, result);
        return neighborLight(candidate, x, y + 1, z, beamOnly, result);
    }

    private static int voxelLight(int x, int y, int z, boolean beamOnly) {
        int result = 0;
        for (LightField field : renderSources) {
            if (beamOnly && !field.beam) continue;
            // Sources combine by maximum, not by sum.
            result = Math.max(result, field.at(x, y, z));
        }
        return result;
    }

    private static int neighborLight(fd candidate, int x, int y, int z,
            boolean beamOnly, int current) {
        int neighbour = voxelLight(x, y, z, beamOnly);
        // A neighbour counts only if it is loaded, its uu.q is below 15 and its light is brighter
        // than the current result.
        return neighbour > current && candidate.i(x, y, z) &&
                uu.q[candidate.a(x, y, z)] < 15 ? neighbour : current;
    }

    /**
     * Returns mc.h's own tracked field only when it is a beam, otherwise null.
     */
    public static LightField ownBeam() {
        LightField field = mc == null || mc.h == null ? null :
                sources.get(Integer.valueOf(mc.h.aD));
        return field != null && field.beam ? field : null;
    }

    public static float brightness(fd candidate, int x, int y, int z, int floorLight) {
        // The clamp from probeY applies only to the loaded check; the light lookups still use the
        // unclamped y.
        int probeY = probeY(candidate, y);
        if (!candidate.i(x, probeY, z)) return 0f;
        // Inside the dense fog zone only skylight and lanterns light blocks.
        if (DenseFogZone.contains(x + 0.5D, z + 0.5D)) {
            // When candidate.f is 11 or more, the eb.a level is dropped, and no second level is
            // passed in, so only that level and lantern light remain.
            int own = candidate.f >= 11 ? 0 : VeilLighting.level(candidate,
                    eb.a, x, y, z);
            int dense = LightRules.effective(own, 0, lantern(candidate, x, y, z),
                    candidate.f);
            // Zero maps straight to 0f; other levels index candidate.t.f, capped at 15.
            return dense == 0 ? 0f : candidate.t.f[Math.min(15, dense)];
        }
        // floorLight is a lower bound for the eb.b level before LightRules.effective combines the
        // levels.
        int raw = LightRules.effective(VeilLighting.level(candidate, eb.a, x, y, z),
                Math.max(floorLight, VeilLighting.level(candidate, eb.b, x, y, z)),
                dynamic(candidate, x, y, z), candidate.f);
        return raw == 0 ? 0f : candidate.t.f[Math.min(15, raw)];
    }

    public static boolean invisible(sn entity) {
        // True in the active world for an entity whose ak() is false and which receives no light.
        return active(entity.aI) && !entity.ak() &&
                VeilLighting.entityLight(entity) == 0;
    }

    public static boolean blackFog() {
        return active() && mc != null && mc.h != null &&
                (world.f >= 11 || VeilLighting.entityLight(mc.h) == 0);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        if (blackFog()) red = green = blue = 0f;
        GL11.glClearColor(red, green, blue, alpha);
    }

    public static void fog(int property, FloatBuffer color) {
        // Only the colour property is changed, and only its first three components; alpha and
        // other properties pass through.
        if (property == GL11.GL_FOG_COLOR && blackFog()) {
            color.put(0, 0f);
            color.put(1, 0f);
            color.put(2, 0f);
        }
        GL11.glFog(property, color);
    }

    /** Pulls fog distances toward the dense fog zone's values by the zone's weight. */
    public static void fogf(int property, float value) {
        // The weight is 0 unless the mode is active with a player in a world whose t.g is 0, and
        // then the value passes through unchanged.
        float density = active() && mc != null && mc.h != null && world.t.g == 0
                ? (float) DenseFogZone.fogWeight(mc.h.aM, mc.h.aO) : 0f;
        if ((property == GL11.GL_FOG_START || property == GL11.GL_FOG_END)
                && density > 0f) {
            // Fog is left unchanged while the eyes are in water or lava.
            int x = LightRules.floor(mc.h.aM);
            int eyeY = LightRules.eyeY(feet(mc.h));
            int z = LightRules.floor(mc.h.aO);
            int eyeBlock = inHeight(world, eyeY) ? world.a(x, eyeY, z) : 0;
            if (eyeBlock == 8 || eyeBlock == 9 ||
                    eyeBlock == 10 || eyeBlock == 11) {
                GL11.glFogf(property, value);
                return;
            }
            iz held = mc.h.c.b();
            boolean beam = held != null && LanternRules.lit(held.c, held.a, held.i()) &&
                    ownBeam() != null;
            // A lit lantern beam pushes the fog back instead of closing it in.
            if (beam && DenseFogBeam.available()) {
                float near = property == GL11.GL_FOG_START ? 32f : 128f;
                // Interpolates toward a start of 32 or an end of 128: with weight 0.5 and an end
                // of 80, the end becomes 80 + (128 - 80) * 0.5 = 104.
                value += (near - value) * density;
                GL11.glFogf(property, value);
                return;
            }
            // Closes in toward a start of 1 or an end of 5, never beyond the current value: with
            // weight 0.5 and an end of 80, the end becomes 80 + (5 - 80) * 0.5 = 42.5.
            float denseValue = Math.min(value, property == GL11.GL_FOG_START ? 1f : 5f);
            value += (denseValue - value) * density;
        }
        GL11.glFogf(property, value);
    }

    public static void captureBeamCamera() {
        // Captures only where the dense fog weight at the player is above zero in a world whose
        // t.g is 0.
        if (!active() || mc == null || mc.h == null || world.t.g != 0 ||
                DenseFogZone.fogWeight(mc.h.aM, mc.h.aO) <= 0.0D) return;
        DenseFogBeam.captureCamera();
    }

    public static void renderBeamFog(float partialTicks) {
        if (!active() || mc == null || mc.h == null || world.t.g != 0) return;
        float density = (float) DenseFogZone.fogWeight(mc.h.aM, mc.h.aO);
        if (density <= 0f) return;
        int x = LightRules.floor(mc.h.aM);
        int eyeY = LightRules.eyeY(feet(mc.h));
        int z = LightRules.floor(mc.h.aO);
        // Mirrors fogf: no beam fog when the eye block is one of the fluid ids, or without a lit
        // held stack, an own beam field and DenseFogBeam support.
        int eyeBlock = inHeight(world, eyeY) ? world.a(x, eyeY, z) : 0;
        if (eyeBlock == 8 || eyeBlock == 9 ||
                eyeBlock == 10 || eyeBlock == 11) return;
        iz held = mc.h.c.b();
        LightField field = ownBeam();
        if (held == null || !LanternRules.lit(held.c, held.a, held.i()) || field == null ||
                !DenseFogBeam.available()) return;
        // Uses mc.i when set, otherwise mc.h, and interpolates between its bl/bm/bn and aM/aN/aO
        // by partialTicks.
        ls camera = mc.i == null ? mc.h : mc.i;
        float cameraX = (float) (camera.bl + (camera.aM - camera.bl) * partialTicks);
        float cameraY = (float) (camera.bm + (camera.aN - camera.bm) * partialTicks);
        float cameraZ = (float) (camera.bn + (camera.aO - camera.bn) * partialTicks);
        DenseFogBeam.render(field, cameraX, cameraY, cameraZ, density);
    }

    /** Tints the held item by the player's light colour while the survival client is active. */
    public static void hand(float fallbackRed, float fallbackGreen, float fallbackBlue,
            float fallbackAlpha, Minecraft candidate) {
        // Outside the active world, colouring is left to VeilLighting.handColor with the given
        // fallback.
        if (!active(candidate.f)) {
            VeilLighting.handColor(fallbackRed, fallbackGreen, fallbackBlue,
                    fallbackAlpha, candidate);
            return;
        }
        int light = VeilLighting.entityLight(candidate.h);
        int item = 0xffffff;
        iz held = candidate.h.c.b();
        if (held != null) item = gm.c[held.c].f(held.i());
        // Each channel is item colour times light colour over 65025 (255 × 255), giving 0..1. Item
        // 0xff8000 under light 0x808080 gives red 255 * 128 / 65025 ≈ 0.50, green ≈ 0.25 and blue
        // 0; alpha stays the fallback.
        GL11.glColor4f(((item >> 16) & 0xff) * ((light >> 16) & 0xff) / 65025F,
                ((item >> 8) & 0xff) * ((light >> 8) & 0xff) / 65025F,
                (item & 0xff) * (light & 0xff) / 65025F, fallbackAlpha);
    }

    /** Whether y lies within the world's gameplay height range. */
    private static boolean inHeight(fd candidate, int y) {
        // The lower bound is inclusive and the upper bound exclusive.
        return y >= VeilCubeClient.gameplayMinimumY(candidate) && y <
                VeilCubeClient.gameplayExclusiveMaximumY(candidate);
    }

    /** Clamps y to 0..127 unless a full cubic world is active. */
    private static int probeY(fd candidate, int y) {
        return CubeWire.full() && VeilCubeClient.active(candidate, 0) ? y :
                Math.max(0, Math.min(127, y));
    }

    /** Torches measure from the body's bounding box. Submerged torches use eye level. */
    private static int torchY(gs watched, boolean submerged) {
        // The eye-level height is capped at the gameplay maximum, so a source near the top stays
        // in range.
        return submerged ? Math.min(VeilCubeClient.gameplayMaximumY(world), LightRules.eyeY(feet(watched))) :
                LightRules.sourceY(feet(watched));
    }

    /** Passes a changed cubic block range on to the tracked light sources. */
    public static void cubicChanged(fd candidate, int minimumX, int minimumY,
            int minimumZ, int maximumX, int maximumY, int maximumZ) {
        // Hands over the live sources map, not the renderSources snapshot.
        VeilCubeLightFix.onCubicChanged(sources, mc, candidate, minimumX, minimumY,
                minimumZ, maximumX, maximumY, maximumZ);
    }
}
