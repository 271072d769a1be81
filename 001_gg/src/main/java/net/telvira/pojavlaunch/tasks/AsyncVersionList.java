package net.telvira.pojavlaunch.tasks;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * Fetches the game's version manifest in the background, falling back to the last copy kept. The
 * system property {@code pojav.versionManifest} points it at another address.
 */
public class AsyncVersionList {
    public static final String MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    public interface VersionDoneListener {
        void onVersionDone(JMinecraftVersionList versions);
    }

    public void getVersionList(VersionDoneListener listener, boolean secondPass) {
        PojavApplication.sExecutorService.execute(() -> listener.onVersionDone(downloadVersionList()));
    }

    /** The manifest, or null when neither the network nor the kept copy has it. */
    public static JMinecraftVersionList downloadVersionList() {
        File cache = new File(Tools.DIR_DATA, "version_list.json");
        String json;
        try {
            json = DownloadUtils.downloadString(System.getProperty("pojav.versionManifest", MANIFEST_URL));
            try {
                Tools.write(cache.getAbsolutePath(), json);
            } catch (IOException writeError) {
                Log.w("AsyncVersionList", "version list not cached", writeError);
            }
        } catch (IOException e) {
            Log.w("AsyncVersionList", "version list not fetched", e);
            try {
                json = Tools.read(cache);
            } catch (IOException none) {
                return null;
            }
        }
        try {
            return Tools.GLOBAL_GSON.fromJson(json, JMinecraftVersionList.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
