/*
 * Stand-in for the LannoVan patch host: a manifest built from the files it holds, and those files.
 */
package stubs.lannovan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the LannoVan patch host (net.lannovan.launcher.Patcher): {@code manifest.json} built from the files it holds
 * (size, SHA-1, mode sync|once) and each file under {@code files/}.
 */
public final class PatchHost {
    private static final class Published {
        byte[] data;
        boolean once;
    }

    private final Map<String, Published> files = new TreeMap<>();
    private int version = 1;
    public final List<String> androidExclude = new CopyOnWriteArrayList<>();
    public final List<String> allowExtra = new CopyOnWriteArrayList<>();
    public final List<String> managedDirs = new CopyOnWriteArrayList<>();
    /** Paths of the files downloaded so far. */
    public final List<String> downloads = new CopyOnWriteArrayList<>();

    /** Publishes a file that the launcher keeps equal to this content. */
    public synchronized void put(String path, byte[] data) { put(path, data, false); }

    /** Publishes a file the launcher fetches only while it is absent. */
    public synchronized void putOnce(String path, byte[] data) { put(path, data, true); }

    private void put(String path, byte[] data, boolean once) {
        Published file = new Published();
        file.data = data;
        file.once = once;
        files.put(path, file);
        version++;
    }

    public synchronized void remove(String path) {
        files.remove(path);
        version++;
    }

    synchronized MockResponse handle(String path) {
        if (path.equals("manifest.json")) {
            JsonObject manifest = new JsonObject();
            manifest.addProperty("version", String.valueOf(version));
            manifest.addProperty("baseUrl", "files/");
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Published> entry : files.entrySet()) {
                JsonObject f = new JsonObject();
                f.addProperty("path", entry.getKey());
                f.addProperty("size", entry.getValue().data.length);
                f.addProperty("sha1", sha1(entry.getValue().data));
                f.addProperty("mode", entry.getValue().once ? "once" : "sync");
                list.add(f);
            }
            manifest.add("files", list);
            manifest.add("androidExclude", array(androidExclude));
            manifest.add("allowExtra", array(allowExtra));
            manifest.add("managedDirs", array(managedDirs));
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(manifest.toString());
        }
        Published file = path.startsWith("files/") ? files.get(path.substring("files/".length())) : null;
        if (file == null) return new MockResponse().setResponseCode(404);
        downloads.add(path.substring("files/".length()));
        return new MockResponse().setBody(new Buffer().write(file.data));
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
