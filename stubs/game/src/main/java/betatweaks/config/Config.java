/*
 * Each setting is a public final SBase field that holds its starting value: a boolean, an int or a
 * resolution string.
 */
package betatweaks.config;

/** Stand-in for the UI-tweaks mod's settings, at the mod's own defaults until the game's policy sets them. */
public class Config {
    public final SBase serverList = new SBase(true), mainmenuPanorama = new SBase(true), fovSlider = new SBase(true),
            indevStorageBlocks = new SBase(true), hideLongGrass = new SBase(true), hideDeadBush = new SBase(true),
            hideAchievementNotifications = new SBase(true), ingameTexurePackButton = new SBase(true),
            showAllResolutionsInConsole = new SBase(true), punchSheepForWool = new SBase(true), ladderGaps = new SBase(true),
            lightTNTwithFist = new SBase(true), hoeGrassForSeeds = new SBase(true), minecartBoosters = new SBase(true),
            boatElevators = new SBase(true);
    public final SBase draggingShortcuts = new SBase(false), improvedChat = new SBase(false), scrollableControls = new SBase(false),
            disableEntityRendererOverride = new SBase(false), mainmenuQuitButton = new SBase(false);
    public final SBase logoStyle = new SBase(1), customFullscreenRes = new SBase("1920x1080");
}
