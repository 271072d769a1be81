/*
 * Receives the account that a finished sign-in saved.
 */
package net.telvira.pojavlaunch.authenticator.listener;

import net.telvira.pojavlaunch.value.MinecraftAccount;

public interface DoneListener {
    void onLoginDone(MinecraftAccount account);
}
