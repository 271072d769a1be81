package betatweaks;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;

import unnamed.PatchHooks;
import unnamed.gc;

/**
 * Stand-in for the UI-tweaks mod's chat screen: a text marker moved with the arrow keys, typing
 * at the marker, undo snapshots and a history of sent lines. The patched screen lets the game's
 * policy take keys first and bound the history.
 */
public class GuiImprovedChat extends gc {
    private static List<String> pastMessages = new ArrayList<String>();
    private final List<String> undos = new ArrayList<String>();
    private int markerIndex, selectionIndex;

    private void saveMessageToUndos() {
        undos.add(a);
    }

    private void setMarkerIndex(int index) {
        markerIndex = selectionIndex = Math.max(0, Math.min(a.length(), index));
    }

    public String text() {
        return a;
    }

    protected void a(char character, int key) {
        if (PatchHooks.bool("VeilModPolicy", "chatKey", this, key)) return;
        if (key == Keyboard.KEY_LEFT) setMarkerIndex(markerIndex - 1);
        else if (key == Keyboard.KEY_RIGHT) setMarkerIndex(markerIndex + 1);
        else if (key == Keyboard.KEY_RETURN) {
            if (a.trim().length() > 0) pastMessages.add(0, a.trim());
            PatchHooks.call("VeilModPolicy", "boundHistory", this);
            super.a(character, key);
        } else if (key == Keyboard.KEY_BACK && markerIndex > 0) {
            saveMessageToUndos();
            a = a.substring(0, markerIndex - 1) + a.substring(markerIndex);
            setMarkerIndex(markerIndex - 1);
        } else if (character >= ' ' && a.length() < 100) {
            saveMessageToUndos();
            a = a.substring(0, markerIndex) + character + a.substring(markerIndex);
            setMarkerIndex(markerIndex + 1);
        } else if (key != Keyboard.KEY_BACK) {
            super.a(character, key);
        }
    }

    /** Lines sent, newest first. */
    public static List<String> history() {
        return pastMessages;
    }
}
