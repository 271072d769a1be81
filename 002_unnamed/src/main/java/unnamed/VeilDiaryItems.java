/*
 * Renders one item stack scaled to a given pixel size for the diary. It scales the modelview
 * matrix so the slot renderer's normal 16-pixel drawing fills size pixels, then restores all
 * touched GL state afterwards.
 */
package unnamed;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Draws an item stack at an arbitrary size for the diary. */
public final class VeilDiaryItems {
  private VeilDiaryItems(){}

  public static void draw(Minecraft mc,sj f,bb slots,int item,int damage,
      int x,int y,int size){
    // Item id 0 draws nothing.
    if (item==0) return;
    GL11.glPushAttrib(GL11.GL_TEXTURE_BIT|GL11.GL_COLOR_BUFFER_BIT|GL11.GL_ENABLE_BIT|GL11.GL_TRANSFORM_BIT
        |GL11.GL_DEPTH_BUFFER_BIT|GL11.GL_LIGHTING_BIT|GL11.GL_CURRENT_BIT);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);GL11.glPushMatrix();
    try{
      // For example, a size of 32 gives a scale of 2, so the 16-pixel icon covers 32 pixels.
      GL11.glTranslatef(x,y,0);GL11.glScalef(size/16F,size/16F,1);
      GL11.glEnable(GL12.GL_RESCALE_NORMAL);GL11.glEnable(GL11.GL_DEPTH_TEST);GL11.glDepthFunc(GL11.GL_LEQUAL);
      GL11.glColor4f(1,1,1,1);
      // Item lighting is set up under a tilted view.
      GL11.glPushMatrix();
      // Popped right away, so the rotation affects only what ItemLighting.enable sets up, not the
      // item drawn next.
      try{GL11.glRotatef(120,1,0,0);ItemLighting.enable();}finally{GL11.glPopMatrix();}
      // Drawn at 0,0, since the translation above already places it.
      slots.a(f,mc.p,new iz(item,1,damage),0,0);
    }finally{GL11.glPopMatrix();GL11.glPopAttrib();}
  }
}
