package gg.melnonix.mobile.cloud;

import android.content.Context;

import com.google.gson.JsonObject;

import gg.melnonix.mobile.social.Json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debug settings for the cloud stack: the production host, unless the debug file
 * ({@code projects-debug.json} in the app's files directory) names another one with
 * {@code cloudUrl} (and the item-data CDN with {@code cloudItemData}).
 */
public final class CloudDebug {

    private static final String TAG = "ProjectsCloud";

    public final String url;
    public final boolean override;
    public final boolean logBrowser;
    public final String itemData;

    private CloudDebug(String url, boolean override, boolean logBrowser) {
        this(url, override, logBrowser, null);
    }

    private CloudDebug(String url, boolean override, boolean logBrowser, String itemData) {
        this.url = url;
        this.override = override;
        this.logBrowser = logBrowser;
        this.itemData = itemData;
    }

    /** The debug file's host when it names one, else production with override off. */
    public static CloudDebug read(Context context) {
        File file = new File(context.getFilesDir(), "projects-debug.json");
        if (file.isFile() && file.length() <= 65536) {
            try {
                JsonObject o = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String url = o == null ? null : Json.str(o, "cloudUrl");
                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
                    return new CloudDebug(url.endsWith("/") ? url : url + "/", true, false,
                            Json.str(o, "cloudItemData"));
                }
            } catch (IOException unreadable) {
                // An unreadable file leaves production in force.
            }
        }
        return new CloudDebug("https://cloud.example/api/v1/", false, false);
    }

}
