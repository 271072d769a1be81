/*
 * A projectile that is rebuilt on the client from a spawn packet's velocities and never collides
 * with other entities.
 */
package unnamed;

/** Cultist projectile entity. */
public final class VeilCultistBolt extends Projectile {
  public VeilCultistBolt(World w,double x,double y,double z,double mx,double my,double mz){super(w,x,y,z,mx,my,mz);setSize(.45F,.45F);}

  public static WorldEntity fromPacket(ClientWorld world,SpawnPacket p,double x,double y,double z){
    // Packet velocities are scaled down by 8000; for example, 4000 becomes 0.5.
    VeilCultistBolt bolt=new VeilCultistBolt(world,x,y,z,p.velX/8000D,p.velY/8000D,p.velZ/8000D);
    p.data=0;
    return bolt;
  }

  @Override public boolean canCollide(WorldEntity other,int damage){return false;}
}
