/*
 * Tracks an eight-step swing. swing() restarts it only when idle or finished, and each o() call,
 * after the superclass's, advances it and writes its progress to X.
 */
package unnamed;

public final class VeilMushroomMan extends gz {
    private boolean swinging;
    private int swingTicks;

    public VeilMushroomMan(fd world) {
        super(world);
        O = "/veil/mobs/mushroom_man.png";
    }

    public void swing() {
        if (!swinging || swingTicks >= 8) {
            // Starting at -1 makes the first advance yield 0, so X steps from 0 to 0.875 in
            // eighths before resetting to 0; calls during a swing are ignored.
            swingTicks = -1;
            swinging = true;
        }
    }

    @Override
    public void o() {
        super.o();
        advanceSwing();
    }

    private void advanceSwing() {
        if (swinging) {
            swingTicks++;
            if (swingTicks >= 8) {
                swingTicks = 0;
                swinging = false;
            }
        } else {
            swingTicks = 0;
        }
        X = swingTicks / 8F;
    }
}
