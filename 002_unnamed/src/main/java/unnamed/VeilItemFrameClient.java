/*
 * Keeps item-frame state in two data watcher slots. Slot 2 is a flag byte: bit 0 means an item is
 * held and bits 1 to 3 give the rotation. Slot 3 holds the ItemStack. spawn decodes a claimed
 * packet payload into an int array, and set writes it into those slots. stored reads slot 3 back
 * through the watcher's internal map, reached by reflection. effect plays the frame sounds and
 * install registers the renderer.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Map;

import veil.frames.FrameProtocol;

/**
 * Client-side item frame entity, built on the hanging-entity base.
 */
public final class VeilItemFrameClient extends EntityHanging {
    private static Field watcherMap;
    static {
        try {
            // If the field can't be reached, stored items are simply not shown.
            watcherMap = DataWatcher.class.getDeclaredField("");
            watcherMap.setAccessible(true);
        } catch (Throwable ignored) {}
    }

    /**
     * This is the watcher's raw slot map, keyed by slot index. It stays null when reflection
     * fails, and stored then retries cache.
     */
    private Map watched;

    public VeilItemFrameClient(World world) {
        super(world);
        this.art = EnumArt.DEFAULT;
        cache();
        this.persistent = true;
    }

    public VeilItemFrameClient(World world, int x, int y, int z,
                               int currentDirection, int[] data) {
        this(world);
        this.xPos = x;
        this.yPos = y;
        this.zPos = z;
        setDirection(currentDirection);
        set(data);
    }

    @Override
    protected void entityInit() {
        super.entityInit();
        // Both slots are registered with their final types. Slot 3 gets a placeholder stack of id
        // 280, which stored ignores while bit 0 of slot 2 is clear.
        getDataWatcher().addObject(2, Byte.valueOf((byte) 0));
        getDataWatcher().addObject(3, new ItemStack(280, 1, 0));
    }

    private void set(int[] data) {
        // data[0] equal to 1 marks a held item, data[1] is the id, data[2] the damage and data[3]
        // the rotation. Anything else resets the frame to empty.
        if (data == null || data[0] != 1 ||
                !valid(data[1], data[2])) {
            getDataWatcher().updateObject(2, Byte.valueOf((byte) 0));
            getDataWatcher().updateObject(3,
                    new ItemStack(280, 1, 0));
            return;
        }
        // The stack is written before the flag byte. For example, data {1, 280, 0, 3} gives flags
        // 1 | 3 << 1 = 7, and rotation() then returns 3. A rotation of 8 gives flags 17, which
        // rotation() masks back to 0.
        getDataWatcher().updateObject(3,
                new ItemStack(data[1], 1, data[2]));
        getDataWatcher().updateObject(2,
                Byte.valueOf((byte) (1 | data[3] << 1)));
    }

    public int rotation() {
        try {
            // The result is always 0 to 7, and the renderer turns it into 45-degree steps.
            return (getDataWatcher().getWatchableObjectByte(2) >> 1) & 7;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public ItemStack stored() {
        try {
            if ((getDataWatcher().getWatchableObjectByte(2) & 1) == 0)
                return null;
            if (watched == null) cache();
            Object container = watched == null ? null
                    : watched.get(Integer.valueOf(3));
            // Each map value wraps its object in a DataWatcherItem, and anything else reads as
            // empty.
            Object object = container instanceof DataWatcherItem
                    ? ((DataWatcherItem) container).getObject() : null;
            if (!(object instanceof ItemStack)) return null;
            ItemStack stack = (ItemStack) object;
            return valid(stack.itemId, stack.getItemDamage()) &&
                    stack.stackSize > 0 ? stack : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void cache() {
        try {
            if (watcherMap != null)
                watched = (Map) watcherMap.get(getDataWatcher());
        } catch (Throwable ignored) {
            watched = null;
        }
    }

    private static boolean valid(int id, int damage) {
        // The id must be 1 to the table length minus one and have a registered item, and damage
        // must be 0 to 32767.
        return id > 0 && id < Item.itemsList.length && damage >= 0 &&
                damage <= Short.MAX_VALUE && Item.itemsList[id] != null;
    }

    /** Plays a vanilla sound for each frame effect id; returns false for ids it doesn't handle. */
    public static boolean effect(World world, int type, int x, int y, int z,
                                 int data) {
        if (!FrameProtocol.effect(type)) return false;
        // The type is claimed even without a world, but no sound plays.
        if (world == null) return true;
        double cx = x + 0.5D;
        double cy = y + 0.5D;
        double cz = z + 0.5D;
        // Each sound is centred on the block.
        switch (type) {
            case 3000:
                world.playSoundEffect(cx, cy, cz, "step.wood", 0.90F, 0.85F);
                break;
            case 3001:
                world.playSoundEffect(cx, cy, cz, "random.pop", 0.35F, 0.80F);
                break;
            case 3002:
                world.playSoundEffect(cx, cy, cz, "random.click", 0.30F, 0.90F);
                break;
            case 3003:
                world.playSoundEffect(cx, cy, cz, "random.pop", 0.35F, 1.20F);
                break;
            case 3004:
                world.playSoundEffect(cx, cy, cz, "step.wood", 1.00F, 0.65F);
                break;
            default:
                return false;
        }
        return true;
    }

    /** Spawns a frame for packets claimed by FrameProtocol; returns false for all other packets. */
    public static boolean spawn(ClientWorld world, HangingSpawnPacket packet) {
        String text = packet.payload;
        if (!FrameProtocol.claims(text)) return false;
        int[] data = FrameProtocol.decode(text);
        // A claimed payload that fails to decode still returns true, so the packet is used up
        // without spawning anything.
        if (data == null) return true;
        VeilItemFrameClient entity = new VeilItemFrameClient(world,
                packet.xPos, packet.yPos, packet.zPos,
                packet.direction, data);
        world.addEntity(packet.entityId, entity);
        return true;
    }

    public static void install(RenderManager ui, Map map) {
        VeilItemFrameRenderer renderer = new VeilItemFrameRenderer();
        renderer.setRenderManager(ui);
        map.put(VeilItemFrameClient.class, renderer);
    }
}
