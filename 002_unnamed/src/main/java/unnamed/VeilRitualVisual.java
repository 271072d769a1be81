/*
 * Keeps per-position ritual display state on the client and draws it every frame. receive parses
 * pipe-separated text messages. VMEM fields go to VeilRitualMemory.sync. VR1, VR2 and VR3 replace
 * the whole state at a centre block, carrying over cached display items, glyphs, slot items and a
 * timing correction from the state they replace. VRI sets the item of one enabled slot. render
 * walks ACTIVE, expires old entries, plays a sound once per state, draws rune glyphs through flow
 * while a countdown runs, and floats slot and centre items through item. ACTIVE is shared by both
 * paths and is cleared whenever minecraft.f changes.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

import veil.ritual.RitualPattern;

public final class VeilRitualVisual {
    /**
     * Keyed by "x|y|z" of the centre block. render removes entries while iterating over it, which
     * a ConcurrentHashMap permits.
     */
    private static final Map<String,State> ACTIVE=new ConcurrentHashMap<String,State>();
    /**
     * Last minecraft.f seen by render; a different value empties ACTIVE.
     */
    private static fd world;
    private VeilRitualVisual(){}

    /**
     * Returns false only for null data or an unrecognised prefix. Any recognised message returns
     * true, even when its field count is wrong or a number fails to parse, in which case it is
     * dropped without changing ACTIVE.
     */
    public static boolean receive(nb handler,String data){
        if(data!=null&&data.startsWith("§0VMEM|")){
            try{
                String[] p=data.split("\\|");
                // Needs exactly six fields, the tag and five integers; any other count is ignored.
                if(p.length==6)VeilRitualMemory.sync(Integer.parseInt(p[1]),Integer.parseInt(p[2]),Integer.parseInt(p[3]),Integer.parseInt(p[4]),Integer.parseInt(p[5]));
            }catch(RuntimeException ignored){}
            return true;
        }
        boolean state=data!=null&&(data.startsWith("§0VR1|")||data.startsWith("§0VR2|")||data.startsWith("§0VR3|"));
        boolean item=data!=null&&data.startsWith("§0VRI|");
        if(!state&&!item)return false;
        try{
            String[] p=data.split("\\|");
            if(item){
                if(p.length!=7)return true;
                String key=p[1]+"|"+p[2]+"|"+p[3];
                State current=ACTIVE.get(key);
                int side=Integer.parseInt(p[4]);
                // slots 0-3 follow the minors mask, slots 4-15 the offers mask
                if(current!=null&&side>=0&&side<16&&(side<4?(current.minors&1<<side)!=0:(current.offers&1<<side-4)!=0)){
                    // Reached only when a state exists and the slot is enabled. For example, slot
                    // 6 is checked against offers bit 2. Items for unknown positions or disabled
                    // slots are discarded.
                    current.sideId[side]=Integer.parseInt(p[5]);
                    current.sideDamage[side]=Integer.parseInt(p[6]);
                }
                return true;
            }
            // Expected field counts: VR1 has 8, VR2 has 10 and VR3 has 11. VR1 implies level 1
            // with no offers or minors, and VR2 has no minors.
            boolean single=p[0].equals("§0VR1"),major=p[0].equals("§0VR3");
            if(p.length!=(single?8:major?11:10))return true;
            State next=new State();
            next.kind=p[1];
            next.x=Integer.parseInt(p[2]);
            next.y=Integer.parseInt(p[3]);
            next.z=Integer.parseInt(p[4]);
            next.id=Integer.parseInt(p[5]);
            next.damage=Integer.parseInt(p[6]);
            next.remaining=Integer.parseInt(p[7]);
            next.received=System.currentTimeMillis();
            next.level=single?1:Integer.parseInt(p[8]);
            next.offers=single?0:Integer.parseInt(p[9]);
            next.minors=major?Integer.parseInt(p[10]):0;
            // The 16 slots are 0-3 for minors bits 0-3 and 4-15 for offers bits 0-11, hence the 16
            // and 4096 bounds. An out-of-range message leaves the existing state untouched.
            if(next.level<1||next.level>3||next.offers<0||next.offers>=4096||next.minors<0||next.minors>=16)return true;
            String key=next.x+"|"+next.y+"|"+next.z;
            if(next.kind.equals("collect")){ACTIVE.remove(key);return true;}
            // A cancel with nothing left (id, offers and minors all zero) removes the entry.
            // Otherwise it becomes an idle state with no countdown, which render drops after 5
            // seconds.
            if(next.kind.equals("cancel"))if(next.id==0&&next.offers==0&&next.minors==0){ACTIVE.remove(key);return true;}else{next.kind="idle";next.remaining=0;}
            State old=ACTIVE.get(key);
            if(old!=null){
                // Carrying the display items over lets item() reuse them; it only rebuilds one
                // when the id or damage differs.
                System.arraycopy(old.displayed,0,next.displayed,0,next.displayed.length);
                System.arraycopy(old.displayedDamage,0,next.displayedDamage,0,next.displayedDamage.length);
                // A start clears the cached source glyphs so sourceGlyphs looks them up again for
                // the new ritual.
                if(!next.kind.equals("start"))System.arraycopy(old.glyphs,0,next.glyphs,0,next.glyphs.length);
                // While both states are counting down at the same level, the animation position
                // reached under the old state is compared with the server's tick, duration minus
                // remaining. The difference is clamped to ±3. For example, expected 105.5 and
                // actual 100 give +3, so the animation starts 3 ticks ahead of the server and
                // animationTicks fades that offset to zero over 8 ticks instead of jumping back
                // 5.5.
                if(next.remaining>0&&old.remaining>0&&next.level==old.level){
                    float expected=animationTicks(old,next.received),actual=RitualPattern.duration(next.level)-next.remaining;
                    next.correction=Math.max(-3,Math.min(3,expected-actual));
                }
                // Only a state update keeps the played flag; every other kind gets a fresh State
                // with soundPlayed false.
                if(next.kind.equals("state"))next.soundPlayed=old.soundPlayed;
            }
            // Each enabled slot keeps the item the old state had, which may have been set by VRI.
            // For VR1 and VR2 only, an offer slot still empty gets id 49 for slots 4-7 and 508 for
            // slots 8-15.
            for(int i=0;i<next.sideId.length;i++)if(i<4?(next.minors&1<<i)!=0:(next.offers&1<<i-4)!=0){
                if(old!=null){next.sideId[i]=old.sideId[i];next.sideDamage[i]=old.sideDamage[i];}
                if(!major&&i>=4&&next.sideId[i]==0)next.sideId[i]=i<8?49:508;
            }
            ACTIVE.put(key,next);
        }catch(RuntimeException ignored){}
        return true;
    }

    public static void render(Minecraft minecraft,float partialTicks){
        if(minecraft==null||minecraft.f==null||minecraft.i==null)return;
        // Skips drawing on the frame the change is seen, so no state from before the change is
        // drawn.
        if(world!=minecraft.f){world=minecraft.f;ACTIVE.clear();return;}
        long now=System.currentTimeMillis();
        for(Map.Entry<String,State> entry:ACTIVE.entrySet()){
            State state=entry.getValue();
            double dx=minecraft.i.aM-state.x,dz=minecraft.i.aO-state.z;
            // Compares squared horizontal distance with 64 squared. For example, dx 40 and dz 50
            // give 4100 > 4096, so the entry is skipped.
            if(dx*dx+dz*dz>64*64)continue;
            int total=RitualPattern.duration(state.level);
            float t=animationTicks(state,now);
            // Both finish and ready count as running: no countdown is drawn and the entry expires
            // 6 seconds after arrival.
            boolean finished=state.kind.equals("finish"),running=finished||state.kind.equals("ready");
            boolean idle=state.kind.equals("idle");
            // remove(key, state) only removes this exact State, so one that receive stored
            // meanwhile survives.
            if(running&&now-state.received>6000){ACTIVE.remove(entry.getKey(),state);continue;}
            if(idle&&now-state.received>5000){ACTIVE.remove(entry.getKey(),state);continue;}
            // Only start (bass, pitch 0.8) and finish (harp, pitch 1.4) make a sound. Other kinds
            // just set the flag, once.
            if(!state.soundPlayed){
                if(state.kind.equals("start")||finished)minecraft.f.a(state.x+0.5,state.y+1.0,state.z+0.5,finished?"note.harp":"note.bass",0.65F,finished?1.4F:0.8F);
                state.soundPlayed=true;
            }
            // Counting-down states linger until 20 ticks past the ritual's duration.
            if(!running&&!idle&&t>total+20){ACTIVE.remove(entry.getKey(),state);continue;}
            boolean visible=!running&&!idle&&state.remaining>0;
            if(visible)flow(minecraft,state,t);
            // Slot i is drawn with display slot i+1 because displayed[0] is the centre item.
            for(int i=0;i<state.sideId.length;i++)if((i<4?(state.minors&1<<i)!=0:(state.offers&1<<i-4)!=0)&&state.sideId[i]!=0){
                int side=i<4?i:i-4;
                int ox=i<4?RitualPattern.minorX(side):RitualPattern.offeringX(side);
                int oz=i<4?RitualPattern.minorZ(side):RitualPattern.offeringZ(side);
                double rise=VeilRitualAnimation.rise(t,visible);
                item(minecraft,state,i+1,state.x+ox+0.5,state.y+1+rise+VeilRitualAnimation.hover(now,i),state.z+oz+0.5,state.sideId[i],state.sideDamage[i],now);
            }
            // Same id check as item(), done here before computing rise; the hover index 16 follows
            // the 16 slot indices.
            if(th.a!=null&&state.id>0&&state.id<gm.c.length&&gm.c[state.id]!=null){
                double rise=VeilRitualAnimation.rise(t,visible);
                item(minecraft,state,0,state.x+0.5,state.y+1+rise+VeilRitualAnimation.hover(now,16),state.z+0.5,state.id,state.damage,now);
            }
        }
    }

    /**
     * Ticks are 50 ms. Result = duration - remaining + elapsed + correction scaled by a linear
     * fade over 8 ticks. For example, duration 200, remaining 120, 100 ms elapsed and correction 2
     * give 80 + 2 + 2*0.75 = 83.5. The max(0, …) keeps a clock step backwards from going negative.
     */
    private static float animationTicks(State state,long now){
        float elapsed=Math.max(0,now-state.received)/50F;
        return RitualPattern.duration(state.level)-state.remaining+elapsed+state.correction*Math.max(0F,1F-elapsed/8F);
    }

    private static void item(Minecraft minecraft,State state,int slot,double x,double y,double z,int id,int damage,long now){
        if(th.a==null||id<=0||id>=gm.c.length||gm.c[id]==null)return;
        DisplayItem display=state.displayed[slot];
        // display.a.c is compared with id, so a different item or damage replaces the cached
        // entity.
        if(display==null||display.a.c!=id||state.displayedDamage[slot]!=damage){
            display=new DisplayItem(minecraft.f,x,y,z,new iz(id,1,damage));
            state.displayed[slot]=display;
            state.displayedDamage[slot]=damage;
        }
        display.bl=x;
        display.bm=y;
        display.bn=z;
        display.b=0;
        display.d=0F;

        bw renderer=th.a.a(display);
        if(renderer==null)return;
        // Matrix mode and every attribute are saved, and restored in finally even if the renderer
        // throws.
        int previousMatrixMode=GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try{
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glAlphaFunc(GL11.GL_GREATER,0.1F);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glColor4f(1F,1F,1F,1F);
            GL11.glTranslated(x-th.b,y-th.c,z-th.d);
            // Ids 99-101 always spin and draw at 0.48 scale. Other ids spin only when the
            // uu.m/cv.a check passes, and draw at 1.45.
            boolean weapon=id>=99&&id<=101;
            if(weapon||id<uu.m.length&&uu.m[id]!=null&&cv.a(uu.m[id].b()))
                GL11.glRotated(VeilRitualAnimation.rotation(now),0,1,0);
            float scale=weapon?0.48F:1.45F;
            GL11.glScalef(scale,scale,scale);
            renderer.a(display,0.0,0.0,0.0,0.0F,0.0F);
        }finally{
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopAttrib();
        }
    }

    /**
     * Everything goes into one GL_QUADS batch, which is why groundGlyph and flyingGlyph only emit
     * vertices. Blending adds colour (SRC_ALPHA, ONE) and depth writes are off, so overlapping
     * glyphs brighten instead of hiding each other.
     */
    private static void flow(Minecraft minecraft,State state,float t){
        int previousMatrixMode=GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try{
            minecraft.p.b(minecraft.p.b("/terrain.png"));
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA,GL11.GL_ONE);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glAlphaFunc(GL11.GL_GREATER,0.01F);
            GL11.glTranslated(-th.b,-th.c,-th.d);
            int radius=RitualPattern.radius(state.level);
            GL11.glBegin(GL11.GL_QUADS);
            // glyphs glowing on the rune blocks around the centre
            for(int dz=-radius;dz<=radius;dz++)for(int dx=-radius;dx<=radius;dx++){
                float pulse=VeilRitualAnimation.pulse(state.level,dx,dz,t);
                if(pulse<0.02F)continue;
                int x=state.x+dx,z=state.z+dz,id=minecraft.f.a(x,state.y,z);
                if(!RitualPattern.isRune(id))continue;
                int[] g=RitualPattern.runeGlyphs(x,state.y,z,id,minecraft.f.e(x,state.y,z));
                GL11.glColor4f(0.75F,0.95F,1F,pulse*0.95F);
                // Each rune has four glyphs, each placed by a pixel box in sixteenths of a block
                // at y + 1/16. The extra 0.002 lifts the quad just above that height.
                for(int i=0;i<4;i++){
                    int glyph=g[i];
                    int[] box=VeilRitualRune.glyphPixels(i,glyph);
                    groundGlyph(glyph,x+box[0]/16D,state.y+1/16D+0.002D,z+box[1]/16D,box[2]/16D,box[3]/16D);
                }
            }
            // glyphs flying from each slot towards the centre
            int count=4+RitualPattern.offerings(state.level);
            for(int i=0;i<count;i++){
                int side=i<4?i:i-4;
                int ox=i<4?RitualPattern.minorX(side):RitualPattern.offeringX(side);
                int oz=i<4?RitualPattern.minorZ(side):RitualPattern.offeringZ(side);
                int[] g=sourceGlyphs(minecraft,state,i,ox,oz);
                if(g==null)continue;
                for(int layer=0;layer<3;layer++){
                    double travel=VeilRitualAnimation.progress(t,i,layer);
                    // Product of four smooth factors whose arguments reach 1 at travel 0.14,
                    // travel 0.83, t 18 and t 576. Glyphs therefore fade at both ends of each
                    // flight and at both ends of the ritual.
                    float alpha=(float)(VeilRitualAnimation.smooth(travel/0.14D)*VeilRitualAnimation.smooth((1-travel)/0.17D)*VeilRitualAnimation.smooth(t/18F)*VeilRitualAnimation.smooth((600F-t)/24F));
                    if(alpha<0.02F)continue;
                    // Cycles through the four glyphs every 96 ticks, shifted by 11 ticks per slot
                    // and by 32 ticks plus one glyph per layer. For example, t 100, slot 2 and
                    // layer 1 give (154/96 + 1) = 2.6, so g[2].
                    int glyph=g[(int)((t+i*11+layer*32)/96F+layer)%4];
                    double[] offset=VeilRitualAnimation.flight(ox,oz,travel);
                    GL11.glColor4f(0.85F,1F,1F,alpha*0.95F);
                    flyingGlyph(minecraft,glyph,state.x+0.5+offset[0],state.y+offset[1],state.z+0.5+offset[2]);
                }
            }
            GL11.glEnd();
        }finally{
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopAttrib();
        }
    }

    // glyphs of the nearest rune within two blocks of the slot, cached per slot
    private static int[] sourceGlyphs(Minecraft minecraft,State state,int index,int ox,int oz){
        if(state.glyphs[index]!=null)return state.glyphs[index];
        int best=Integer.MAX_VALUE,bestX=0,bestZ=0,bestId=0;
        // Scans a 5×5 area around the slot offset. A ring below zero is skipped, and strict <
        // keeps the first rune found on ties.
        for(int z=oz-2;z<=oz+2;z++)for(int x=ox-2;x<=ox+2;x++){
            int ring=VeilRitualAnimation.distance(state.level,x,z),id=minecraft.f.a(state.x+x,state.y,state.z+z);
            if(ring<0||ring>=best||!RitualPattern.isRune(id))continue;
            best=ring;bestX=x;bestZ=z;bestId=id;
        }
        // Nothing is cached when no rune is found, so the scan repeats next frame.
        if(bestId==0)return null;
        state.glyphs[index]=RitualPattern.runeGlyphs(state.x+bestX,state.y,state.z+bestZ,bestId,minecraft.f.e(state.x+bestX,state.y,state.z+bestZ));
        return state.glyphs[index];
    }

    /**
     * Maps a glyph to u0, v0, u1, v1 in a 256-pixel atlas of 16×16 tiles, with bounds scaled by 2.
     * For example, texture 37 with box[0] 3 is column 5, row 2, and gives u0 = (80 + 6)/256.
     */
    private static double[] uv(int glyph){
        int texture=RitualPattern.runeTexture(glyph);
        int[] box=VeilRitualRune.sourceBounds(glyph);
        return new double[]{((texture%16)*16+box[0]*2)/256D,((texture/16)*16+box[1]*2)/256D,((texture%16)*16+box[2]*2)/256D,((texture/16)*16+box[3]*2)/256D};
    }

    /**
     * Flat quad in the XZ plane at height y; the far z edge takes v from t[3].
     */
    private static void groundGlyph(int glyph,double x,double y,double z,double width,double height){
        double[] t=uv(glyph);
        GL11.glTexCoord2d(t[0],t[3]);GL11.glVertex3d(x,y,z+height);
        GL11.glTexCoord2d(t[2],t[3]);GL11.glVertex3d(x+width,y,z+height);
        GL11.glTexCoord2d(t[2],t[1]);GL11.glVertex3d(x+width,y,z);
        GL11.glTexCoord2d(t[0],t[1]);GL11.glVertex3d(x,y,z);
    }

    // quad facing the camera
    private static void flyingGlyph(Minecraft minecraft,int glyph,double x,double y,double z){
        int[] box=VeilRitualRune.sourceBounds(glyph);
        double[] t=uv(glyph);
        double yaw=Math.toRadians(minecraft.i.aS),pitch=Math.toRadians(minecraft.i.aT);
        double rx=-Math.cos(yaw),rz=-Math.sin(yaw),ux=Math.sin(yaw)*Math.sin(pitch),uy=Math.cos(pitch),uz=-Math.cos(yaw)*Math.sin(pitch);
        // Size is 0.024 blocks per source unit. For example, a box 6 units wide gives half 0.144,
        // a quad 0.288 blocks across.
        double half=(box[2]-box[0])*0.024D,high=(box[3]-box[1])*0.024D;
        for(int i=0;i<4;i++){
            // Corners go (-,-), (+,-), (+,+), (-,+), built from right and up vectors derived from
            // minecraft.i.aS and aT in degrees.
            double u=i==0||i==3?-half:half,v=i<2?-high:high;
            GL11.glTexCoord2d(u<0?t[0]:t[2],v<0?t[3]:t[1]);
            GL11.glVertex3d(x+rx*u+ux*v,y+uy*v,z+rz*u+uz*v);
        }
    }

    /**
     * remaining is in ticks, received is in milliseconds, and correction is in ticks. displayed
     * and displayedDamage have 17 entries: 0 for the centre and 1-16 for the slots.
     */
    private static final class State{
        int x,y,z,id,damage,remaining,level,offers,minors;
        final int[] sideId=new int[16],sideDamage=new int[16];
        final DisplayItem[] displayed=new DisplayItem[17];
        final int[] displayedDamage=new int[17];
        final int[][] glyphs=new int[16][];
        long received;
        String kind;
        boolean soundPlayed;
        float correction;
    }

    private static final class DisplayItem extends hl{
        DisplayItem(fd world,double x,double y,double z,iz stack){
            super(world,x,y,z,stack);
        }

        @Override
        public float a(float partialTicks){
            return 1F;
        }
    }

}
