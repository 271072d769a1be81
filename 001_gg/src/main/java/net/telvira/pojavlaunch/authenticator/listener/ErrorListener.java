/*
 * Receives the failure of a sign-in, already wrapped for display.
 */
package net.telvira.pojavlaunch.authenticator.listener;

public interface ErrorListener {
    void onLoginError(Throwable errorMessage);
}
