/*
 * Runs a client-side administration mode that the server grants, and renews only through chat
 * replies. A key opens the admin screen, and commands leave one at a time as numbered "/va"
 * commands. Replies arrive as chat lines prefixed "§0VA1|" and update the shared static state
 * here. tick must run regularly: it resets state on a player or world change, drops the grant when
 * its lease lapses, times out unanswered requests and sends queued ones. Rendering and movement
 * hooks read that state to allow flight and noclip, lift fog and darkness, and draw health labels.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minecraft.client.Minecraft;

public final class VeilAdminClient {
    /**
     * Key binding that opens the admin screen; keys() appends it to the binding list.
     */
    public static final qb key=new qb("Администрирование The Veil",67);
    private static Minecraft mc;private static dc player;private static boolean pressed;
    /**
     * lease is the wall-clock millisecond until which admin features stay on, and each CAP reply
     * pushes it 3500 ms ahead. pending holds the sequence of the unanswered request, or 0 when
     * none is pending. deadline is when that request is abandoned, and nextRequest is the earliest
     * time another send may go out.
     */
    private static long lease,nextRequest,sequence,pending,deadline;private static fd world;private static long healthExpires,mobHealthExpires;
    public static String mode="normal",status="",notice="";
    public static String confirmation="",confirmAction="",confirmTarget="";
    public static String inventoryOwner="";
    public static final java.util.List<String>players=new java.util.ArrayList<>();
    public static final java.util.Map<Integer,iz>inventory=new java.util.HashMap<>();
    /**
     * Most flags mirror TOOLS and PHASE replies. fogDisabled and nightVisionEnabled are local
     * toggles. renderedNightVision records the night-vision state last pushed to the renderer.
     */
    public static boolean flying,phasing,phaseKnown,invisible,showHealth,raining,toolsKnown,fogDisabled,nightVisionEnabled;private static boolean renderedNightVision;
    /**
     * Health tables are keyed by entity id and trusted only until healthExpires or
     * mobHealthExpires.
     */
    private static final java.util.Map<Integer,Health>health=new java.util.HashMap<>();
    private static final java.util.Map<Integer,Integer>mobHealth=new java.util.HashMap<>();
    private static final class Health{final String name;final int value;Health(String name,int value){this.name=name;this.value=value;}}
    /**
     * Holds pieces of split replies under "sequence:type". New groups are refused once more than 8
     * are held.
     */
    private static final java.util.Map<String,String[]>parts=new java.util.HashMap<>();
    /**
     * Commands waiting to be sent by tick, one each time no request is pending.
     */
    private static final java.util.ArrayDeque<String>queue=new java.util.ArrayDeque<>();

    /**
     * Copies the array with two extra slots, for this key and the tab client's key.
     */
    public static qb[]keys(qb[]keys){qb[]result=java.util.Arrays.copyOf(keys,keys.length+2);result[keys.length]=key;result[keys.length+1]=VeilTabClient.key;return result;}
    /**
     * Admin features need the same player that received the grant, a loaded world and an unexpired
     * lease.
     */
    public static boolean allowed(){return mc!=null&&mc.h==player&&player instanceof tk&&mc.f!=null&&System.currentTimeMillis()<lease;}
    public static boolean busy(){return pending!=0||!queue.isEmpty()||System.currentTimeMillis()<nextRequest;}

    /**
     * Resets everything the server granted or reported, including the player's noClip. notice,
     * sequence and nextRequest are kept, so a message set just before survives and sequence
     * numbers never repeat.
     */
    private static void clear(){if(player!=null)player.noClip=false;lease=0;pending=0;mode="normal";status="";players.clear();inventory.clear();inventoryOwner="";queue.clear();parts.clear();confirmation="";confirmAction="";confirmTarget="";flying=phasing=invisible=showHealth=raining=toolsKnown=fogDisabled=nightVisionEnabled=false;phaseKnown=false;health.clear();healthExpires=0;mobHealth.clear();mobHealthExpires=0;}
    /**
     * A new player or world object invalidates all state from the previous session.
     */
    public static void tick(Minecraft currentMc){mc=currentMc;if(mc.h!=player||mc.f!=world||mc.f==null){clear();player=mc.h;world=mc.f;}long now=System.currentTimeMillis();
        if(lease!=0&&now>=lease){clear();notice="Связь с сервером или права потеряны.";}
        // With no reply within 8000 ms, queued follow-ups are dropped too, because they depended
        // on the lost request.
        if(pending!=0&&now>deadline){pending=0;queue.clear();parts.clear();notice="Сервер не ответил. Обновите данные.";}
        if(allowed()&&pending==0&&!queue.isEmpty()&&now>=nextRequest)send(queue.removeFirst());
        // Codes outside 1..255 are not polled, so an unset or out-of-range binding never reads as
        // held.
        boolean down=org.lwjgl.input.Keyboard.isCreated()&&key.b>0&&key.b<256&&org.lwjgl.input.Keyboard.isKeyDown(key.b);
        // Reacts only on the press edge and with no screen open. Opening the screen also queues a
        // refresh.
        if(down&&!pressed&&mc.r==null&&mc.h!=null){if(allowed()){mc.a(new GuiVeilAdmin());refresh();}else mc.v.a("Административное меню недоступно.");}
        pressed=down;syncNightVision();VeilTabClient.tick(mc);}

    /**
     * Returns false instead of queueing when a request is in flight, queued or still rate-limited.
     */
    public static boolean request(String command){if(allowed()&&!busy()&&System.currentTimeMillis()>=nextRequest)return send(command);return false;}
    /**
     * Builds e.g. "/va 42 status" from sequence 41. Texts over 119 characters are rejected, though
     * the sequence number is still used up. spawnmob waits 1100 ms before the next send, and other
     * commands wait 600 ms.
     */
    private static boolean send(String command){String text="/va "+(++sequence)+" "+command;if(text.length()>119){notice="Слишком длинный запрос. Сократите причину.";return false;}pending=sequence;deadline=System.currentTimeMillis()+8000;nextRequest=System.currentTimeMillis()+(command.startsWith("spawnmob ")?1100:600);notice="Загрузка…";((tk)player).bN.b(new pe(text));return true;}
    /**
     * status is queued before list, so the two go out in that order as tick drains them.
     */
    public static void refresh(){if(allowed()&&!busy()){queue.add("status");queue.add("list");notice="Загрузка…";}}

    /**
     * Replies read prefix|sequence|type|payload. Returns false only for lines without the prefix,
     * and every prefixed line is consumed. A malformed field throws into the catch, which drops
     * buffered parts and reports a bad reply. HEALTH validates every entry before filling its
     * table, and both health tables expire 1250 ms later. WAIT extends the pending deadline.
     * CONFIRM, ERROR and DONE free the pending slot only when their sequence matches it.
     */
    public static boolean receive(nb netHandler,String message){if(!message.startsWith("§0VA1|"))return false;
        // Lines not arriving through the current player's connection are swallowed without effect.
        if(mc==null||!(mc.h instanceof tk)||((tk)mc.h).bN!=netHandler)return true;
        // 12 is the length of the "§0VA1|0|TAB|" prefix, so the tab client receives only the
        // payload.
        if(message.startsWith("§0VA1|0|TAB|")){VeilTabClient.receive(mc,netHandler,message.substring(12));return true;}
        // A PART reply is buffered until all of its pieces have arrived, then handled as the reply type it carries
        try{String[]part=message.split("\\|",4);if(part.length!=4)return true;long sequence=Long.parseLong(part[1]);String type=part[2],payload=part[3];if(type.equals("PART")){String[]split=payload.split("\\|",4);int index=Integer.parseInt(split[1]),count=Integer.parseInt(split[2]);if(count<1||count>32||index<0||index>=count||parts.size()>8)return true;String identifier=sequence+":"+split[0];String[]values=parts.get(identifier);if(values==null){values=new String[count];parts.put(identifier,values);}if(values.length!=count)return true;values[index]=split[3];for(String value:values)if(value==null)return true;payload=String.join("",values);type=split[0];parts.remove(identifier);}
            // For a completed PART group, type and payload now hold the joined reply. For example,
            // pieces 0..2 of "…|7|PART|SLOT|i|3|data" join under "7:SLOT" and are handled as SLOT.
            // CAP and revocation are handled even before the grant is valid; every other type is
            // ignored without it.
            if(type.equals("CAP")){player=mc.h;lease=System.currentTimeMillis()+3500;mode=payload;return true;}if(type.equals("REVOKED")||type.equals("DENIED")){clear();notice="Административные права недоступны.";return true;}if(!allowed())return true;
            // TOOLS needs exactly four 0/1 flags; "1|0|1|0" enables flying and showHealth. Turning
            // health off empties both tables at once. PHASE applies noClip right away rather than
            // waiting for fly.
            if(type.equals("TOOLS")){if(!payload.matches("[01]\\|[01]\\|[01]\\|[01]"))throw new IllegalArgumentException();String[]requested=payload.split("\\|");flying=requested[0].equals("1");invisible=requested[1].equals("1");showHealth=requested[2].equals("1");raining=requested[3].equals("1");toolsKnown=true;if(!showHealth){health.clear();healthExpires=0;mobHealth.clear();mobHealthExpires=0;}}else if(type.equals("PHASE")){if(!payload.equals("0")&&!payload.equals("1"))throw new IllegalArgumentException();phasing=payload.equals("1");phaseKnown=true;player.noClip=phasing;}
            else if(type.equals("HEALTH")){health.clear();healthExpires=0;if(showHealth&&!payload.isEmpty()){String[]entries=payload.split(";");if(entries.length>100)throw new IllegalArgumentException();java.util.Map<Integer,Health>values=new java.util.HashMap<>();for(String entry:entries){String[]fields=entry.split(":");if(fields.length!=3||!fields[1].matches("[A-Za-z0-9_]{3,16}"))throw new IllegalArgumentException();int entityId=Integer.parseInt(fields[0]),value=Integer.parseInt(fields[2]);if(value<0||value>20)throw new IllegalArgumentException();values.put(entityId,new Health(fields[1],value));}health.putAll(values);healthExpires=System.currentTimeMillis()+1250;}}
            else if(type.equals("MHEALTH")){mobHealth.clear();mobHealthExpires=0;if(showHealth&&!payload.isEmpty()){String[]entries=payload.split(";");if(entries.length>50)throw new IllegalArgumentException();for(String entry:entries){String[]fields=entry.split(":",-1);if(fields.length!=2)throw new IllegalArgumentException();int entityId=Integer.parseInt(fields[0]),value=Integer.parseInt(fields[1]);if(entityId<0||value<1||value>10000000)throw new IllegalArgumentException();mobHealth.put(entityId,value);}mobHealthExpires=System.currentTimeMillis()+1250;}}
            else if(type.equals("WAIT")){if(sequence==pending){deadline=System.currentTimeMillis()+8000;notice=new String(Base64.getDecoder().decode(payload),StandardCharsets.UTF_8);}}else if(type.equals("STATUS"))status=payload;else if(type.equals("MODE"))mode=payload;else if(type.equals("PLAYERS"))players.clear();else if(type.equals("PLAYER")&&players.size()<100&&!players.contains(payload))players.add(payload);
            else if(type.equals("INVENTORY")){inventory.clear();inventoryOwner=payload;}else if(type.equals("SLOT")){String[]values=payload.split("\\|");int slot=Integer.parseInt(values[0]),item=Integer.parseInt(values[1]),count=Integer.parseInt(values[2]),damage=Integer.parseInt(values[3]);if(slot>=0&&slot<40&&item>0&&item<gm.c.length&&gm.c[item]!=null&&count>0&&count<=127)inventory.put(slot,new iz(item,count,damage));}
            else if(type.equals("CONFIRM")){String[]values=payload.split("\\|");if(values.length==3){confirmation=values[0];confirmAction=values[1];confirmTarget=values[2];if(sequence==pending)pending=0;notice="Проверьте цель и подтвердите действие.";}}else if(type.equals("ERROR")){notice=new String(Base64.getDecoder().decode(payload),StandardCharsets.UTF_8);if(sequence==pending){pending=0;queue.clear();}}else if(type.equals("DONE")){if(sequence==pending)pending=0;notice="Готово.";}
        }catch(RuntimeException ignored){parts.clear();notice="Некорректный ответ сервера.";}return true;}

    /**
     * Replaces normal movement while flying, phasing or in a non-normal mode, and returns false to
     * leave movement alone otherwise.
     */
    public static boolean fly(sn entity,float moveStrafing,float moveForward){
        // Runs before the checks, so noClip turns off as soon as the grant or phasing ends.
        if(entity==player)entity.noClip=allowed()&&phasing;
        // Two bindings from mc.z add 0.25 up or down, and an open screen zeroes all input.
        // Diagonal input is normalised: strafe 1 and forward 1 give length √2, so both become
        // about 0.707 and horizontal speed stays 0.25. The result is then rotated by the entity's
        // yaw.
        if(!allowed()||entity!=player||(!flying&&!phasing&&mode.equals("normal")))return false;double vertical=0;if(mc.r==null){if(org.lwjgl.input.Keyboard.isKeyDown(mc.z.m.b))vertical+=0.25;if(org.lwjgl.input.Keyboard.isKeyDown(mc.z.o.b))vertical-=0.25;}else{moveStrafing=0;moveForward=0;}double length=Math.sqrt(moveStrafing*moveStrafing+moveForward*moveForward);if(length>1){moveStrafing/=length;moveForward/=length;}double yaw=entity.aS*3.141592653589793/180.0,x=(moveStrafing*Math.cos(yaw)-moveForward*Math.sin(yaw))*0.25,z=(moveForward*Math.cos(yaw)+moveStrafing*Math.sin(yaw))*0.25;
        // Fall distance is zeroed so a long flight causes no landing damage.
        entity.aP=entity.aQ=entity.aR=0;entity.fallDistance=0;entity.move(x,vertical,z);entity.aX=false;return true;}
    /**
     * The suffocation overlay stays unless the grant is valid and phasing is on.
     */
    public static boolean opaqueOverlay(boolean suffocating){return suffocating&&(!allowed()||!phasing);}
    public static boolean fogOff(){return allowed()&&(phasing||fogDisabled);}
    /**
     * Fog and night vision cannot be toggled while phasing, because phasing already forces both
     * on.
     */
    public static void toggleFog(){if(allowed()&&!phasing)fogDisabled=!fogDisabled;}
    /**
     * While active, light colour becomes full white (0xFFFFFF) and brightness 1.
     */
    public static boolean nightVision(){return allowed()&&(phasing||nightVisionEnabled);}public static int nightVisionColor(int brightness){return nightVision()?16777215:brightness;}public static float nightVisionBrightness(float brightness){return nightVision()?1:brightness;}
    public static void vignette(Minecraft mc,int width,int height){if(!nightVision())VeilLighting.vignette(mc,width,height);}
    /**
     * mc.g.a() is called only when the effective night-vision state changes, not every tick.
     */
    public static void toggleNightVision(){if(allowed()&&!phasing){nightVisionEnabled=!nightVisionEnabled;syncNightVision();}}private static void syncNightVision(){boolean current=nightVision();if(current==renderedNightVision)return;renderedNightVision=current;if(mc!=null&&mc.f!=null&&mc.g!=null)mc.g.a();}
    public static boolean allowBlackFog(boolean value){return value&&!fogOff()&&!nightVision();}
    /**
     * Only GL_FOG is suppressed; every other capability is enabled as requested.
     */
    public static void enableWorldCapability(int capability){if(capability==org.lwjgl.opengl.GL11.GL_FOG&&fogOff())org.lwjgl.opengl.GL11.glDisable(capability);else org.lwjgl.opengl.GL11.glEnable(capability);}
    public static void renderBeamFog(float partialTicks){if(!fogOff())VeilSurvivalClient.renderBeamFog(partialTicks);}
    /**
     * While phasing and player.ak() holds, the near plane is raised to at least 1.25.
     */
    public static void perspective(float fov,float aspect,float nearPlane,float farPlane){if(allowed()&&phasing&&player.ak())nearPlane=Math.max(nearPlane,1.25F);org.lwjgl.util.glu.GLU.gluPerspective(fov,aspect,nearPlane,farPlane);}
    /**
     * The stored name must equal target.l, so a reused entity id never shows another player's
     * value. The result is like "14/20 HP".
     */
    public static String healthLabel(gs target){if(!allowed()||!showHealth||target==player||target.aI!=world||target.Y<=0||player.Y<=0||System.currentTimeMillis()>=healthExpires)return null;Health value=health.get(target.aD);return value==null||!value.name.equals(target.l)?null:value.value+"/20 HP";}
    /**
     * Without the grant, performance text is cut at its first comma: "12 fps, 3 updates" becomes
     * "12 fps".
     */
    public static String debugLine(String line){return allowed()?line:"";}public static String debugPerformance(String line){if(allowed())return line;int comma=line.indexOf(',');return comma<0?line:line.substring(0,comma);}
    /**
     * gs instances are excluded, so players get only the labels from healthLabel.
     */
    public static String mobHealthLabel(sn target){if(!allowed()||!showHealth||target==null||target instanceof gs||target.aI!=world||target.Y<=0||player.Y<=0||System.currentTimeMillis()>=mobHealthExpires)return null;Integer value=mobHealth.get(target.aD);return value==null?null:value+" HP";}
    /**
     * 1024 is 32 squared, so labels show only within 32 blocks and in line of sight.
     */
    public static void renderHealth(gs target,double x,double y,double z){String label=healthLabel(target);if(label==null||!Minecraft.isRenderingLabels()||x*x+y*y+z*z>1024||!player.canSee(target))return;paintHealth(label,health.get(target.aD).value,x,y-target.bh+2.65,z);}
    /**
     * The label sits above the top of the bounding box, at least 0.5 high, plus 0.45.
     */
    public static void renderMobHealth(sn target,double x,double y,double z){String label=mobHealthLabel(target);if(label==null||!Minecraft.isRenderingLabels()||x*x+y*y+z*z>1024||!player.canSee(target))return;paintHealth(label,mobHealth.get(target.aD),x,y-target.bh+Math.max(0.5,target.aW.e-target.aW.b)+0.45,z);}
    /**
     * Saved attributes and the matrix are restored in finally even if drawing throws. Values of 6
     * or less draw red, others green.
     */
    private static void paintHealth(String label,int value,double x,double y,double z){org.lwjgl.opengl.GL11.glPushAttrib(org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT|org.lwjgl.opengl.GL11.GL_ENABLE_BIT|org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT|org.lwjgl.opengl.GL11.GL_CURRENT_BIT);org.lwjgl.opengl.GL11.glPushMatrix();try{org.lwjgl.opengl.GL11.glTranslated(x,y,z);org.lwjgl.opengl.GL11.glNormal3f(0,1,0);org.lwjgl.opengl.GL11.glRotatef(-th.a.i,0,1,0);org.lwjgl.opengl.GL11.glRotatef(th.a.j,1,0,0);org.lwjgl.opengl.GL11.glScalef(-0.02666667F,-0.02666667F,0.02666667F);org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_LIGHTING);org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);org.lwjgl.opengl.GL11.glDepthMask(false);org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_BLEND);org.lwjgl.opengl.GL11.glBlendFunc(org.lwjgl.opengl.GL11.GL_SRC_ALPHA,org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA);int width=mc.q.a(label)/2;org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);org.lwjgl.opengl.GL11.glColor4f(0,0,0,0.55F);org.lwjgl.opengl.GL11.glBegin(org.lwjgl.opengl.GL11.GL_QUADS);org.lwjgl.opengl.GL11.glVertex3f(-width-2,-2,0);org.lwjgl.opengl.GL11.glVertex3f(-width-2,9,0);org.lwjgl.opengl.GL11.glVertex3f(width+2,9,0);org.lwjgl.opengl.GL11.glVertex3f(width+2,-2,0);org.lwjgl.opengl.GL11.glEnd();org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL11.GL_TEXTURE_2D);mc.q.a(label,-width,0,value<=6?0xFF6666:0x9BE6B2);}finally{org.lwjgl.opengl.GL11.glPopMatrix();org.lwjgl.opengl.GL11.glPopAttrib();}}
}
