package unnamed;

public final class VeilItemFrameItem extends gm {
    public VeilItemFrameItem(int id) {
        super(id - 256);
        bg = 64;
    }

    /**
     * Accepts every side except the bottom (0) and top (1).
     */
    @Override
    public boolean canPlaceOnSide(iz stack, gs player,
                                  fd world, int x, int y, int z, int side) {
        return side != 0 && side != 1;
    }
}
