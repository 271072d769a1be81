package gg.melnonix.mobile.update;

import gg.melnonix.mobile.content.Hashes;

import java.util.Collection;
import java.util.Set;

/** Comparisons of APK signing certificate digests. */
public final class Signers {

    private Signers() {
    }

    /** A certificate's SHA-256, named the way the manifest names it. */
    public static String sha256(byte[] certificateBytes) {
        return Hashes.sha256Hex(certificateBytes);
    }

    /** Whether both signer sets are known, non-empty and equal. */
    public static boolean sameAsInstalled(Set<String> installed, Set<String> signers) {
        // An empty installed set never matches, not even an empty signer set. Strings compare
        // exactly, so both sets need the same hex form.
        return !installed.isEmpty() && installed.equals(signers);
    }

    /** Whether there are signers and every one of them is among {@code trusted}. */
    public static boolean announced(Set<String> signers, Collection<String> trusted) {
        // An empty signer set is never announced, even though containsAll would hold for it.
        return !signers.isEmpty() && trusted.containsAll(signers);
    }

}
