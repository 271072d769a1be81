/*
 * Runs a client-side scripted scene in which a figure appears beside a tree in the player's view,
 * chops at it, turns and sends a chat greeting once it has been watched, then rushes at the camera
 * and vanishes. tick() handles server gating, a tree search and a path search spread over several
 * ticks, and per-tick checks that cancel the scene, while render() moves the timeline on by real
 * frame time and draws the figure and its name tag with immediate-mode GL. All state is in static
 * fields tied to the current client, connection, world and player, and context() resets it
 * whenever any of them changes. Server replies through receive() and receivePacket() feed the gate
 * and create the local store, and any RuntimeException or LinkageError goes to failed(), which
 * turns the feature off until the connection changes.
 */
package unnamed;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import veil.encounter.EncounterPath;
import veil.encounter.EncounterRules;
import veil.encounter.EncounterStore;
import veil.encounter.EncounterTrees;

public final class VeilEncounterClient {
    private static Minecraft mc;
    private static nb connection;
    private static fd world;
    private static dc player;
    /**
     * Replaced by a fresh gate whenever the client or connection changes, so its state never
     * carries over to another server session.
     */
    private static EncounterRules.Gate gate = new EncounterRules.Gate();
    private static final Random random = new Random();
    /**
     * Created lazily on the first server reply that does not mark the gate seen; context() never
     * resets it, so it lasts across connections.
     */
    private static EncounterStore local;
    /**
     * Makes sure the opening packet 1 goes out once per connection; context() resets it on a new
     * connection.
     */
    private static boolean hello;
    private static boolean disabled;
    /**
     * Makes notifySeen() send packet 2 at most once per connection.
     */
    private static boolean sent;
    private static boolean acknowledged;
    /**
     * Set by tryTestScene() for an admin test: failures are printed to chat, gate.claim() is
     * skipped and shows count toward testShows instead of shows.
     */
    private static boolean testScene;
    private static boolean testShown;
    private static EncounterTrees treeSearch;
    /**
     * Number of trees begin() has tried in the current tree search; after the fourth failure the
     * search gives up.
     */
    private static int treeAttempts;
    public static String testStatus = "";
    private static final String ACTOR_NAME = "Son44";
    public static long greetings;
    private static String account;
    private static EncounterPath search;
    private static EncounterPath.Cache terrain;
    /**
     * Polyline the actor follows while rushing, from origin to the player; index is the next point
     * to reach and travel is the distance already covered on the current segment.
     */
    private static List<EncounterPath.Point> route;
    /**
     * Standing cell next to the tree where the actor appears; position starts here and then moves,
     * while origin, tree and destination are left alone by clear().
     */
    private static EncounterPath.Point origin;
    private static EncounterPath.Point position;
    private static EncounterPath.Point destination;
    private static EncounterPath.Point tree;
    // 0 idle, 1 chopping, 2 turning and greeting, 3 rushing, 4 vanishing
    private static int phase;
    private static int index;
    private static double elapsed;
    private static double gaze;
    private static double travel;
    /**
     * Seconds since the scene started and since the current phase began, both advanced only by
     * renderInside() with the clamped frame delta.
     */
    private static double phaseTime;
    /**
     * A value of 0 makes the next frame use a delta of 0, so the first frame after a (re)start
     * does not count the idle gap.
     */
    private static long lastFrame;
    /**
     * Whether rays from the eye reach the actor's head and chest; renderInside() needs it for the
     * gaze timer and to draw the name tag.
     */
    private static boolean lineOfSight;
    private static boolean spawnVerified;
    private static boolean greeted;
    private static fh model;
    private static float bodyYaw;
    private static float lookYaw;
    private static float lookPitch;
    /**
     * Negative until phase 2 sees both body and head within 5 degrees of their targets; it then
     * holds the phaseTime at which the turn finished.
     */
    private static double turnFinished = -1.0D;
    private static double greetingTime;
    private static double activeTime;
    /**
     * Swing fraction frozen when phase 2 starts, so the chop swing finishes smoothly instead of
     * jumping.
     */
    private static double stoppedSwing;
    /**
     * elapsed value at which the next chop sound plays; startWaiting() sets it to 0.15 and each
     * chop moves it 0.3 seconds on.
     */
    private static double nextChop;
    private static iz axe;
    /**
     * 48 blocks per second, the rate renderInside() uses for both the route walk and the final
     * lunge at the camera.
     */
    private static final double RUSH_SPEED = 48.0D;
    /**
     * Set once the actor is close enough to leave the route and lunge at a point just in front of
     * the camera; it stays set until clear().
     */
    private static boolean approachingCamera;
    /**
     * Direct buffers reused every frame; each use calls clear() first so reads and writes start at
     * position 0.
     */
    private static final FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer projection = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer shadowColor = BufferUtils.createFloatBuffer(4);
    /**
     * Public counters that only go up; clear() and context() never reset them.
     */
    public static long probes;
    public static long blockReads;
    public static long frames;
    public static long shows;
    public static long testShows;
    public static long errors;

    private VeilEncounterClient() {
    }

    private static void context(Minecraft client) {
        // The connection is taken from the player only when a world exists and the player is a tk;
        // in every other case it is null and tickInside() does nothing.
        nb newConnection = client.f != null && client.h instanceof tk ? ((tk)client.h).bN : null;
        // A new client or connection resets everything, including gate and handshake flags;
        // account is read from the player at this moment and kept until the next such change.
        if (mc != client || connection != newConnection) {
            clear();
            gate = new EncounterRules.Gate();
            hello = false;
            disabled = false;
            sent = false;
            acknowledged = false;
            account = client.h == null ? null : client.h.l;
        }
        mc = client;
        connection = newConnection;
        // A change of world or player alone only drops the scene and searches, keeping the gate,
        // the flags and the account of the current connection.
        if (world != client.f || player != client.h) {
            clear();
            world = client.f;
            player = client.h;
        }
    }

