package gg.melnonix.mobile.social;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debug settings for the social layer: production with every debug switch off, unless the debug
 * file ({@code projects-debug.json} in the app's files directory) names another server with
 * {@code socialUrl}; the session and caches then live in their own {@code -debug} files.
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
     * The debug file's server when it names one (override on), else production. Every other
     * switch is off, pushToken is null and watchStillSeconds is 0.
     */
    public static SocialDebug read(Context context) {
        File file = new File(context.getFilesDir(), "projects-debug.json");
        if (file.isFile() && file.length() <= 65536) {
            try {
                JsonObject o = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String url = o == null ? null : normalizeUrl(Json.str(o, "socialUrl"));
                if (url != null) {
                    return new SocialDebug(url, false, false, false, false, true, null, 0);
                }
            } catch (IOException unreadable) {
                // An unreadable file leaves production in force.
            }
        }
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
