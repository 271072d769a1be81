package gg.melnonix.mobile.controls;

import net.telvira.pojavlaunch.customcontrols.EditorExitable;

/**
 * What the editor needs from whoever is running it.
 */
public interface EditorHost extends EditorExitable {

    /** The layout being edited. */
    String activeLayoutPath();

    /** The layout was reloaded from disk. */
    void editorLayoutReloaded();

    /** The layout was saved and the editor left. */
    void editorSavedAndLeft(LayoutBackups.Saved saved);

    /** Whether the edits are live while the game runs beneath the editor. */
    default boolean editsInGame() { return false; }

    /** Opens the editor's menu. */
    void openEditorMenu();
}
