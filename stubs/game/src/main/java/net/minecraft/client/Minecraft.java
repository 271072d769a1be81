package net.minecraft.client;

import java.io.File;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.glu.GLU;

import unnamed.*;

/**
 * Stand-in for the old game client's main class (host program, not rebuilt). It keeps the fields
 * the mod reads, opens screens, runs the start-up registrations, and its tick and frame call the
 * mod's hooks where the patched game does (see PatchHooks). No window and no renderer: GL calls go
 * to the LWJGL stand-in.
 */
public abstract class Minecraft implements Runnable {
    private static File b;
    private static Minecraft theGame;
    public ob c;
    public int d, e;
    public fd f;
    public cl g = new cl();
    public tk h;
    public ls i;
    public ef j = new ef();
    public gr k;
    public String l;
    public ah p = new ah();
    public sj q = new sj();
    public da r;
    public uq v = new uq();
    public boolean w;
    public vf y;
    public kv z = new kv();
    public yo B = new yo();
    public boolean N;
    /** The window the game draws into (null without one). */
    public java.awt.Component m;
    volatile boolean running = true;
    private boolean started;
    private int ticks, clicked;
    private final java.util.Random random = new java.util.Random();

    public Minecraft(java.awt.Component window, java.awt.Canvas canvas, Object applet, int width, int height, boolean fullscreen) {
        this.m = window;
        this.d = width;
        this.e = height;
        this.c = new ob(this);
        theGame = this;
    }

    /** The game directory (the folder named by the game-directory field, else .minecraft in the user's home). */
    public static File b() {
        if (b == null) b = new File(System.getProperty("user.home", "."), ".minecraft");
        b.mkdirs();
        return b;
    }

    /** The running game (what the mod loader hands to mods). */
    public static Minecraft instance() { return theGame; }

    /** True while name tags are drawn (the patched render pass sets this). */
    public static boolean isRenderingLabels() { return labels; }
    static boolean labels;

    /** Shows a crash report; the desktop game prints it and stops. */
    public void a(mh crash) {
        System.err.println(crash.a);
        if (crash.b != null) crash.b.printStackTrace();
        running = false;
    }

    /** Opens a screen (null closes it, or opens the title screen when no world is loaded). */
    public void a(da screen) {
        if (this.r != null) this.r.h();
        if (screen == null && this.f == null) screen = PatchHooks.titleScreen();
        this.r = screen;
        if (screen != null) {
            N = false;
            qq scaled = new qq(z, d, e);
            screen.a(this, scaled.a(), scaled.b());
        } else {
            N = true;
        }
    }

    /** True in a network game. */
    public boolean l() { return this.f instanceof mm; }

    /** Gives the game the input focus again (no screen, mouse grabbed). */
    public void g() {
        if (this.r == null) this.N = true;
    }

    /** Sets the world (null unloads it) and the player that lives in it; the patched game tells the survival client. */
    public void a(fd world) {
        this.f = world;
        this.g.a(world);
        PatchHooks.call("VeilSurvivalClient", "worldChanged", this);
        if (world == null) {
            this.h = null;
            this.i = null;
            a((da) null);
        }
    }

    /** A mouse click in the world (the game loop's mouse events). */
    public void clickMouse(int button) {
        clicked = ticks;
        a(button);
    }

    /** A mouse click: 0 attacks or mines the block under the crosshair, 1 uses the held item. */
    private void a(int button) {
        if (this.h == null || this.f == null || PatchHooks.clicked(this, button, this.y)) return;
        iz held = this.h.c.b();
        if (button == 1 && held != null && this.y != null && this.y.a == jg.a) this.c.a(this.h, this.f, held, this.y.b, this.y.c, this.y.d, this.y.e);
        else if (button == 1 && held != null) this.c.a(this.h, this.f, held);
    }

    /** Start-up: registrations of the patched game, then the title screen. */
    public void c() {
        if (started) return;
        started = true;
        PatchHooks.startUp(this);
        a(PatchHooks.titleScreen());
    }

    /** One game tick (20 a second in the real loop). */
    public void k() {
        ticks++;
        if (this.h instanceof tk && ((tk) this.h).bN != null) ((tk) this.h).bN.a();
        PatchHooks.tick(this);
        if (this.h != null) th.a.f.a(this);
        unnamed.Input.dispatch(this);
        // a held right button uses the item again every 5 ticks (the patched game asks the fishing client)
        if (this.r == null && this.N && ticks - clicked >= 5) {
            Object repeat = PatchHooks.call("VeilFishingClient", "repeatMouse", 1, this);
            if (repeat == null ? Mouse.isButtonDown(1) : (Boolean) repeat) clickMouse(1);
        }
        // a held left button digs at the block under the crosshair; the mobile touches may dig or place instead
        boolean attack = this.r == null && this.N && Mouse.isButtonDown(0);
        Object touched = PatchHooks.call("VeilMobileBlockTouch", "prepare", this, attack);
        this.c.a(touched == null ? attack : (Boolean) touched, this.y);
        PatchHooks.call("VeilMobileBlockTouch", "restore", this);
        this.v.a();
        if (this.r != null) this.r.f();
        if (this.f != null) this.f.k();
        if (this.f != null && this.h != null) this.f.displayTick(in.b(this.h.aM), in.b(this.h.aN), in.b(this.h.aO), random);
    }

