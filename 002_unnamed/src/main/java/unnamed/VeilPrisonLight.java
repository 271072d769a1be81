/*
 * Defines block id 129, which always shows texture 181 whatever the side or metadata. Its
 * overrides of e and the six-argument a return null, and v_, c, d and a(int, boolean) all return
 * false. register must run once, before anything else occupies that id.
 */
package unnamed;

public final class VeilPrisonLight extends uu
{
    public static final int ID = 129;
    public static final int TEXTURE = 181;

    private VeilPrisonLight()
    {
        super(ID, TEXTURE, uu.u.bA);
        c(-1.0F);
        a(1.0F);
        a(uu.d);
        a("veil.light");
        b(false);
    }

    public static void register()
    {
        // Throws rather than overwriting when uu.m[129] is already set; register itself stores
        // nothing.
        if (uu.m[ID] != null)
        {
            throw new IllegalStateException("The Veil light block ID 129 is occupied");
        }
        new VeilPrisonLight();
    }

    @Override
    public eq e(fd world, int x, int y, int z)
    {
        return null;
    }

    @Override
    public boolean v_()
    {
        return false;
    }

    @Override
    public boolean a(int metadata, boolean hitLiquid)
    {
        return false;
    }

    @Override
    public vf a(
        fd world, int x, int y, int z, bt start, bt end)
    {
        return null;
    }

    @Override
    public boolean c()
    {
        return false;
    }

    @Override
    public boolean d()
    {
        return false;
    }

    @Override
    public int a(int side, int metadata)
    {
        return TEXTURE;
    }
}
