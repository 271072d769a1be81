package unnamed;

import betatweaks.config.Config;

/** Stand-in for the UI-tweaks mod (BetaTweaks) as the mod loader loads it: its settings, which the patched game puts under the game's policy. */
public class mod_BetaTweaks extends BaseMod {
    public static Config config = new Config();

    public void load() {
        config = new Config();
        PatchHooks.call("VeilModPolicy", "configure", config);
    }

    /** The chat screen: the mod's own while its improved chat is on. */
    public static da chat() {
        return Boolean.TRUE.equals(config.improvedChat.value) ? new betatweaks.GuiImprovedChat() : new gc();
    }
}
