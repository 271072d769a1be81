/*
 * Every state except STOPPED counts as running, and only CONNECTING, LOGGING_IN and CONFIGURING
 * count as joining.
 */
package gg.melnonix.mobile.afk.api;

/**
 * Where an account's connection is.
 */
public enum AfkState {

	STOPPED, CONNECTING, LOGGING_IN,
	CONFIGURING, IN_GAME,
	WAITING,
	NO_NETWORK;

	public boolean running() {
		return this != STOPPED;
	}

	public boolean joining() {
		return this == CONNECTING || this == LOGGING_IN || this == CONFIGURING;
	}
}
