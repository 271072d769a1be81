package unnamed;

/** Stand-in: a crafting table's container: the result (slot 0) of the 3 x 3 grid (slots 1 to 9), worked out again as a grid slot changes. */
public class CraftingTable extends dw implements mq {
    private final iz[] grid = new iz[9], result = new iz[1];

    public CraftingTable() {
        e.add(new gp(result, 0));
        for (int i = 0; i < 9; i++) {
            e.add(new gp(grid, i) {
                public void c() {
                    result[0] = hk.a().a(CraftingTable.this);
                }
            });
        }
    }

    public int a() { return 9; }
    public iz f_(int slot) { return grid[slot]; }
}
