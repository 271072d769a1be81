/*
 * Replaces the icon of compass stacks in item slots with a generated 16x16 picture: the atlas
 * compass tile with a needle drawn over it. preview draws that picture as a textured quad,
 * uploading it once per ah and caching the texture id. hmiPreview and slot choose per call between
 * preview and the renderer's normal s.a drawing.
 */
package unnamed;

import hmi.ContainerRecipeViewer;
import hmi.Utils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/** Draws a custom compass icon in item slots. */
public final class VeilCompass {
  /**
   * Weak keys drop an entry once its ah is collected, so a new ah gets its own upload.
   */
  private static final Map<ah, Integer> textures = new WeakHashMap<>();

  public static void preview(bb s,sj f,ah a,iz st,int x,int y){
    // Empty slots and non-compass items are drawn the normal way.
    if(st==null||st.c!=gm.compass.bf){s.a(f,a,st,x,y);return;}
    // Popped in finally, so the disabled lighting, the enabled texturing and the colour do not
    // leak into later draws, even on an exception.
    GL11.glPushAttrib(GL11.GL_ENABLE_BIT|GL11.GL_CURRENT_BIT|GL11.GL_TEXTURE_BIT);
    try{
      Integer id=textures.get(a);
      // The image is built and uploaded only on a cache miss.
      if(id==null){id=a.a(icon());textures.put(a,id);}
      GL11.glDisable(GL11.GL_LIGHTING);GL11.glEnable(GL11.GL_TEXTURE_2D);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D,id);GL11.glColor4f(1,1,1,1);
      nw t=nw.a;t.b();
      // The four vertices map UV 0..1 onto the whole 16-pixel slot at x,y.
      t.a(x,y+16,0,0,1);t.a(x+16,y+16,0,1,1);
      t.a(x+16,y,0,1,0);t.a(x,y,0,0,0);t.a();
    }finally{GL11.glPopAttrib();}
  }

  /** The stack the player currently holds keeps the normal icon; other stacks get the preview. */
  public static void hmiPreview(bb s,sj f,ah a,iz st,int x,int y){
    // The held stack is matched by reference, not by equal contents.
    if(st!=null&&Utils.mc.h!=null&&st==Utils.mc.h.c.b())
      s.a(f,a,st,x,y);
    else preview(s,f,a,st,x,y);
  }

  /** Player slots and the recipe viewer get the preview; other slots keep the normal icon. */
  public static void slot(bb s,sj f,ah a,iz st,int x,int y,
      sn v,id gui){
    // Either condition alone selects the preview.
    if(v instanceof gs||gui.j instanceof ContainerRecipeViewer)
      preview(s,f,a,st,x,y);
    else s.a(f,a,st,x,y);
  }

  private static BufferedImage icon(){try(InputStream in=VeilCompass.class.getResourceAsStream("/gui/items.png")){
    if(in==null)throw new IOException("Missing vanilla item texture");
    BufferedImage src=ImageIO.read(in),img=new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB);
    // Tile index in a 16-tile-wide atlas. For example, index 54 gives column 6 and row 3, so the
    // copy starts at pixel 96,48.
    int i=gm.compass.a(0);
    img.setRGB(0,0,16,16,src.getRGB(i%16*16,i/16*16,16,16,null,0,16),0,16);
    // Truncation maps x from -4 to 4 onto columns 9 down to 7 of row 7. For example, 8.5+1.2 gives
    // 9.7, which becomes 9.
    for(int x=-4;x<=4;x++)img.setRGB((int)(8.5-x*.3),7,0xff646464);
    for(int y=-8;y<=16;y++)img.setRGB(8,(int)(7.5-y*.15),y>=0?0xffff1414:0xff646464);
    return img;
  }catch(IOException e){throw new IllegalStateException("Cannot load compass preview",e);}}
}
