package gg.melnonix.mobile.content;

import java.util.Collections;
import java.util.List;

/** The production content sources built into the app. */
public final class ContentConfig {

    private ContentConfig() {
    }

    /** Mirror bases, each ending in {@code /}: index, documents, media and the update channel. */
    public static final List<String> MIRRORS = Collections.singletonList("https://content.launcher.example/");

    /** Ed25519 public keys (base64 of the 32 raw bytes) that may sign {@code index.json}. */
    public static final List<String> TRUSTED_KEYS =
            Collections.singletonList("lHORWSrB0MedQ3oTxDyFAJ3OM6Avh6tN04cxhoSge5o=");
}
