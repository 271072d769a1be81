package gg.melnonix.mobile.content;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where this install reads its content from and which keys it trusts. Production uses
 * {@link ContentConfig}; a debug file ({@code projects-debug.json} in the app's files directory)
 * replaces any of the lists, and the install then keeps its caches apart ({@link #override}).
 */
public final class ContentSources {

    public final List<String> trustedKeys;
    public final List<String> mirrors;
    /** Replaces the config's feed mirrors when not empty. */
    public final List<String> feedMirrors;
    /** Replaces {@link ContentConfig#MIRRORS} for the update channel when not empty. */
    public final List<String> updateMirrors;
    /** True when the debug file is in force. */
    public final boolean override;
    /** An extra key trusted for the feed, or null. */
    public final String feedTestKey;

    private ContentSources(List<String> trustedKeys, List<String> mirrors, List<String> feedMirrors,
            List<String> updateMirrors, boolean override, String feedTestKey) {
        this.trustedKeys = Collections.unmodifiableList(new ArrayList<>(trustedKeys));
        this.mirrors = Collections.unmodifiableList(new ArrayList<>(mirrors));
        this.feedMirrors = Collections.unmodifiableList(new ArrayList<>(feedMirrors));
        this.updateMirrors = Collections.unmodifiableList(new ArrayList<>(updateMirrors));
        this.override = override;
        this.feedTestKey = feedTestKey;
    }

    public static ContentSources production() {
        return new ContentSources(ContentConfig.TRUSTED_KEYS, ContentConfig.MIRRORS,
                Collections.<String>emptyList(), Collections.<String>emptyList(), false, null);
    }

    /** The debug file's sources, or production when the file is absent or unreadable. */
    public static ContentSources read(File debugFile) {
        if (!debugFile.isFile()) {
            return production();
        }
        try {
            DebugFile debug = ContentJson.parse(AtomicFiles.read(debugFile, 65536L), DebugFile.class,
                    debugFile.getName());
            ContentSources base = production();
            // Each list the file names replaces production's; the others stay.
            return new ContentSources(
                    debug.trustedKeys != null ? debug.trustedKeys : base.trustedKeys,
                    debug.mirrors != null ? debug.mirrors : base.mirrors,
                    debug.feedMirrors != null ? debug.feedMirrors : base.feedMirrors,
                    debug.updateMirrors != null ? debug.updateMirrors : base.updateMirrors,
                    true, debug.feedTestKey);
        } catch (IOException | ContentException unreadable) {
            return production();
        }
    }

    /** JSON form of the debug file. */
    static final class DebugFile {
        List<String> trustedKeys;
        List<String> mirrors;
        List<String> feedMirrors;
        List<String> updateMirrors;
        String feedTestKey;
    }
}
