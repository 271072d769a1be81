package net.telvira.pojavlaunch;

/** Told when the game grabs the pointer (in game) or lets it go (menus). */
public interface GrabListener {
    void onGrabState(boolean isGrabbing);
}
