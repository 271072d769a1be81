package stubs.lannovan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the Fabric loader metadata service that net.lannovan.launcher.LaunchPipeline reads: the loader versions of a game
 * version ({@code v2/versions/loader/<game>}) and the launcher profile of one loader ({@code .../<loader>/profile/json}), from
 * the loader versions published here.
 */
public final class LoaderMeta {
    /** Main class of the profiles served here. */
    public volatile String mainClass = "net.fabricmc.loader.impl.launch.knot.KnotClient";
    private final Map<String, List<String[]>> loaders = new LinkedHashMap<>();

    /** Publishes a loader version for a game version, newest first. */
    public synchronized void publish(String game, String loader, boolean stable) {
        loaders.computeIfAbsent(game, g -> new ArrayList<>()).add(0, new String[]{loader, String.valueOf(stable)});
    }

    synchronized MockResponse handle(String path) {
        String[] parts = path.split("/");
        // v2 / versions / loader / <game> [ / <loader> / profile / json ]
        if (parts.length < 4 || !path.startsWith("v2/versions/loader/")) return new MockResponse().setResponseCode(404);
        List<String[]> known = loaders.get(parts[3]);
        if (known == null) return new MockResponse().setResponseCode(parts.length == 4 ? 200 : 400).setBody(parts.length == 4 ? "[]" : "no game version");
        if (parts.length == 4) {
            JsonArray list = new JsonArray();
            for (String[] loader : known) {
                JsonObject entry = new JsonObject();
                JsonObject l = new JsonObject();
                l.addProperty("version", loader[0]);
                l.addProperty("stable", Boolean.parseBoolean(loader[1]));
                entry.add("loader", l);
                JsonObject intermediary = new JsonObject();
                intermediary.addProperty("version", parts[3]);
                entry.add("intermediary", intermediary);
                list.add(entry);
            }
            return new MockResponse().setBody(list.toString());
        }
        if (parts.length != 7 || !"profile".equals(parts[5]) || !"json".equals(parts[6])) return new MockResponse().setResponseCode(404);
        boolean found = false;
        for (String[] loader : known) found |= loader[0].equals(parts[4]);
        if (!found) return new MockResponse().setResponseCode(400).setBody("no loader version");
        JsonObject profile = new JsonObject();
        profile.addProperty("id", "fabric-loader-" + parts[4] + "-" + parts[3]);
        profile.addProperty("inheritsFrom", parts[3]);
        profile.addProperty("type", "release");
        profile.addProperty("mainClass", mainClass);
        JsonObject arguments = new JsonObject();
        arguments.add("game", new JsonArray());
        arguments.add("jvm", new JsonArray());
        profile.add("arguments", arguments);
        profile.add("libraries", new JsonArray());
        return new MockResponse().setBody(profile.toString());
    }
}