    /**
     * Resets every scene and search field to idle and stops the sound, but keeps origin, tree,
     * destination, the store, the handshake flags and the counters; prepareScene() relies on it
     * also clearing treeSearch, treeAttempts and testScene.
     */
    private static void clear() {
        treeSearch = null;
        treeAttempts = 0;
        search = null;
        terrain = null;
        route = null;
        approachingCamera = false;
        position = null;
        phase = 0;
        lastFrame = 0L;
        gaze = 0.0D;
        elapsed = 0.0D;
        testScene = false;
        testShown = false;
        spawnVerified = false;
        greeted = false;
        turnFinished = -1.0D;
        activeTime = 0.0D;
        if (gate != null) {
            gate.cancel();
        }

        VeilEncounterSound.stop();
    }

    /**
     * Only test scenes report the reason in chat; a real scene is dropped silently.
     */
    private static void cancelScene(String reason) {
        if (testScene) {
            testError(reason);
        }

        clear();
    }

    /**
     * Stays disabled until context() sees a different client or connection.
     */
    private static void failed() {
        errors++;
        disabled = true;
        clear();
    }

    public static void tick(Minecraft client) {
        try {
            tickInside(client);
        } catch (RuntimeException | LinkageError e) {
            failed();
        }

    }

    /**
     * Order per tick: refresh context, greet the server once, sync a locally stored state into the
     * gate, then cancel, advance, continue a search or probe for a new scene.
     */
    private static void tickInside(Minecraft client) {
        VeilEncounterPacket.register();
        context(client);
        if (!disabled && connection != null && player != null && world != null) {
            if (!hello) {
                hello = true;
                connection.b(new VeilEncounterPacket(1));
            }

            // When the local store already has state 1 for this account, the gate is marked seen
            // and the server is told, so no further scenes start on this connection.
            if (!gate.seen() && local != null && account != null && local.state(account) == 1) {
                gate.snapshot(true);
                notifySeen();
            }

            // When the client is not in a usable state, any running scene or search is dropped
            // right away rather than paused.
            if (!usable()) {
                if (phase != 0 || search != null || treeSearch != null) {
                    clear();
                }

            } else if (phase != 0) {
                tickScene();
            } else if (!prepareScene()) {
                // A probe only happens with no search running, both gate and store ready, a
                // non-negative stored state and the gate reporting it is due; gate.roll() then
                // decides whether a tree search starts.
                if (gate.ready() && local != null && local.ready() && local.state(account) >= 0 && gate.due(System.nanoTime())) {
                    probes++;
                    if (gate.roll(random)) {
                        startTreeSearch();
                    }
                }
            }
        }
    }

