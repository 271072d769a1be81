package unnamed;

public final class VeilItemFrameItem extends Item {
    public VeilItemFrameItem(int id) {
        super(id - 256);
        maxStackSize = 64;
    }

    /**
     * Accepts every side except the bottom (0) and top (1).
     */
    @Override
    public boolean canPlaceOnSide(ItemStack stack, EntityPlayer player,
                                  World world, int x, int y, int z, int side) {
        return side != 0 && side != 1;
    }
}
