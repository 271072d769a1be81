package gg.melnonix.mobile.ui;

/**
 * A pane that can fill the width of the window.
 */
public interface FullWidth {

    /** Whether this pane fills the window. */
    boolean fillsWindow();
}
