package net.telvira.pojavlaunch.modloaders;

/**
 * The loader metadata services of Fabric and Quilt. The system properties
 * {@code pojav.meta.fabric} / {@code pojav.meta.quilt} point them at another host.
 */
public class FabriclikeUtils {
    public static final FabriclikeUtils FABRIC_UTILS = new FabriclikeUtils("https://meta.fabricmc.net/v2", "fabric", "Fabric");
    public static final FabriclikeUtils QUILT_UTILS = new FabriclikeUtils("https://meta.quiltmc.org/v3", "quilt", "Quilt");

    private final String mApiUrl;
    private final String mCachePrefix;
    private final String mName;

    private FabriclikeUtils(String apiUrl, String cachePrefix, String name) {
        mApiUrl = apiUrl;
        mCachePrefix = cachePrefix;
        mName = name;
    }

    private String apiUrl() {
        return System.getProperty("pojav.meta." + mCachePrefix, mApiUrl);
    }

    /** The version json of that loader for that game version. */
    public String createJsonDownloadUrl(String gameVersion, String loaderVersion) {
        return apiUrl() + "/versions/loader/" + gameVersion + "/" + loaderVersion + "/profile/json";
    }

    public String getName() {
        return mName;
    }

    /** The version id the loader's json is installed under. */
    public String versionId(String gameVersion, String loaderVersion) {
        return mCachePrefix + "-loader-" + loaderVersion + "-" + gameVersion;
    }
}
