/*
 * A mob whose tick spawns smoke patterns chosen by nine watched integers in slots 18 to 26: a
 * rotating ring at a stored point, a circle above its head, and a twin-line beam to a stored
 * point. Slots 18, 22 and 23 switch the patterns on; slots 19 to 21 and 24 to 26 hold coordinates
 * in thirty-seconds of a block.
 */
package unnamed;

/** Cultist mob with client-side effect particles driven by watched values. */
public final class VeilCultist extends MobEntity {
  public VeilCultist(World w){super(w);texture="/veil/mobs/cultist.png";setSize(0.7F,2);maxHealth=2000;}
  public String getTexture(){return "/veil/mobs/cultist.png";}
  public boolean isAlwaysVisible(){return true;}
  /**
   * All nine slots start at 0, so no pattern shows until one is set.
   */
  @Override protected void initDataWatchers(){super.initDataWatchers();for(int i=18;i<=26;i++)getDataWatcher().addObject(i,Integer.valueOf(0));}

  @Override public void tick(){
    super.tick();
    if(getDataWatcher().getInt(18)>0){
      // Fixed point: a stored 80 means 2.5 blocks.
      double x=getDataWatcher().getInt(19)/32.0,y=getDataWatcher().getInt(20)/32.0,z=getDataWatcher().getInt(21)/32.0;
      // Steps of π/20 every 50 ms of wall-clock time, so the ring turns once every 40 steps, or 2
      // seconds.
      double a=System.currentTimeMillis()/50L%40L*Math.PI/20.0;
      // Twelve particles 30 degrees apart on a circle of radius 3.5.
      for(int i=0;i<12;i++){double t=a+i*Math.PI/6.0;world.spawnParticle("smoke",x+Math.cos(t)*3.5,y+.12,z+Math.sin(t)*3.5,0,.01,0);}
      world.spawnParticle("smoke",x,y+.2,z,0,.03,0);
    }
    if(getDataWatcher().getInt(22)>0){
      // Twenty steps of π/10, so this circle turns once per second.
      double a=System.currentTimeMillis()/50L%20L*Math.PI/10.0;
      for(int i=0;i<7;i++){double t=a+i*Math.PI*2/7.0;world.spawnParticle("smoke",posX+Math.cos(t)*.5,posY+1.6,posZ+Math.sin(t)*.5,0,.02,0);}
    }
    if(getDataWatcher().getInt(23)>0){
      double bx=getDataWatcher().getInt(24)/32.0,by=getDataWatcher().getInt(25)/32.0,bz=getDataWatcher().getInt(26)/32.0;
      double ax=posX,ay=posY+1.3,az=posZ,dx=bx-ax,dy=by-ay,dz=bz-az;
      // span is the horizontal length, floored at .01 so a purely vertical beam does not divide by
      // zero; space is the full 3D length.
      double span=Math.max(.01,Math.sqrt(dx*dx+dz*dz)),space=Math.sqrt(dx*dx+dy*dy+dz*dz);
      // About four points per block, clamped to 12..64. For example, a 5-block beam gives 20
      // links, or 21 sample points.
      int links=Math.max(12,Math.min(64,(int)(space*4)));
      for(int i=0;i<=links;i++){
        double t=i/(double)links,x=ax+dx*t,y=ay+dy*t,z=az+dz*t;
        // ±.12 offsets perpendicular to the beam in the horizontal plane make two parallel lines.
        world.spawnParticle("smoke",x-dz/span*.12,y,z+dx/span*.12,0,0,0);
        world.spawnParticle("smoke",x+dz/span*.12,y,z-dx/span*.12,0,0,0);
      }
    }
  }
}