    /**
     * One frame: the camera, the world with its entities, the block outline and the mod's effects,
     * the hand, the hud, then the open screen. Nothing is drawn: GL calls go to the GL stand-in.
     */
    public void b(float partialTicks) {
        this.q.drawn.clear();
        GL11.glViewport(0, 0, this.d, this.e);
        if (this.f != null && this.i != null) {
            sky();
            camera(partialTicks);
            PatchHooks.call("VeilMobileBlockTouch", "capture", this, partialTicks);
            this.g.b(this.i);
            th.a.a(this.f, this.i, partialTicks);
            labels = true;
            th.a.b(partialTicks);
            labels = false;
            this.g.selected = PatchHooks.has("VeilMobileBlockTouch") ? (vf) PatchHooks.call("VeilMobileBlockTouch", "highlight", this) : this.y;
            PatchHooks.call("VeilSurvivalClient", "captureBeamCamera");
        }
        PatchHooks.render(this, partialTicks);
        if (this.f != null && this.h != null) {
            PatchHooks.call("VeilAdminClient", "renderBeamFog", partialTicks);
            th.a.f.b(this, partialTicks);
            this.v.a(this, partialTicks);
        }
        if (this.r != null) this.r.a(unnamed.Input.mouseX(this), unnamed.Input.mouseY(this), partialTicks);
    }

    /**
     * The sky and fog: the sky's colour, darkened by the light at the viewer's eyes, clears the
     * frame and colours the fog over the far three quarters of the view; where no light reaches
     * the eyes both go black, if the patched game's admin client allows. The patched game hands
     * these GL calls to the mod (its darkness, dense fog zone and fog switch).
     */
    private void sky() {
        int x = in.b(this.i.aM), y = in.b(this.i.aN + 1.62D), z = in.b(this.i.aO);
        float light = this.f.c(x, y, z);
        boolean black = this.f.l(x, y, z) == 0;
        Object allowed = PatchHooks.call("VeilAdminClient", "allowBlackFog", black);
        if (allowed != null) black = (Boolean) allowed;
        float red = black ? 0.0F : 0.6F * light, green = black ? 0.0F : 0.75F * light, blue = black ? 0.0F : light;
        if (!PatchHooks.run("VeilSurvivalClient", "clearColor", red, green, blue, 0.0F)) GL11.glClearColor(red, green, blue, 0.0F);
        java.nio.FloatBuffer color = org.lwjgl.BufferUtils.createFloatBuffer(4);
        color.put(red).put(green).put(blue).put(1.0F).flip();
        if (!PatchHooks.run("VeilSurvivalClient", "fog", GL11.GL_FOG_COLOR, color)) GL11.glFog(GL11.GL_FOG_COLOR, color);
        if (!PatchHooks.run("VeilSurvivalClient", "fogf", GL11.GL_FOG_START, 64.0F)) GL11.glFogf(GL11.GL_FOG_START, 64.0F);
        if (!PatchHooks.run("VeilSurvivalClient", "fogf", GL11.GL_FOG_END, 256.0F)) GL11.glFogf(GL11.GL_FOG_END, 256.0F);
        if (!PatchHooks.run("VeilAdminClient", "enableWorldCapability", GL11.GL_FOG)) GL11.glEnable(GL11.GL_FOG);
    }

    /** The camera: a perspective projection (the patched game lets the admin client set it), then the view from the viewer's eyes. */
    private void camera(float partialTicks) {
        float fov = 70.0F, aspect = (float) this.d / this.e, near = 0.05F, far = 256.0F;
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        if (!PatchHooks.run("VeilAdminClient", "perspective", fov, aspect, near, far)) GLU.gluPerspective(fov, aspect, near, far);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glRotatef(this.i.aT, 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(this.i.aS + 180.0F, 0.0F, 1.0F, 0.0F);
        GL11.glTranslatef(0.0F, -1.62F, 0.0F);
    }

    public void run() {
        c();
        while (running) {
            k();
            b(1.0F);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** Asks the loop to stop. */
    public void f() {
        running = false;
    }

    public boolean isRunning() { return running; }

    /** Marks a block range of the shown world for redraw. */
    public static void redraw(fd world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Minecraft game = theGame;
        if (game != null && game.f == world && game.g != null) game.g.a(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
