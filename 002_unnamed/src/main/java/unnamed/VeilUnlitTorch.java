/*
 * register sets entries 10 and 11 of uu.s to 2 and passes the table to
 * LightRules.suppressDecorativeLight. It then stops if slot 97 of uu.m is occupied, creates this
 * block with ID 97 and registers VeilPrisonLight. The constructor is private, so only register
 * creates it.
 */
package unnamed;

import java.util.Random;

import veil.survival.LightRules;

public final class VeilUnlitTorch extends vm {
    private VeilUnlitTorch() {
        super(97, 30);
        c(0.0F);
        a(0.0F);
        a(uu.e);
        a("veil.unlitTorch");
        b(false);
    }

    public static void register() {
        int[] lightValues = uu.s;
        lightValues[11] = 2;
        lightValues[10] = 2;
        LightRules.suppressDecorativeLight(uu.s);
        if (uu.m[97] != null) {
            throw new IllegalStateException("The Veil block ID 97 is occupied");
        }

        new VeilUnlitTorch();
        VeilPrisonLight.register();
    }

    @Override
    public void b(fd world, int x, int y, int z, Random random) {
        // Intentionally does nothing.
    }
}
