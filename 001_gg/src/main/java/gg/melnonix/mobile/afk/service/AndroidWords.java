/*
 * Supplies the engine's status lines as strings from the app's resources, in the language
 * LanguageManager picks. The wrapped context is built once in the constructor and used for every
 * line, and the Turkish flag is read at the same time; AfkService passes that flag to the wire.
 */
package gg.melnonix.mobile.afk.service;

import android.content.Context;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.afk.api.AfkReason;
import gg.melnonix.mobile.afk.api.AfkTexts;
import gg.melnonix.mobile.afk.core.AfkHost;
import gg.melnonix.mobile.language.LanguageManager;

/**
 * The engine's lines in the app's language, read from a context wrapped by
 * {@link LanguageManager} at construction.
 */
final class AndroidWords implements AfkHost.Words {

    private final Context localized;
    /**
     * Fixed at construction; each call to turkish() returns this value.
     */
    private final boolean turkish;

    AndroidWords(Context context) {
        this.localized = LanguageManager.wrap(context);
        this.turkish = LanguageManager.isTurkish(context);
    }

    @Override
    public String connecting(String address) {
        return localized.getString(R.string.projects_afk_line_connecting, address);
    }

    @Override
    public String joined() {
        return localized.getString(R.string.projects_afk_line_joined);
    }

    @Override
    public String dropped(AfkReason reason, long upMs) {
        // The reason and the time the connection was up become text through AfkTexts using the
        // same localized context.
        return localized.getString(R.string.projects_afk_line_dropped,
                AfkTexts.reason(localized, reason), AfkTexts.duration(localized, upMs));
    }

    @Override
    public String stopped(AfkReason reason) {
        return localized.getString(R.string.projects_afk_line_stopped,
                AfkTexts.reason(localized, reason));
    }

    @Override
    public String stoppedByPlayer() {
        return localized.getString(R.string.projects_afk_line_stopped_by_player);
    }

    @Override
    public String transfer(String address) {
        return localized.getString(R.string.projects_afk_line_transfer, address);
    }

    @Override
    public String window(String title) {
        // A null or empty title gets the untitled line instead of a blank placeholder.
        return title == null || title.isEmpty()
                ? localized.getString(R.string.projects_afk_line_window_untitled)
                : localized.getString(R.string.projects_afk_line_window, title);
    }

    @Override
    public String respawned() {
        return localized.getString(R.string.projects_afk_line_respawn);
    }

    @Override
    public String loginCommandsSent() {
        return localized.getString(R.string.projects_afk_line_login_commands);
    }

    @Override
    public String reconnecting() {
        return localized.getString(R.string.projects_afk_line_reconnect);
    }

    @Override
    public boolean turkish() {
        return turkish;
    }
}
