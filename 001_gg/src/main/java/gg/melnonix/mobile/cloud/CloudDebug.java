package gg.melnonix.mobile.cloud;

import android.content.Context;

/**
 * Debug settings for the cloud stack. This build always uses the production
 * host with no overrides.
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

    /**
     * The context is not read. Every call returns the same fixed host with override and logBrowser
     * off and no itemData.
     */
    public static CloudDebug read(Context ignored) {
        return new CloudDebug("https://cloud.example/api/v1/", false, false);
    }

}
