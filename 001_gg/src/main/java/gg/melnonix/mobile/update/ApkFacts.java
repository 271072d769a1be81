/*
 * Reads the package name, version code and signing certificates, either from an APK file on disk
 * or from this app as installed, through the same request flags and constructor so both come out
 * in the same shape. installedVersionCode is a lighter lookup that asks for no signing data and
 * yields 0 instead of throwing.
 */
package gg.melnonix.mobile.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** What Android reads from an APK or the installed app: package, version code and signers. */
public final class ApkFacts {

    public final String packageName;
    public final int versionCode;
    /** SHA-256 hex of each signing certificate ({@link Signers#sha256}). */
    public final Set<String> signers;

    private ApkFacts(PackageInfo info) {
        packageName = info.packageName;
        versionCode = (int) PackageInfoCompat.getLongVersionCode(info);
        // A set, so a certificate listed twice gives one digest; an APK with no signers gives an
        // empty set.
        Set<String> digests = new HashSet<>();
        for (Signature signature : signatures(info)) {
            digests.add(Signers.sha256(signature.toByteArray()));
        }
        signers = Collections.unmodifiableSet(digests);
    }

    private static int flags() {
        // On API 28 and up signers come through signingInfo, which needs GET_SIGNING_CERTIFICATES;
        // older releases only fill the legacy signatures array.
        return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(PackageInfo info) {
        Signature[] found = null;
        // With several signers the current content signers are used; with one, its certificate
        // history, which after a key rotation also holds the earlier certificates.
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            found = info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        // Falls back to the legacy array when signingInfo is absent or gave nothing, and then to
        // an empty array so the caller can always loop.
        if (found == null) {
            found = info.signatures;
        }
        return found == null ? new Signature[0] : found;
    }

    /** The facts of an APK file, or null when Android cannot read it. */
    public static ApkFacts archive(Context context, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags());
        return info == null ? null : new ApkFacts(info);
    }

    /** The facts of this app as installed. */
    public static ApkFacts installed(Context context) {
        try {
            return new ApkFacts(context.getPackageManager().getPackageInfo(context.getPackageName(), flags()));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("this app is not installed", e);
        }
    }

    public static long installedVersionCode(Context context) {
        try {
            // Flags 0: only the version is needed, so no signing data is requested.
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package reads as version 0.
            return 0;
        }
    }
}
