/*
 * Draws the bolt as one textured unit square at the render position, scaled by 1.2 and turned by
 * yaw and pitch; the typed overload does the work and the generic override casts into it.
 */
package unnamed;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class VeilCultistBoltRenderer extends EntityRenderer {
  public void render(VeilCultistBolt b,double x,double y,double z,float yaw,float ticks){
    GL11.glPushMatrix();
    GL11.glTranslatef((float)x,(float)y,(float)z);
    // Keeps normals at unit length after the scale, so lighting is not brightened or dimmed by it.
    GL11.glEnable(GL12.GL_RESCALE_NORMAL);GL11.glScalef(1.2F,1.2F,1.2F);
    bindTexture("/veil/mobs/cultist_bolt.png");
    GL11.glRotatef(180-entity.rotationYaw,0,1,0);GL11.glRotatef(-entity.rotationPitch,1,0,0);
    Tessellator t=Tessellator.instance;t.startDrawingQuads();t.setNormal(0,1,0);
    t.addVertexWithUV(-.5,-.5,0,0,1);t.addVertexWithUV(.5,-.5,0,1,1);t.addVertexWithUV(.5,.5,0,1,0);t.addVertexWithUV(-.5,.5,0,0,0);
    t.draw();GL11.glDisable(GL12.GL_RESCALE_NORMAL);GL11.glPopMatrix();
  }

  @Override public void render(WorldEntity e,double x,double y,double z,float yaw,float ticks){
    // The cast throws ClassCastException if this renderer is given any other entity type.
    render((VeilCultistBolt)e,x,y,z,yaw,ticks);
  }
}
