/*
 * Builds the list of files a game version needs and fetches those that are missing or whose SHA-1
 * differs, reporting under one progress record. downloadBlocking opens the record and calls
 * versionJson to install the version json and fill the list. versionJson walks up inheritsFrom
 * first and reads the asset index through assets. Each entry is then checked and downloaded in
 * order; listed supplies the version-list entry when a json must be fetched.
 */
package net.telvira.pojavlaunch.tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.JMinecraftVersionList;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.extra.ExtraCore;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.utils.DownloadUtils;

/**
 * Puts a game version's files in place: its json (and the one it inherits from), client jar,
 * libraries, asset index and assets. Files whose SHA-1 already matches are kept. Progress goes to
 * the record "download_minecraft".
 */
public class MinecraftDownloader {
    public static final String RECORD = "download_minecraft";
    public static final String RESOURCES_URL = "https://resources.download.minecraft.net";

    private static final class Item {
        final String url, sha1;
        final File file;

        Item(String url, String sha1, File file) {
            this.url = url;
            this.sha1 = sha1;
            this.file = file;
        }
    }

    /** Downloads everything the version needs; returns early (without throwing) when interrupted. */
    public void downloadBlocking(String versionId) throws Exception {
        // Opens the progress record; the finally below closes it with -1 whether the loop
        // finishes, returns on interrupt or throws.
        ProgressKeeper.submitProgress(RECORD, 0, R.string.newdl_starting);
        try {
            List<Item> items = new ArrayList<>();
            JMinecraftVersionList.Version version = versionJson(versionId, items);
            for (int i = 0; i < items.size(); i++) {
                // Checked before each file, so a cancel takes effect between downloads and keeps
                // finished files.
                if (Thread.currentThread().isInterrupted()) return;
                Item item = items.get(i);
                // With a hash, a missing file also triggers a download, since sha1 returns null
                // for it and equals fails; without a hash, any existing file is kept.
                if (item.sha1 == null ? !item.file.isFile() : !item.sha1.equals(DownloadUtils.sha1(item.file))) {
                    DownloadUtils.downloadFile(item.url, item.file);
                    // A downloaded file with the wrong hash fails the whole run; it stays on disk
                    // and is fetched again next time, as its hash still differs.
                    if (item.sha1 != null && !item.sha1.equals(DownloadUtils.sha1(item.file))) {
                        throw new IOException("checksum mismatch: " + item.file.getName());
                    }
                }
                // Percent of entries done by integer division: entry 3 of 250 gives 300/250 = 1,
                // the last entry gives 100.
                ProgressKeeper.submitProgress(RECORD, (i + 1) * 100 / items.size(),
                        R.string.newdl_downloading_game_files, i + 1, items.size(), version.id);
            }
        } finally {
            ProgressKeeper.submitProgress(RECORD, -1, -1);
        }
    }

    /** Installs the version json (downloading it when missing) and lists the files it needs. */
    private JMinecraftVersionList.Version versionJson(String versionId, List<Item> items) throws IOException {
        File json = new File(Tools.DIR_HOME_VERSION, versionId + "/" + versionId + ".json");
        if (!json.isFile()) {
            JMinecraftVersionList.Version listed = listed(versionId);
            if (listed == null) throw new IOException("unknown game version " + versionId);
            DownloadUtils.downloadFile(listed.url, json);
            if (listed.sha1 != null && !listed.sha1.equals(DownloadUtils.sha1(json))) {
                // Deleted so a bad copy does not pass the isFile check above on the next run.
                json.delete();
                throw new IOException("checksum mismatch: " + json.getName());
            }
        }
        JMinecraftVersionList.Version version = Tools.GLOBAL_GSON.fromJson(Tools.read(json), JMinecraftVersionList.Version.class);
        // The parent is handled first, so its client jar, libraries and assets come before this
        // version's in the list; a version naming itself is not followed.
        if (version.inheritsFrom != null && !version.inheritsFrom.equals(versionId)) versionJson(version.inheritsFrom, items);
        if (version.downloads != null && version.downloads.get("client") != null) {
            JMinecraftVersionList.Download client = version.downloads.get("client");
            items.add(new Item(client.url, client.sha1, new File(Tools.DIR_HOME_VERSION, versionId + "/" + versionId + ".jar")));
        }
        if (version.libraries != null) {
            for (JMinecraftVersionList.Library library : version.libraries) {
                File file = new File(Tools.DIR_HOME_LIBRARY, Tools.libraryPath(library));
                JMinecraftVersionList.Download artifact = library.downloads == null ? null : library.downloads.artifact;
                // An artifact with an empty URL falls through to the library's base URL; a library
                // with neither is left out.
                if (artifact != null && artifact.url != null && !artifact.url.isEmpty()) {
                    items.add(new Item(artifact.url, artifact.sha1, file));
                } else if (library.url != null) {
                    // A base URL with or without a trailing slash gives the same address; these
                    // entries carry no hash, so an existing file is never fetched again.
                    items.add(new Item(library.url + (library.url.endsWith("/") ? "" : "/") + Tools.libraryPath(library), null, file));
                }
            }
        }
        if (version.assetIndex != null && version.assetIndex.url != null) assets(version.assetIndex, items);
        return version;
    }

    /** The index json now; its objects are listed for download. */
    private void assets(JMinecraftVersionList.AssetIndex index, List<Item> items) throws IOException {
        File file = new File(Tools.ASSETS_PATH, "indexes/" + index.id + ".json");
        // The index is refetched only when missing or its hash differs; the refetched copy is
        // parsed without a second hash check.
        if (index.sha1 == null ? !file.isFile() : !index.sha1.equals(DownloadUtils.sha1(file))) {
            DownloadUtils.downloadFile(index.url, file);
        }
        JsonObject objects = JsonParser.parseString(Tools.read(file)).getAsJsonObject().getAsJsonObject("objects");
        if (objects == null) return;
        String base = System.getProperty("pojav.resources", RESOURCES_URL);
        for (Map.Entry<String, JsonElement> object : objects.entrySet()) {
            String hash = object.getValue().getAsJsonObject().get("hash").getAsString();
            // Objects live under the first two characters of their hash, e.g. hash "ab34..." goes
            // to objects/ab/ab34...; a repeated hash gives a second entry that is skipped because
            // the file already matches.
            String path = hash.substring(0, 2) + "/" + hash;
            items.add(new Item(base + "/" + path, hash, new File(Tools.ASSETS_PATH, "objects/" + path)));
        }
    }

    /** The version's entry of the version list (fetched when not loaded yet). */
    private static JMinecraftVersionList.Version listed(String versionId) {
        // A list already held in ExtraCore is reused; otherwise it is fetched and stored there for
        // later lookups.
        Object table = ExtraCore.getValue("release_table");
        JMinecraftVersionList list = table instanceof JMinecraftVersionList ? (JMinecraftVersionList) table : null;
        if (list == null || list.versions == null) {
            list = AsyncVersionList.downloadVersionList();
            if (list == null || list.versions == null) return null;
            ExtraCore.setValue("release_table", list);
        }
        for (JMinecraftVersionList.Version version : list.versions) {
            if (versionId.equals(version.id)) return version;
        }
        return null;
    }
}
