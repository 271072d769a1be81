/*
 * Builds a model from ps boxes: part a, parts c-g made by limb, and eight 2×16×2 tentacles pivoted
 * at z -6 with fixed angles. Rendering draws the inherited parts, then the tentacles inside their
 * own matrix after applying a's rotations.
 */
package unnamed;

import org.lwjgl.opengl.GL11;

public final class VeilSquidManModel extends fh {
    private final ps[] tentacles;

    public VeilSquidManModel() {
        b.i = true;

        a=new ps(0,0);
        a.a(-6,-10,-6,12,12,16);
        a.a(0,0,0);

        // Arguments are texture u and v, box origin, box size, pivot x and y, and mirror flag.
        c=limb(40,0,-4,0,-2,8,12,4,0,0,false);
        d=limb(40,0,-3,-2,-2,4,12,4,-5,2,false);
        e=limb(40,0,-1,-2,-2,4,12,4,5,2,true);
        f=limb(40,0,-2,0,-2,4,12,4,-2,12,false);
        g=limb(40,0,-2,0,-2,4,12,4,2,12,true);

        // pivot x, pivot y, yaw and pitch in degrees for each tentacle
        int[][] tentacleData={
                {-4,-8,-40,95},{0,-9,-20,100},{4,-8,40,95},{5,-4,50,90},
                {4,0,40,85},{0,1,20,80},{-4,0,-40,85},{-5,-4,-50,90}
        };
        tentacles=new ps[tentacleData.length];
        for(int i=0;i<tentacles.length;i++){
            ps tentacle=new ps(40,0);
            tentacle.a(-1,0,-1,2,16,2);
            tentacle.a(tentacleData[i][0],tentacleData[i][1],-6);
            // Table degrees become radians: column 2 goes to e and column 3 to d.
            tentacle.e=tentacleData[i][2]*(float)Math.PI/180F;
            tentacle.d=tentacleData[i][3]*(float)Math.PI/180F;
            tentacles[i]=tentacle;
        }
    }

    private static ps limb(int u,int v,float x,float y,float z,int sizeX,int sizeY,int sizeZ,float pivotX,float pivotY,boolean mirror){
        ps r=new ps(u,v);
        r.g=mirror;
        r.a(x,y,z,sizeX,sizeY,sizeZ);
        r.a(pivotX,pivotY,0);
        return r;
    }

    @Override
    public void a(float limbSwing,float limbSwingAmount,float ageInTicks,float netHeadYaw,float headPitch,float scale){
        super.a(limbSwing,limbSwingAmount,ageInTicks,netHeadYaw,headPitch,scale);
        GL11.glPushMatrix();
        try{
            // tentacles follow the body's rotation
            if(a.f!=0)GL11.glRotatef(a.f*57.295776F,0,0,1);
            if(a.e!=0)GL11.glRotatef(a.e*57.295776F,0,1,0);
            if(a.d!=0)GL11.glRotatef(a.d*57.295776F,1,0,0);
            for(ps tentacle:tentacles)tentacle.a(scale);
        }finally{
            GL11.glPopMatrix();
        }
    }
}
