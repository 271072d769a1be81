package gg.melnonix.mobile.launch;

import android.util.Log;

import gg.melnonix.mobile.content.AtomicFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.telvira.pojavlaunch.modloaders.FabriclikeUtils;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * <p>Self-heal for a Fabric or Quilt loader whose version JSON is missing or broken: it is
 * fetched again from the loader's server.</p>
 */
public final class LoaderRepair {
    private static final String TAG = "ProjectsLoader";

    private LoaderRepair() {
    }

    /** Whether a JSON can be fetched for this id - only Fabric and Quilt ids qualify. */
    public static boolean canFetch(String versionId) {
        // A null id parses to null and so cannot be fetched either.
        return LoaderJson.parse(versionId) != null;
    }

    /**
     * Fetches {@code versionId}'s version JSON to {@code target}, replacing what is there, and
     * throws when the server's answer is not usable.
     */
    public static void fetch(String versionId, File target) throws IOException {
        LoaderJson.Id id = LoaderJson.parse(versionId);
        if (id == null) throw new IOException("not a Fabric or Quilt version: " + versionId);
        FabriclikeUtils utils = id.quilt ? FabriclikeUtils.QUILT_UTILS : FabriclikeUtils.FABRIC_UTILS;
        // Anything the download throws passes to the caller.
        String json = DownloadUtils.downloadString(utils.createJsonDownloadUrl(id.minecraft, id.loader));
        // Checked before writing, so a bad answer never replaces the file on disk.
        if (!LoaderJson.usable(json, versionId)) {
            throw new IOException("the " + utils.getName() + " server sent no usable version JSON for " + versionId);
        }
        AtomicFiles.write(target, json.getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "version JSON of " + versionId + " put in place");
    }

    /**
     * Makes sure a usable version JSON of {@code versionId} sits in {@code versionsDir}. Returns
     * whether it is there at the end; ids that cannot be fetched count as fine.
     */
    public static boolean ensure(File versionsDir, String versionId) {
        // Ids that are not Fabric or Quilt return true without touching the disk.
        if (!canFetch(versionId)) return true;
        // Layout is versionsDir/<id>/<id>.json.
        File target = new File(versionsDir, versionId + File.separator + versionId + ".json");
        if (LoaderJson.usable(target, versionId)) return true;
        Log.w(TAG, "version JSON of " + versionId + (target.isFile() ? " is broken" : " is missing") + "; fetching it again");
        try {
            fetch(versionId, target);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "version JSON of " + versionId + " not fetched", e);
            return false;
        }
    }
}
