/*
 * Mob that runs a 12-tick swing, exposing its progress as X from 0 to 11/12.
 */
package unnamed;

public final class VeilSquidMan extends gz {
    private boolean swinging;
    private int swingTicks;

    public VeilSquidMan(fd world) {
        super(world);
        O="/veil/mobs/squid_man.png";
        Y=2000;
    }

    public boolean d_(){return true;}

    public void swing() {
        // Restarts only when idle or finished. -1 makes the next o() increment land on 0.
        if(!swinging||swingTicks>=12){swingTicks=-1;swinging=true;}
    }

    @Override
    public void o() {
        super.o();
        if(swinging){if(++swingTicks>=12){swingTicks=0;swinging=false;}}else swingTicks=0;
        X=swingTicks/12F;
    }
}
