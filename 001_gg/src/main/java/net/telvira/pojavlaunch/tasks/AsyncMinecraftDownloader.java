package net.telvira.pojavlaunch.tasks;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.PojavApplication;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** Game-file downloads in the background, and the symbolic version ids. */
public class AsyncMinecraftDownloader {
    public interface DoneListener {
        void onDownloadDone();
        void onDownloadFailed(Throwable throwable);
    }

    /** "latest-release" / "latest-snapshot" become the version list's id; other ids stay. */
    public static String normalizeVersionId(String versionString) {
        Object table = ExtraCore.getValue("release_table");
        if (!(table instanceof JMinecraftVersionList)) return versionString;
        JMinecraftVersionList list = (JMinecraftVersionList) table;
        if (list.latest == null) return versionString;
        if (MinecraftProfile.LATEST_RELEASE.equalsIgnoreCase(versionString)) return list.latest.get("release");
        if (MinecraftProfile.LATEST_SNAPSHOT.equalsIgnoreCase(versionString)) return list.latest.get("snapshot");
        return versionString;
    }

    /** Downloads the version's files on the launcher's executor and reports on the main thread. */
    public void start(String versionId, DoneListener listener) {
        PojavApplication.sExecutorService.execute(() -> {
            try {
                new MinecraftDownloader().downloadBlocking(versionId);
                Tools.MAIN_HANDLER.post(listener::onDownloadDone);
            } catch (Throwable e) {
                Tools.MAIN_HANDLER.post(() -> listener.onDownloadFailed(e));
            }
        });
    }
}
