/*
 * Describes one mod loader build for one game version through a type constant and two version
 * strings, and derives from them the version id and the download address. getDownloadTask returns
 * a Runnable that either saves an installer jar in the cache directory or writes a Fabric or Quilt
 * version json into the versions directory. It then reports to a ModloaderDownloadListener.
 */
package net.telvira.pojavlaunch.modloaders.modpacks.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.modloaders.FabriclikeUtils;
import net.telvira.pojavlaunch.modloaders.ModloaderDownloadListener;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * A mod loader of a game version. Fabric and Quilt install their version json directly; Forge and
 * NeoForge fetch an installer that runs in the game's JVM. The system properties
 * {@code pojav.maven.forge} / {@code pojav.maven.neoforge} point the installers at another host.
 */
public class ModLoader {
    public static final int MOD_LOADER_FORGE = 0;
    public static final int MOD_LOADER_FABRIC = 1;
    public static final int MOD_LOADER_QUILT = 2;
    public static final int MOD_LOADER_NEOFORGE = 3;
    public final int modLoaderType;
    public final String modLoaderVersion;
    public final String minecraftVersion;

    public ModLoader(int modLoaderType, String modLoaderVersion, String minecraftVersion) {
        this.modLoaderType = modLoaderType;
        this.modLoaderVersion = modLoaderVersion;
        this.minecraftVersion = minecraftVersion;
    }

    /**
     * Forge 47.2.0 on 1.20.1 gives "1.20.1-forge-47.2.0", NeoForge 20.4.80 gives
     * "neoforge-20.4.80", and Fabric 0.15.6 on 1.20.1 gives "fabric-loader-0.15.6-1.20.1". Any
     * other type gives null.
     */
    public String getVersionId() {
        switch (modLoaderType) {
            case MOD_LOADER_FORGE: return minecraftVersion + "-forge-" + modLoaderVersion;
            case MOD_LOADER_FABRIC: return FabriclikeUtils.FABRIC_UTILS.versionId(minecraftVersion, modLoaderVersion);
            case MOD_LOADER_QUILT: return FabriclikeUtils.QUILT_UTILS.versionId(minecraftVersion, modLoaderVersion);
            case MOD_LOADER_NEOFORGE: return "neoforge-" + modLoaderVersion;
            default: return null;
        }
    }

    /** Forge and NeoForge install through their installer's window. */
    public boolean requiresGuiInstallation() {
        return modLoaderType == MOD_LOADER_FORGE || modLoaderType == MOD_LOADER_NEOFORGE;
    }

    private String installerUrl() {
        if (modLoaderType == MOD_LOADER_FORGE) {
            // Forge's artifact version joins both versions: 1.20.1 and 47.2.0 give
            // .../forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar.
            String v = minecraftVersion + "-" + modLoaderVersion;
            return System.getProperty("pojav.maven.forge", "https://maven.minecraftforge.net")
                    + "/net/minecraftforge/forge/" + v + "/forge-" + v + "-installer.jar";
        }
        // This method is only called when requiresGuiInstallation holds, so every non-Forge case
        // here is NeoForge, which uses only the loader version.
        return System.getProperty("pojav.maven.neoforge", "https://maven.neoforged.net/releases")
                + "/net/neoforged/neoforge/" + modLoaderVersion + "/neoforge-" + modLoaderVersion + "-installer.jar";
    }

    /** Downloads the version json (Fabric, Quilt) or the installer jar (Forge, NeoForge). */
    public Runnable getDownloadTask(ModloaderDownloadListener listener) {
        // Nothing is downloaded until the Runnable runs, and the listener is called on that same
        // thread.
        return () -> {
            try {
                File target;
                if (requiresGuiInstallation()) {
                    // For example, "1.20.1-forge-47.2.0-installer.jar" in DIR_CACHE; a later
                    // download of the same version writes to the same file.
                    target = new File(Tools.DIR_CACHE, getVersionId() + "-installer.jar");
                    DownloadUtils.downloadFile(installerUrl(), target);
                } else {
                    // Any type that is not Quilt uses the Fabric service here.
                    FabriclikeUtils utils = modLoaderType == MOD_LOADER_QUILT ? FabriclikeUtils.QUILT_UTILS : FabriclikeUtils.FABRIC_UTILS;
                    String id = getVersionId();
                    // The json goes into a folder named by the id, for example
                    // fabric-loader-0.15.6-1.20.1/fabric-loader-0.15.6-1.20.1.json under
                    // DIR_HOME_VERSION.
                    target = new File(Tools.DIR_HOME_VERSION, id + "/" + id + ".json");
                    Tools.write(target.getAbsolutePath(), DownloadUtils.downloadString(
                            utils.createJsonDownloadUrl(minecraftVersion, modLoaderVersion)));
                }
                listener.onDownloadFinished(target);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it is caught first and counts as
                // data not available rather than as an error.
                listener.onDataNotAvailable();
            } catch (IOException e) {
                // Any other IOException counts as not available only when its message begins with
                // "HTTP 404". Everything else goes to onDownloadError, including an exception with
                // a null message. Exceptions that are not IOExceptions are not caught here.
                if (e.getMessage() != null && e.getMessage().startsWith("HTTP 404")) listener.onDataNotAvailable();
                else listener.onDownloadError(e);
            }
        };
    }
}
