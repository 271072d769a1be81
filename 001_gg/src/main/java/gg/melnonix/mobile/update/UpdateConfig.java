package gg.melnonix.mobile.update;

import java.util.Collections;
import java.util.List;

/** Fixed settings of the update check. */
public final class UpdateConfig {

    private UpdateConfig() {
    }

    /** The minisign public keys a channel file must be signed with. */
    public static final List<String> TRUSTED_KEYS = Collections.singletonList(
            "RWRZUxpOQ3YGJrAPxah2aKj66geKiruOXpziNcYfp8i/Fr1Czb+XJa2N");

    /**
     * With channelPath this gives "android/stable.json".
     */
    public static final String CHANNEL = "stable";

    /** Where a channel's file is published. */
    public static String channelPath(String channel) {
        // This path differs from UpdateManifest.signedFileName, which the trusted comment must
        // name instead.
        return "android/" + channel + ".json";
    }

    /** The file name of a release's APK. */
    public static String apkName(UpdateManifest manifest) {
        // Version code 42 gives "projects-launcher-42.apk".
        return "projects-launcher-" + manifest.versionCode + ".apk";
    }
}
