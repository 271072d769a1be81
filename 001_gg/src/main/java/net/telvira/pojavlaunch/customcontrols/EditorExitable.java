package net.telvira.pojavlaunch.customcontrols;

/** A layout editor that can be left (saving or dropping the edit). */
public interface EditorExitable {
    void exitEditor();
}
