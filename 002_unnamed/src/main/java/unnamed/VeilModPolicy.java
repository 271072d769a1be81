/*
 * Forces a fixed set of options on a configuration object and alters chat key handling, all by
 * reflection. Any reflective failure is rethrown as IllegalStateException with the cause attached.
 * configure() works on a config whose public fields hold setting objects, chatKey() filters single
 * key codes for a chat object, and boundHistory() trims a static message list reached through the
 * chat object's class.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** Applies The Veil's BetaTweaks settings and chat adjustments through reflection. */
public final class VeilModPolicy {
    /**
     * setValue is looked up on betatweaks.config.SBase, so every listed field must hold an SBase.
     * A field absent from config aborts the run midway, with the earlier settings already applied.
     * Fifteen options are set false and five true, logoStyle is set to 0 and customFullscreenRes
     * to an empty string.
     */
    public static void configure(Object config) {
        try {
            Method update = Class.forName("betatweaks.config.SBase").getMethod("setValue", Object.class);
            for (String field : new String[] {
                    "serverList", "mainmenuPanorama", "fovSlider", "indevStorageBlocks",
                    "hideLongGrass", "hideDeadBush", "hideAchievementNotifications",
                    "ingameTexurePackButton", "showAllResolutionsInConsole",
                    "punchSheepForWool", "ladderGaps", "lightTNTwithFist",
                    "hoeGrassForSeeds", "minecartBoosters", "boatElevators"
            }) update.invoke(config.getClass().getField(field).get(config), Boolean.FALSE);
            for (String field : new String[] {
                    "draggingShortcuts", "improvedChat", "scrollableControls",
                    "disableEntityRendererOverride", "mainmenuQuitButton"
            }) update.invoke(config.getClass().getField(field).get(config), Boolean.TRUE);
            update.invoke(config.getClass().getField("logoStyle").get(config), 0);
            update.invoke(config.getClass().getField("customFullscreenRes").get(config), "");
        } catch (Exception error) {
            throw new IllegalStateException("Cannot apply The Veil UI configuration", error);
        }
    }

    public static boolean chatKey(Object chat, int key) {
        // Key 15 is consumed with no change. Any key other than 211 returns false and is left to
        // the caller.
        if (key == 15) return true;
        if (key != 211) return false;
        try {
            Field text = gc.class.getDeclaredField("a");
            text.setAccessible(true);
            Field marker = chat.getClass().getDeclaredField("markerIndex");
            marker.setAccessible(true);
            Field selection = chat.getClass().getDeclaredField("selectionIndex");
            selection.setAccessible(true);
            String message = (String) text.get(chat);
            int index = marker.getInt(chat);
            // While the marker and selection differ, false hands the key back to normal handling.
            if (index != selection.getInt(chat)) return false;
            // Removes the character after the marker, saving an undo state first and then setting
            // the marker back to the same index. Example: "abc" at index 1 becomes "ac", with the
            // marker still at 1. At the end of the text nothing changes, but the key is still
            // consumed.
            if (index < message.length()) {
                Method save = chat.getClass().getDeclaredMethod("saveMessageToUndos");
                save.setAccessible(true);
                save.invoke(chat);
                text.set(chat, message.substring(0, index) + message.substring(index + 1));
                Method place = chat.getClass().getDeclaredMethod("setMarkerIndex", int.class);
                place.setAccessible(true);
                place.invoke(chat, index);
            }
            return true;
        } catch (Exception error) {
            throw new IllegalStateException("Cannot edit chat", error);
        }
    }

    public static void boundHistory(Object chat) {
        try {
            Field field = chat.getClass().getDeclaredField("pastMessages");
            field.setAccessible(true);
            // pastMessages is read as a static field, so the chat argument only supplies its
            // class. Entries are removed from the end until at most 200 remain.
            List<String> history = (List<String>) field.get(null);
            while (history.size() > 200) history.remove(history.size() - 1);
        } catch (Exception error) {
            throw new IllegalStateException("Cannot bound chat history", error);
        }
    }
}
