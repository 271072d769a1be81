package gg.melnonix.mobile.social;

import android.content.Context;

/**
 * Debug settings for the social layer. {@link #read} returns the
 * production defaults with every debug switch off.
 */
public final class SocialDebug {

    /** The production server. */
    public static final String PRODUCTION_URL = "https://social.melnonix.gg/";

    private static final String TAG = "ProjectsSocial";

    /** Server base URL, with a trailing slash. */
    public final String url;
    public final boolean forceFriends;
    public final boolean forceTeams;
    public final boolean forceChat;
    public final boolean logBrowser;
    public final boolean override;
    public final String pushToken;
    private SocialDebug(String url, boolean forceFriends, boolean forceTeams,
                        boolean forceChat,
                        boolean logBrowser, boolean override, String pushToken,
                        int watchStillSeconds) {
        this.url = url;
        this.forceFriends = forceFriends;
        this.forceTeams = forceTeams;
        this.forceChat = forceChat;
        this.logBrowser = logBrowser;
        this.override = override;
        this.pushToken = pushToken;
        this.watchStillSeconds = watchStillSeconds;
    }

    public final int watchStillSeconds;

    /**
     * context is not read. Every switch is off, pushToken is null and watchStillSeconds is 0.
     */
    public static SocialDebug read(Context context) {
        return new SocialDebug(PRODUCTION_URL,
                false, false, false, false, false, null, 0);
    }

    static String normalizeUrl(String input) {
        if (input == null) return null;
        String value = input.trim();
        if (!(value.startsWith("https://") || value.startsWith("http://"))) {
            return null;
        }
        if (!value.endsWith("/")) value = value + "/";
        return value;
    }

}
