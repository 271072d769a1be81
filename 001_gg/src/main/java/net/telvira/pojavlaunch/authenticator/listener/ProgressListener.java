package net.telvira.pojavlaunch.authenticator.listener;

/** Told of each of the sign-in's five steps. */
public interface ProgressListener {
    void onLoginProgress(int step);
}