    /**
     * Returns true while a search exists, including the tick it finishes, so tickInside() never
     * probes in the same tick; false only when neither search is running.
     */
    private static boolean prepareScene() {
        if (search != null) {
            // step() advances the path search by a bounded amount and returns true once result()
            // is final, so a search is spread over several ticks.
            if (search.step()) {
                route = search.result();
                search = null;
                terrain = null;
                // With tree attempts left, a missing path just releases the gate claim and keeps
                // treeSearch, so the next tick moves on to the next tree.
                if (route == null && treeSearch != null && treeAttempts < 4) {
                    gate.cancel();
                    return true;
                }

                if (route == null) {
                    if (testScene) {
                        testError("Нет свободного пути. Попробуй другое место.");
                    }

                    clear();
                    return true;
                }

                // Distance is measured to a point 0.9 above the spawn cell and passed squared; the
                // player may have moved while the path was being searched.
                double firstDistance = eye(1.0F).distance(new EncounterPath.Point(origin.x, origin.y + 0.9D, origin.z));
                if (!EncounterRules.distance(firstDistance * firstDistance)) {
                    route = null;
                    gate.cancel();
                    if (treeSearch != null && treeAttempts < 4) {
                        return true;
                    }

                    if (testScene) {
                        testError("Место появления вне радиуса 5–25 блоков.");
                    }

                    clear();
                    return true;
                }

                // Dropping treeSearch here keeps later ticks from starting another tree while the
                // scene runs.
                treeSearch = null;
                VeilEncounterSound.prepare();
                startWaiting();
                if (testScene) {
                    testStatus = "started";
                }

                // Seeds lineOfSight so the first frames in phase 1 do not have to wait for
                // tickScene().
                lineOfSight = actorVisible(new EncounterPath.Cache(VeilEncounterClient::block), eye(1.0F));
            }

            return true;
        } else if (treeSearch != null) {
            // The tree search also advances step by step; result() is null once no more trees
            // qualify.
            if (treeSearch.step()) {
                EncounterPath.Point next = treeSearch.result();
                if (next == null) {
                    if (testScene) {
                        testError("Не найдено дерево со свободным местом в пределах 5–25 блоков.");
                    }

                    clear();
                    return true;
                }

                // begin() may clear the search state, so it is kept and restored afterwards
                EncounterTrees continuation = treeSearch;
                boolean testCommand = testScene;
                // Example: the first tree gives attempts 1; if begin() finds no spawn cell, search
                // stays null and, since 1 is below 4, the state is restored so the next tick tries
                // another tree. The fourth failure ends the search.
                int attempts = ++treeAttempts;
                // resume() is called before begin(), so the saved search can go on to the next
                // tree whether begin() succeeds or not.
                continuation.resume();
                begin(new EncounterPath.Cache(VeilEncounterClient::block), next);
                if (search == null && attempts >= 4) {
                    if (testCommand) {
                        testError("Возле деревьев нет свободного места в пределах 5–25 блоков.");
                    }

                    clear();
                    return true;
                }

                // State is restored on success too, so a path that later fails can still fall back
                // to the next tree.
                treeSearch = continuation;
                testScene = testCommand;
                treeAttempts = attempts;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * When the player has moved more than 1.25 blocks from where the route ends, the route becomes
     * a straight two-point line from the actor to the player's current feet, and walking restarts
     * at its first segment.
     */
    private static void refreshDestination() {
        EncounterPath.Point current = feet();
        if (destination.distance(current) > 1.25D) {
            destination = current;
            route = Arrays.asList(new EncounterPath.Point[]{position, current});
            index = 1;
            travel = 0.0D;
        }

    }

    private static void tickScene() {
        // From phase 2 on the target follows the player, except during the final lunge, which aims
        // at the camera directly.
        if (phase >= 2 && !approachingCamera) {
            refreshDestination();
        }

        // While rushing or vanishing, sight is assumed and no ray or blocking checks are done, so
        // the rush cannot be cancelled by terrain.
        if (phase >= 3) {
            lineOfSight = true;
        } else {
            EncounterPath.Cache requestCache = new EncounterPath.Cache(VeilEncounterClient::block);
            // In phase 1 the scene is cancelled if the player goes more than 32 blocks from the
            // actor or the block at the tree base is no longer id 17.
            if (phase == 1 && position.distance(feet()) > 32.0D) {
                cancelScene("Игрок ушёл от сцены.");
            } else if (phase == 1 && block(EncounterPath.floor(tree.x), EncounterPath.floor(tree.y), EncounterPath.floor(tree.z)).id != 17) {
                cancelScene("Дерево больше недоступно.");
            } else if (!EncounterPath.clear(requestCache, position)) {
                cancelScene("Место сцены перекрыто блоком.");
            } else {
                EncounterPath.Point eye = eye(1.0F);
                bt looking = mc.i.f(1.0F);
                EncounterPath.Point actor = head(position);
                // Dot product of the look vector with the offset to the actor's head, divided by
                // the distance (at least 0.001 to avoid dividing by zero).
                double visibility = ((actor.x - eye.x) * looking.a + (actor.y - eye.y) * looking.b + (actor.z - eye.z) * looking.c) / Math.max(0.001D, actor.distance(eye));
                // In phase 1 a value below 0.8 counts as not seen without casting rays; otherwise,
                // and in phase 2, both rays must reach the actor.
                lineOfSight = phase == 1 && !(visibility >= 0.8D) ? false : actorVisible(requestCache, eye);
            }
        }
    }

    private static boolean actorVisible(EncounterPath.Cache requestCache, EncounterPath.Point eye) {
        // Both the head point 1.62 above the feet and a point 1.0 above them must be visible, so a
        // block hiding only the face or only the body still hides the actor.
        return EncounterPath.visible(requestCache, eye, head(position)) && EncounterPath.visible(requestCache, eye, new EncounterPath.Point(position.x, position.y + 1.0D, position.z));
    }

    public static boolean testFromAdmin(Minecraft client) {
        try {
            context(client);
            // Works only when admin access is allowed and the admin screen is open; the screen is
            // dismissed before the test starts.
            if (VeilAdminClient.allowed() && client.r instanceof GuiVeilAdmin) {
                if (!disabled && connection != null && phase == 0 && search == null && treeSearch == null) {
                    client.a((da)null);
                    client.g();
                    if (!usable()) {
                        testError(world != null && !EncounterRules.day(world.t()) ? "Тест недоступен ночью." : "Тест недоступен в текущем режиме.");
                        return false;
                    }

                    tryTestScene();
                    // testScene is true only when tryTestScene() actually started a tree search.
                    return testScene;
                }

                VeilAdminClient.notice = "Тест сейчас недоступен.";
                return false;
            }

            return false;
        } catch (RuntimeException | LinkageError e) {
            failed();
            return false;
        }
    }

    private static void tryTestScene() {
        if (!disabled && usable() && phase == 0 && search == null && treeSearch == null) {
            // testScene must be set before the search starts so that begin() skips gate.claim()
            // for this scene.
            testScene = true;
            testShown = false;
            testStatus = "searching";
            startTreeSearch();
        }
    }

    private static void testError(String reason) {
        testStatus = reason;
        if (mc != null && mc.v != null) {
            // The "§c" prefix is the Minecraft chat colour code for red.
            mc.v.a("§c" + reason);
        }

    }

    private static EncounterTrees trees() {
        bt looking = mc.i.f(1.0F);
        // The tree search is given the eye, the look vector, the ratio of mc.d to mc.e (divisor
        // kept at least 1) and the feet height.
        return new EncounterTrees(VeilEncounterClient::block, eye(1.0F), new EncounterPath.Point(looking.a, looking.b, looking.c), (double)mc.d / (double)Math.max(1, mc.e), feet().y);
    }

    private static void startTreeSearch() {
        treeAttempts = 0;
        treeSearch = trees();
    }

    private static boolean outsideView(EncounterPath.Point tree) {
        bt looking = mc.i.f(1.0F);
        return EncounterTrees.outside(tree, eye(1.0F), new EncounterPath.Point(looking.a, looking.b, looking.c), (double)mc.d / (double)Math.max(1, mc.e));
    }

    private static float yawTo(EncounterPath.Point next) {
        // Yaw in degrees from the actor to a point, shifted by -90. Example: a target straight
        // along +z gives atan2(1, 0) = 90 degrees, so 0; a target along +x gives -90.
        return (float)Math.toDegrees(Math.atan2(next.z - position.z, next.x - position.x)) - 90.0F;
    }

    private static float angle(float value) {
        // Wraps any angle into [-180, 180). Example: 350 gives (350 + 540) % 360 - 180 = -10; -190
        // gives (-190 % 360 + 540) % 360 - 180 = 170.
        return (value % 360.0F + 540.0F) % 360.0F - 180.0F;
    }

    private static float approach(float current, float target, double step) {
        // Turns by at most step degrees along the shortest way. Example: current 170, target -170,
        // step 5: angle(-340) = 20, capped to 5, giving 175. The result is not wrapped again.
        return current + (float)Math.max(-step, Math.min(step, angle(target - current)));
    }

    private static void startWaiting() {
        // The actor starts at origin in phase 1, facing the tree with level pitch; every timer and
        // the route walk restart from zero.
        position = origin;
        phase = 1;
        phaseTime = 0.0D;
        elapsed = 0.0D;
        lastFrame = 0L;
        index = 1;
        travel = 0.0D;
        spawnVerified = false;
        bodyYaw = lookYaw = yawTo(tree);
        lookPitch = 0.0F;
        turnFinished = -1.0D;
        greeted = false;
        activeTime = 0.0D;
        nextChop = 0.15D;
    }

    /**
     * Called on every frame in which the rush moves the actor. A test scene counts once through
     * testShown; a real scene counts, marks the store and notifies the server only when
     * gate.shown() returns true.
     */
    private static void recordRush() {
        if (testScene) {
            if (!testShown) {
                testShown = true;
                testShows++;
            }
        } else if (gate.shown()) {
            shows++;
            if (local != null && account != null) {
                local.mark(account);
            }

            notifySeen();
        }

    }

    private static boolean usable() {
        // Requires world, player, a player.Y above 0, mc.r null, several client flags, world.t.g
        // equal to 0 and EncounterRules.day() true for world.t().
        return world != null && player != null && player.Y > 0 && mc.r == null && mc.N && !mc.w && !mc.z.A && world.t.g == 0 && EncounterRules.day(world.t());
    }

    public static boolean receive(nb handler, String message) {
        // Every message with the prefix is consumed, returning true even when it is ignored, so it
        // is not handled elsewhere; any other message returns false.
        if (message != null && message.startsWith("§0VE1|")) {
            try {
                if (mc == null) {
                    return true;
                }

                context(mc);
                if (handler != connection || disabled) {
                    return true;
                }

                // Only a single character after the prefix is accepted: "0" or "1" update the
                // gate, "A" sets acknowledged, anything else is dropped.
                if (message.length() != "§0VE1|".length() + 1) {
                    return true;
                }

                String value = message.substring("§0VE1|".length());
                if (!value.equals("0") && !value.equals("1")) {
                    if (value.equals("A")) {
                        acknowledged = true;
                    }
                } else {
                    gate.snapshot(value.equals("1"));
                    // Once the server reports the scene as seen, a real scene is dropped at once,
                    // while an admin test runs on.
                    if (gate.seen()) {
                        if (!testScene) {
                            clear();
                        }

                        return true;
                    }

                    // An account that EncounterRules.account() rejects turns the feature off for
                    // this connection before any store is created.
                    if (!EncounterRules.account(account)) {
                        disabled = true;
                        return true;
                    }

                    if (local == null) {
                        // The store file "encounter-flags" lives under the path from
                        // Minecraft.b().
                        local = new EncounterStore(Minecraft.b().toPath().resolve("encounter-flags"), null);
                    }
                }

                return true;
            } catch (RuntimeException | LinkageError e) {
                failed();
                return true;
            }
        } else {
            return false;
        }
    }

    public static void receivePacket(nb handler, int action) {
        try {
            if (mc == null) {
                return;
            }

            context(mc);
            if (handler == connection && !disabled) {
                // Action 3 means not seen and 4 seen for gate.snapshot(); 5 only sets
                // acknowledged; other actions are ignored.
                if (action != 3 && action != 4) {
                    if (action == 5) {
                        acknowledged = true;
                    }

                    return;
                }

                gate.snapshot(action == 4);
                if (!gate.seen()) {
                    if (!EncounterRules.account(account)) {
                        disabled = true;
                    } else {
                        if (local == null) {
                            local = new EncounterStore(Minecraft.b().toPath().resolve("encounter-flags"), null);
                        }

                    }
                } else {
                    if (!testScene) {
                        clear();
                    }

                }
            }
        } catch (RuntimeException | LinkageError e) {
            failed();
        }
    }

    private static void notifySeen() {
        // sent is set before the packet goes out, so a later call never sends again on this
        // connection even if the send throws.
        if (!sent && connection != null) {
            sent = true;
            connection.b(new VeilEncounterPacket(2));
        }
    }

    private static EncounterPath.Point feet() {
        return new EncounterPath.Point(player.aM, player.aW.b, player.aO);
    }

    private static EncounterPath.Point eye(float partialTicks) {
        bt view = mc.i.e(partialTicks);
        return new EncounterPath.Point(view.a, view.b, view.c);
    }

    private static EncounterPath.Point head(EncounterPath.Point base) {
        // 1.62 above the feet, the height used for every head and line-of-sight check.
        return new EncounterPath.Point(base.x, base.y + 1.62D, base.z);
    }

    private static EncounterPath.Point straight(EncounterPath.Point start, EncounterPath.Point end, double fraction) {
        // Linear interpolation: fraction 0 gives start, 1 gives end, 0.5 the midpoint.
        return new EncounterPath.Point(start.x + (end.x - start.x) * fraction, start.y + (end.y - start.y) * fraction, start.z + (end.z - start.z) * fraction);
    }

    // Classifies a block for path finding: passable plants and fixtures, liquids, fences and solid blocks
    private static EncounterPath.Cell block(int x, int y, int z) {
        // Counts every lookup; a position that world.i() rejects returns UNKNOWN instead of
        // reading an id.
        ++blockReads;
        if (world != null && world.i(x, y, z)) {
            int id = world.a(x, y, z);
            if (id == 0) {
                return EncounterPath.AIR;
            } else if (id != 6 && id != 31 && id != 32 && id != 37 && id != 38 && id != 39 && id != 40 && id != 50 && id != 51 && id != 55 && id != 59 && id != 63 && id != 65 && id != 66 && id != 68 && id != 69 && id != 70 && id != 72 && id != 75 && id != 76 && id != 77 && id != 78) {
                if (id != 8 && id != 9 && id != 10 && id != 11) {
                    // Examples: id 85 gives Cell(85, true, false, 1.5), id 44 gives Cell(44, true,
                    // true, 0.5), and ids 18, 64 and 71 get false as their second flag.
                    return id == 85 ? new EncounterPath.Cell(id, true, false, 1.5D) : new EncounterPath.Cell(id, true, id != 18 && id != 64 && id != 71, id == 44 ? 0.5D : 1.0D);
                } else {
                    return new EncounterPath.Cell(id, true, false, 1.0D);
                }
            } else {
                return new EncounterPath.Cell(id, false, false, 0.0D);
            }
        } else {
            return EncounterPath.UNKNOWN;
        }
    }

    private static EncounterPath.Point findTree(EncounterPath.Cache requestCache) {
        EncounterTrees search = trees();

        // Unlike prepareScene(), this runs the whole tree search in one call, stepping until
        // step() returns true.
        while(!search.step()) {
        }

        return search.result();
    }

    private static void begin(EncounterPath.Cache requestCache, EncounterPath.Point root) {
        try {
            int[][] directions = new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            // A random starting index rotates the neighbour order. Example: start 2 tries (0,-1),
            // (0,1), (-1,0), (1,0) around the tree base.
            int start = random.nextInt(4);

            for(int i = 0; i < 4; ++i) {
                int[] direction = directions[(i + start) % 4];
                // surface() looks for a place to stand in the neighbouring column near the tree's
                // height and returns null when there is none.
                EncounterPath.Point candidate = EncounterPath.surface(requestCache, EncounterPath.floor(root.x) + direction[0], EncounterPath.floor(root.z) + direction[1], root.y);
                if (candidate != null) {
                    double firstDistance = eye(1.0F).distance(new EncounterPath.Point(candidate.x, candidate.y + 0.9D, candidate.z));
                    // A candidate must pass the squared distance rule at chest height, be visible
                    // at head and at 1.0 above the feet, and have non-zero lighting there; the
                    // first one that passes wins.
                    if (EncounterRules.distance(firstDistance * firstDistance) && EncounterPath.visible(requestCache, eye(1.0F), head(candidate)) && EncounterPath.visible(requestCache, eye(1.0F), new EncounterPath.Point(candidate.x, candidate.y + 1.0D, candidate.z)) && VeilLighting.color(world, EncounterPath.floor(candidate.x), EncounterPath.floor(candidate.y + 1.0D), EncounterPath.floor(candidate.z), 0) != 0) {
                        origin = candidate;
                        tree = root;
                        destination = feet();
                        terrain = requestCache;
                        // The path search runs from the spawn cell to the player's feet with a
                        // fresh random seed; prepareScene() steps it over the following ticks.
                        search = new EncounterPath(requestCache, candidate, destination, random.nextLong());
                        if (!testScene) {
                            // Only real scenes claim the gate; a failed path or distance check
                            // later calls gate.cancel().
                            gate.claim();
                        }

                        return;
                    }
                }
            }
        } catch (EncounterPath.Budget budget) {
            // out of lookup budget: give up on this tree
        }

        // Reached when no neighbour qualifies or the lookup budget runs out; clear() also wipes
        // the tree search, which is why prepareScene() saves and restores it.
        clear();
    }

    public static void render(Minecraft client, float partialTicks) {
        try {
            renderInside(client, partialTicks);
        } catch (RuntimeException | LinkageError e) {
            failed();
        }
    }

    private static void renderInside(Minecraft client, float partialTicks) {
        if (client == mc && !disabled && phase != 0 && position != null) {
            // Changing world or player, or leaving a usable state mid-scene, drops the scene on
            // the next frame.
            if (usable() && client.f == world && client.h == player) {
                long frameStart = System.nanoTime();
                // Frame delta in seconds, 0 on the first frame and capped at 0.05. Example: a 200
                // ms hitch advances the scene by only 0.05 seconds, so the actor never skips far
                // ahead.
                double delta = lastFrame == 0L ? 0.0D : Math.min(0.05D, Math.max(0.0D, (double)(frameStart - lastFrame) / 1.0E9D));
                lastFrame = frameStart;
                elapsed += delta;
                phaseTime += delta;
                spawnVerified = true;
                if (phase >= 2) {
                    activeTime += delta;
                    // The turn, greeting and rush together must finish within 18 seconds of
                    // leaving phase 1, or the scene is cancelled.
                    if (activeTime > 18.0D) {
                        cancelScene("Истекло время погони.");
                        return;
                    }
                }

                EncounterPath.Point eye = eye(partialTicks);
                bt looking = mc.i.f(partialTicks);
                EncounterPath.Point actor = head(position);
                double distance = eye.distance(actor);
                // Same measure as in tickScene(), here with the frame's partial-tick eye and look
                // vectors.
                double forward = ((actor.x - eye.x) * looking.a + (actor.y - eye.y) * looking.b + (actor.z - eye.z) * looking.c) / Math.max(0.001D, distance);
                if (phase == 1) {
                    // The gaze timer runs only after 0.6 seconds, with line of sight, the actor
                    // within about 20 degrees of view centre (cos 20 ≈ 0.94), on screen and lit;
                    // any break resets it.
                    if (elapsed >= 0.6D && lineOfSight && forward >= Math.cos(Math.toRadians(20.0D)) && onScreen(position, partialTicks) && VeilLighting.color(world, EncounterPath.floor(position.x), EncounterPath.floor(position.y + 1.0D), EncounterPath.floor(position.z), 0) != 0) {
                        gaze += delta;
                    } else {
                        gaze = 0.0D;
                    }

                    // After 0.35 seconds of steady gaze the rays are cast again before switching
                    // to phase 2. Example: with elapsed 1.0 the frozen swing is 1.0 / 0.3 % 1 ≈
                    // 0.333.
                    if (gaze >= 0.35D) {
                        if (actorVisible(new EncounterPath.Cache(VeilEncounterClient::block), eye)) {
                            stoppedSwing = elapsed / 0.3D % 1.0D;
                            phase = 2;
                            phaseTime = 0.0D;
                            activeTime = 0.0D;
                        } else {
                            gaze = 0.0D;
                        }
                    }
                }

                // Chop sounds play every 0.3 seconds at one block above the tree base, matching
                // the 0.3 second swing cycle.
                if (phase == 1 && elapsed >= nextChop) {
                    nextChop = elapsed + 0.3D;
                    VeilEncounterSound.chop(client, (float)tree.x, (float)(tree.y + 1.0D), (float)tree.z);
                }

                // In phase 1 nothing is drawn, and the yaws are not updated, while the actor's
                // position is outside the view.
                if (phase == 1 && outsideView(position)) {
                    return;
                }

                // Phase 1 faces the tree, a phase 3 route walk faces the next route point, and
                // phase 2, the final lunge and phase 4 face the camera.
                float movementYaw = yawTo(phase == 1 ? tree : (phase == 3 && !approachingCamera && index < route.size() ? route.get(index) : eye));
                float targetLookYaw = phase >= 2 ? yawTo(eye) : movementYaw;
                // Body turns at up to 360 degrees per second, head at 540 and pitch at 180, so the
                // turn in phase 2 takes visible time.
                bodyYaw = phase == 1 ? movementYaw : approach(bodyYaw, movementYaw, 360.0D * delta);
                lookYaw = phase == 1 ? movementYaw : approach(lookYaw, targetLookYaw, 540.0D * delta);
                // Negative of the elevation angle from the actor's head to the eye; the horizontal
                // distance is kept at least 0.001.
                float targetLookPitch = phase >= 2 ? (float)(-Math.toDegrees(Math.atan2(eye.y - actor.y, Math.max(0.001D, Math.hypot(eye.x - position.x, eye.z - position.z))))) : 0.0F;
                lookPitch = approach(lookPitch, targetLookPitch, 180.0D * delta);
                if (phase == 2) {
                    // The turn counts as finished only after at least 0.5 seconds in phase 2, with
                    // body and head both within 5 degrees of their targets.
                    if (turnFinished < 0.0D && phaseTime >= 0.5D && Math.abs(angle(movementYaw - bodyYaw)) < 5.0F && Math.abs(angle(targetLookYaw - lookYaw)) < 5.0F) {
                        turnFinished = phaseTime;
                    }

                    // Example: turn finished at 0.7 seconds, greeting at 1.7, and the rush may
                    // start at 2.7 if the player is still within 1.25 blocks of the route's end.
                    if (!greeted && turnFinished >= 0.0D && phaseTime - turnFinished >= 1.0D) {
                        mc.v.a("<Son44> Привет");
                        greetings++;
                        greeted = true;
                        greetingTime = phaseTime;
                    }

                    if (greeted && phaseTime - greetingTime >= 1.0D && destination.distance(feet()) <= 1.25D) {
                        phase = 3;
                        phaseTime = 0.0D;
                    }
                }

                // 2.751 is just above the 2.75 stop distance of the route walk, so an actor that
                // walked right up switches to the lunge on the next frame.
                if (phase == 3 && !approachingCamera && position.distance(feet()) <= 2.751D) {
                    approachingCamera = true;
                }

                if (approachingCamera) {
                    // The lunge aims 0.82 along the look vector from the eye, lowered by 1.62 so
                    // the actor's head, not its feet, ends up there.
                    EncounterPath.Point cameraTarget = new EncounterPath.Point(eye.x + looking.a * 0.82D, eye.y + looking.b * 0.82D - 1.62D, eye.z + looking.c * 0.82D);
                    double cameraDistance = position.distance(cameraTarget);
                    // Fraction of the remaining distance covered this frame. Example: delta 0.02
                    // and distance 3 give 0.96 / 3 = 0.32; once 48 × delta reaches the distance
                    // the step is 1 and the actor arrives.
                    double cameraStep = cameraDistance < 1.0E-5D ? 1.0D : Math.min(1.0D, 48.0D * delta / cameraDistance);
                    EncounterPath.Point beforeCamera = position;
                    position = straight(position, cameraTarget, cameraStep);
                    if (phase == 3 && position.distance(beforeCamera) > 1.0E-5D) {
                        recordRush();
                    }

                    // Arrival during phase 3 starts the 0.25 second vanish and plays the sound at
                    // head height.
                    if (phase == 3 && cameraStep == 1.0D) {
                        phase = 4;
                        phaseTime = 0.0D;
                        VeilEncounterSound.play(client, (float)position.x, (float)(position.y + 1.6D), (float)position.z);
                    }
                }

                if (phase == 3 && !approachingCamera) {
                    EncounterPath.Point before = position;
                    // Distance to move this frame, capped so the actor stops 2.75 blocks short of
                    // the player's feet. Example: delta 0.05 gives up to 2.4 blocks.
                    double requested = Math.min(48.0D * delta, Math.max(0.0D, position.distance(feet()) - 2.75D));

                    // Uses up the requested distance across segments: segments shorter than 0.0001
                    // are skipped, whole segments move the actor to their end, and a partial one
                    // interpolates along it.
                    while(index < route.size() && requested > 0.0D) {
                        EncounterPath.Point previous = route.get(index - 1);
                        EncounterPath.Point nextPathPoint = route.get(index);
                        double segment = previous.distance(nextPathPoint);
                        double remaining = segment - travel;
                        if (segment < 1.0E-4D) {
                            ++index;
                            travel = 0.0D;
                        } else if (requested >= remaining) {
                            requested -= remaining;
                            position = nextPathPoint;
                            travel = 0.0D;
                            ++index;
                        } else {
                            travel += requested;
                            requested = 0.0D;
                            position = EncounterPath.between(previous, nextPathPoint, travel / segment);
                        }
                    }

                    if (position.distance(before) > 1.0E-5D) {
                        recordRush();
                    }

                    // When the route is used up or the actor is close: a player who moved more
                    // than 1.25 blocks gets a fresh straight route; otherwise the lunge begins.
                    if (index >= route.size() || position.distance(feet()) < 2.75D) {
                        if (destination.distance(feet()) > 1.25D) {
                            refreshDestination();
                        } else {
                            approachingCamera = true;
                        }
                    }
                }

                // Phase 4 ends the scene 0.25 seconds after arrival; a test scene reports
                // "completed" first.
                if (phase == 4 && phaseTime >= 0.25D) {
                    if (testScene) {
                        testStatus = "completed";
                    }

                    clear();
                } else {
                    float headRelative = angle(lookYaw - bodyYaw);
                    // If the block column at the actor is no longer available through world.i(),
                    // the scene ends instead of drawing.
                    if (!world.i(EncounterPath.floor(position.x), EncounterPath.floor(position.y + 1.0D), EncounterPath.floor(position.z))) {
                        clear();
                    } else {
                        int light = VeilLighting.color(world, EncounterPath.floor(position.x), EncounterPath.floor(position.y + 1.0D), EncounterPath.floor(position.z), 0);
                        draw(partialTicks, bodyYaw, headRelative, lookPitch, light);
                        if (lineOfSight) {
                            drawName(partialTicks);
                        }

                        ++frames;
                    }
                }
            } else {
                clear();
            }
        }
    }

    // Projects the actor's chest through the current modelview and projection matrices
    private static boolean onScreen(EncounterPath.Point actor, float partialTicks) {
        // clear() resets the buffer positions so glGetFloat writes all 16 values from the start.
        matrix.clear();
        projection.clear();
        GL11.glGetFloat(2982, matrix);
        GL11.glGetFloat(2983, projection);
        ls view = mc.i;
        // The actor point, 1.25 above its feet, is made relative to the camera-entity position
        // interpolated with partialTicks, matching the translation the GL matrices expect.
        double x = actor.x - (view.bl + (view.aM - view.bl) * (double)partialTicks);
        double y = actor.y + 1.25D - (view.bm + (view.aN - view.bm) * (double)partialTicks);
        double z = actor.z - (view.bn + (view.aO - view.bn) * (double)partialTicks);
        double[] camera = new double[4];
        double[] clip = new double[4];

        int column;
        for(column = 0; column < 4; ++column) {
            // The matrices are read in column-major order: element 4 × column + row gives each row
            // of camera space.
            camera[column] = (double)matrix.get(column) * x + (double)matrix.get(4 + column) * y + (double)matrix.get(8 + column) * z + (double)matrix.get(12 + column);
        }

        for(column = 0; column < 4; ++column) {
            for(int row = 0; row < 4; ++row) {
                clip[column] += (double)projection.get(row * 4 + column) * camera[row];
            }
        }

        // Visible only in front of the camera (w > 0) and inside 98% of the screen width and
        // height, so a sliver at the edge does not count as looking at the actor.
        return clip[3] > 0.0D && Math.abs(clip[0]) < clip[3] * 0.98D && Math.abs(clip[1]) < clip[3] * 0.98D && Math.abs(clip[2]) < clip[3];
    }

    private static void drawName(float partialTicks) {
        ls view = mc.i;
        // The current matrix mode and every attribute are saved, and the finally block restores
        // them even if drawing throws, so the rest of the frame is not affected.
        int previousMatrixMode = GL11.glGetInteger(2976);
        GL11.glPushAttrib(1048575);
        GL11.glMatrixMode(5888);
        GL11.glPushMatrix();

        try {
            // The tag sits 2.3 blocks above the actor's feet, relative to the interpolated camera
            // position, and is turned using th.a.i and th.a.j.
            GL11.glTranslated(position.x - (view.bl + (view.aM - view.bl) * (double)partialTicks), position.y + 2.3D - (view.bm + (view.aN - view.bm) * (double)partialTicks), position.z - (view.bn + (view.aO - view.bn) * (double)partialTicks));
            GL11.glRotatef(-th.a.i, 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(th.a.j, 1.0F, 0.0F, 0.0F);
            // Scaling x and y by a negative factor flips the text into the right orientation for
            // world space.
            GL11.glScalef(-0.02666667F, -0.02666667F, 0.02666667F);
            GL11.glDisable(2896);
            GL11.glEnable(2929);
            GL11.glDepthMask(false);
            GL11.glEnable(3042);
            GL11.glBlendFunc(770, 771);
            // Half the text width centres the label; the background reaches one unit beyond it on
            // each side and from -1 to 8 vertically, drawn at 25% opaque black.
            int width = mc.q.a("Son44") / 2;
            GL11.glDisable(3553);
            GL11.glColor4f(0.0F, 0.0F, 0.0F, 0.25F);
            GL11.glBegin(7);
            GL11.glVertex3f((float)(-width - 1), -1.0F, 0.0F);
            GL11.glVertex3f((float)(-width - 1), 8.0F, 0.0F);
            GL11.glVertex3f((float)(width + 1), 8.0F, 0.0F);
            GL11.glVertex3f((float)(width + 1), -1.0F, 0.0F);
            GL11.glEnd();
            GL11.glEnable(3553);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            mc.q.b("Son44", -width, 0, 16777215);
        } finally {
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopAttrib();
        }

    }

    /**
     * Draws the figure with the shared model, lit by a packed RGB colour, facing bodyYaw, with the
     * head turned by lookRelative and pitched by pitch, and an axe in its right hand.
     */
    private static void draw(float partialTicks, float bodyYaw, float lookRelative, float pitch, int lighting) {
        if (model == null) {
            model = new fh();
        }

        ls view = mc.i;
        int previousMatrixMode = GL11.glGetInteger(2976);
        GL11.glPushAttrib(1048575);
        GL11.glMatrixMode(5888);
        GL11.glPushMatrix();

        try {
            GL11.glEnable(2929);
            GL11.glDepthMask(true);
            GL11.glDisable(2896);
            GL11.glDisable(2884);
            GL11.glEnable(3553);
            GL11.glEnable(3008);
            GL11.glAlphaFunc(516, 0.1F);
            // The packed light value is split into red (bits 16–23), green (8–15) and blue (0–7),
            // each scaled to 0–1.
            GL11.glColor3f((float)(lighting >> 16 & 255) / 255.0F, (float)(lighting >> 8 & 255) / 255.0F, (float)(lighting & 255) / 255.0F);
            if (phase >= 3) {
                // render the actor as a black silhouette while rushing
                shadowColor.clear();
                shadowColor.put(0.0F).put(0.0F).put(0.0F).put(1.0F).flip();
                GL11.glTexEnv(8960, 8705, shadowColor);
                GL11.glTexEnvi(8960, 8704, 34160);
                GL11.glTexEnvi(8960, 34161, 7681);
                GL11.glTexEnvi(8960, 34176, 34166);
                GL11.glTexEnvi(8960, 34192, 768);
            }

            // The figure is placed at the actor's feet relative to the interpolated camera
            // position, turned by 180 - bodyYaw, flipped on x and y and moved down 1.5 to fit the
            // model's coordinates.
            GL11.glTranslated(position.x - (view.bl + (view.aM - view.bl) * (double)partialTicks), position.y - (view.bm + (view.aN - view.bm) * (double)partialTicks), position.z - (view.bn + (view.aO - view.bn) * (double)partialTicks));
            GL11.glRotatef(180.0F - bodyYaw, 0.0F, 1.0F, 0.0F);
            GL11.glScalef(-1.0F, -1.0F, 1.0F);
            GL11.glTranslatef(0.0F, -1.5F, 0.0F);
            GL11.glBindTexture(3553, mc.p.b("/mob/char.png"));
            // Phase 1 cycles the swing every 0.3 seconds, and phase 2 runs it on from stoppedSwing
            // until it reaches 1. Example: stoppedSwing 0.333 plus 0.2 / 0.3 gives 1.0, which then
            // draws as 0, arm at rest.
            double swing = phase == 1 ? elapsed / 0.3D % 1.0D : (phase == 2 ? stoppedSwing + phaseTime / 0.3D : 1.0D);
            model.m = swing >= 1.0D ? 0.0F : (float)swing;
            model.k = true;
            // The limb amplitude of 0.95 is used only in phase 3, so the legs swing only while
            // rushing.
            model.b((float)elapsed * 68.0F, phase == 3 ? 0.95F : 0.0F, (float)elapsed * 20.0F, lookRelative, pitch, 0.0625F);
            ps[] parts = new ps[]{model.a, model.b, model.c, model.d, model.e, model.f, model.g};

            for (ps part : parts) {
                part.a(0.0625F);
            }

            GL11.glPushMatrix();

            try {
                // place the axe in the right hand
                model.d.c(0.0625F);
                GL11.glTranslatef(-0.0625F, 0.4375F, 0.0625F);
                GL11.glTranslatef(0.0F, 0.1875F, 0.0F);
                GL11.glScalef(0.625F, -0.625F, 0.625F);
                GL11.glRotatef(-100.0F, 1.0F, 0.0F, 0.0F);
                GL11.glRotatef(45.0F, 0.0F, 1.0F, 0.0F);
                if (axe == null) {
                    // The item stack is created once and reused on every later frame.
                    axe = new iz(271, 1, 0);
                }

                th.a.f.a(player, axe);
            } finally {
                GL11.glPopMatrix();
            }
        } finally {
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopAttrib();
        }

    }
}
