/*
 * Plays fixed sounds through minecraft.B for opening a note, turning a page and adding an entry.
 * Each method does nothing when the client or its B field is null, and none keeps state.
 */
package unnamed;

import net.minecraft.client.Minecraft;

public final class VeilNoteSounds
{
    private VeilNoteSounds() { }

    public static void open(Minecraft minecraft)
    {
        if (minecraft != null && minecraft.B != null)
        {
            minecraft.B.a("step.cloth", 0.35F, 0.8F);
        }
    }

    public static void page(Minecraft minecraft)
    {
        if (minecraft != null && minecraft.B != null)
        {
            minecraft.B.a("step.cloth", 0.30F, 1.25F);
        }
    }

    public static void added(Minecraft minecraft)
    {
        if (minecraft != null && minecraft.B != null)
        {
            minecraft.B.a("random.pop", 0.45F, 1.2F);
        }
    }
}
