/*
 * Stand-in for the game-file and loader-metadata services the launcher core downloads from (version
 * manifest, version jsons, client jars, asset index, Fabric/Quilt loader profiles, Forge/NeoForge
 * installers), on loopback.
 */
package stubs.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in on loopback for the game-file and loader-metadata services the launcher core downloads
 * from: the version manifest ({@code mc/game/version_manifest_v2.json}), each published version's
 * json ({@code v1/packages/<id>.json}) and client jar ({@code v1/objects/<id>.jar}, holding
 * {@link StandInGame}), an empty asset index, and the Fabric/Quilt loader profiles
 * ({@code fabric/versions/loader/<game>/<loader>/profile/json}, {@code quilt/...}) and their version
 * lists ({@code fabric/versions/loader/<game>}), and the Forge / NeoForge installer jars
 * ({@code forge/net/minecraftforge/forge/<game>-<v>/...-installer.jar},
 * {@code neoforge/net/neoforged/neoforge/<v>/...-installer.jar}, holding {@link StandInInstaller} and
 * the loader's version json over the published game version). Point the core
 * at it with {@link #pointLauncherHere()}.
 */
public final class GameFiles implements Closeable {
    private final MockWebServer http = new MockWebServer();
    private final Map<String, String> versions = new LinkedHashMap<>();
    private final byte[] clientJar;
    /** Loader versions listed for each published game version ({@code fabric/versions/loader/<game>}), newest first. */
    public final List<String> loaderVersions = new CopyOnWriteArrayList<>(java.util.Arrays.asList("0.16.9"));
    /** Paths requested so far. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public GameFiles() throws IOException {
        clientJar = jarOf(StandInGame.class, null);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().substring(1);
                requests.add(path);
                try {
                    return handle(path);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500).setBody(e.toString());
                }
            }
        });
        http.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url(String path) {
        return http.url("/" + path).toString();
    }

    /** Sets the core's service addresses (system properties it reads) to this server. */
    public void pointLauncherHere() {
        System.setProperty("pojav.versionManifest", url("mc/game/version_manifest_v2.json"));
        System.setProperty("pojav.resources", url("resources").replaceAll("/$", ""));
        System.setProperty("pojav.meta.fabric", url("fabric").replaceAll("/$", ""));
        System.setProperty("pojav.meta.quilt", url("quilt").replaceAll("/$", ""));
        System.setProperty("pojav.maven.forge", url("forge").replaceAll("/$", ""));
        System.setProperty("pojav.maven.neoforge", url("neoforge").replaceAll("/$", ""));
    }

    /** Publishes a release of that id (the newest one published is "latest"). */
    public synchronized void publish(String id) {
        versions.put(id, "release");
    }

    private synchronized MockResponse handle(String path) throws IOException {
        if (path.equals("mc/game/version_manifest_v2.json")) return json(manifest());
        if (path.startsWith("v1/packages/") && path.endsWith(".json")) {
            String id = path.substring("v1/packages/".length(), path.length() - 5);
            return versions.containsKey(id) ? json(version(id)) : new MockResponse().setResponseCode(404);
        }
        if (path.startsWith("v1/objects/") && path.endsWith(".jar")) {
            return new MockResponse().setBody(new Buffer().write(clientJar));
        }
        if (path.equals("v1/assets/empty.json")) return json(assetIndex());
        String[] maven = path.split("/");
        if (maven.length == 6 && path.startsWith("forge/net/minecraftforge/forge/") && path.endsWith("-installer.jar")) {
            String game = maven[4].substring(0, maven[4].indexOf('-'));
            return installer(game + "-forge-" + maven[4].substring(game.length() + 1), game);
        }
        if (maven.length == 6 && path.startsWith("neoforge/net/neoforged/neoforge/") && path.endsWith("-installer.jar")) {
            String[] number = maven[4].split("[.-]"); // 21.1.77 is for 1.21.1, 21.0.x for 1.21
            return installer("neoforge-" + maven[4], "1." + number[0] + (number[1].equals("0") ? "" : "." + number[1]));
        }
        for (String loader : new String[]{"fabric", "quilt"}) {
            if (path.startsWith(loader + "/versions/loader/") && path.endsWith("/profile/json")) {
                String[] parts = path.split("/");
                if (parts.length != 7 || !versions.containsKey(parts[3])) return new MockResponse().setResponseCode(400);
                return json(loaderProfile(loader, parts[3], parts[4]));
            }
            if (path.startsWith(loader + "/versions/loader/") && path.split("/").length == 4) {
                // Each entry holds only loader.version and stable, whereas the real Fabric and
                // Quilt lists also give the mappings entry for the game version and more loader
                // fields such as maven and build.
                JsonArray list = new JsonArray();
                if (versions.containsKey(path.split("/")[3])) {
                    for (String version : loaderVersions) {
                        JsonObject entry = new JsonObject();
                        JsonObject l = new JsonObject();
                        l.addProperty("version", version);
                        l.addProperty("stable", true);
                        entry.add("loader", l);
                        list.add(entry);
                    }
                }
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(list.toString());
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** A loader installer: its version json inherits the published game version (404 for another). */
    private MockResponse installer(String id, String game) throws IOException {
        if (!versions.containsKey(game)) return new MockResponse().setResponseCode(404);
        JsonObject profile = loaderProfile("forge", game, "");
        profile.addProperty("id", id);
        return new MockResponse().setBody(new Buffer().write(jarOf(StandInInstaller.class, profile.toString())));
    }

    private static MockResponse json(JsonObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private JsonObject manifest() throws IOException {
        JsonObject manifest = new JsonObject();
        JsonObject latest = new JsonObject();
        JsonArray list = new JsonArray();
        List<String> ids = new java.util.ArrayList<>(versions.keySet());
        java.util.Collections.reverse(ids);
        for (String id : ids) {
            if (!latest.has("release")) latest.addProperty("release", id);
            // Each entry carries only id, type, url and sha1; entries in the real v2 manifest also
            // give time, releaseTime and complianceLevel.
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("type", versions.get(id));
            entry.addProperty("url", url("v1/packages/" + id + ".json"));
            entry.addProperty("sha1", sha1(version(id).toString().getBytes(StandardCharsets.UTF_8)));
            list.add(entry);
        }
        // latest.snapshot repeats the newest published release, or is empty when nothing is
        // published, whereas the real manifest names the newest snapshot there; only ids passed to
        // publish are listed, and all of them as release.
        latest.addProperty("snapshot", latest.has("release") ? latest.get("release").getAsString() : "");
        manifest.add("latest", latest);
        manifest.add("versions", list);
        return manifest;
    }

    private JsonObject version(String id) throws IOException {
        JsonObject version = new JsonObject();
        version.addProperty("id", id);
        version.addProperty("type", versions.get(id));
        // This releaseTime, the empty libraries list and javaVersion 17 are the same for every id,
        // whereas real version files carry each version's own release time, its library list and
        // the Java version it needs, and also a time field that is absent here.
        version.addProperty("releaseTime", "2024-08-08T12:00:00+00:00");
        version.addProperty("mainClass", StandInGame.class.getName());
        JsonObject arguments = new JsonObject();
        JsonArray game = new JsonArray();
        for (String arg : new String[]{"--username", "${auth_player_name}", "--version", "${version_name}", "--gameDir",
                "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
                "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--userType", "${user_type}"}) {
            game.add(arg);
        }
        JsonObject demo = new JsonObject();
        JsonObject rule = new JsonObject();
        rule.addProperty("action", "allow");
        JsonObject feature = new JsonObject();
        feature.addProperty("is_demo_user", true);
        rule.add("features", feature);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        demo.add("rules", rules);
        demo.addProperty("value", "--demo");
        game.add(demo);
        arguments.add("game", game);
        JsonArray jvm = new JsonArray();
        jvm.add("-Djava.library.path=${natives_directory}");
        jvm.add("-cp");
        jvm.add("${classpath}");
        arguments.add("jvm", jvm);
        version.add("arguments", arguments);
        JsonObject client = new JsonObject();
        client.addProperty("url", url("v1/objects/" + id + ".jar"));
        client.addProperty("sha1", sha1(clientJar));
        client.addProperty("size", clientJar.length);
        JsonObject downloads = new JsonObject();
        downloads.add("client", client);
        version.add("downloads", downloads);
        version.add("libraries", new JsonArray());
        JsonObject index = new JsonObject();
        index.addProperty("id", "empty");
        index.addProperty("url", url("v1/assets/empty.json"));
        index.addProperty("sha1", sha1(assetIndex().toString().getBytes(StandardCharsets.UTF_8)));
        version.add("assetIndex", index);
        version.addProperty("assets", "empty");
        JsonObject java = new JsonObject();
        java.addProperty("component", "java-runtime-delta");
        java.addProperty("majorVersion", 17);
        version.add("javaVersion", java);
        return version;
    }

    private static JsonObject assetIndex() {
        JsonObject index = new JsonObject();
        // No objects are listed, unlike a real asset index, which names each asset with its hash
        // and size.
        index.add("objects", new JsonObject());
        return index;
    }

    private static JsonObject loaderProfile(String loader, String game, String loaderVersion) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", loader + "-loader-" + loaderVersion + "-" + game);
        profile.addProperty("inheritsFrom", game);
        profile.addProperty("type", "release");
        profile.addProperty("mainClass", StandInGame.class.getName());
        profile.add("libraries", new JsonArray());
        return profile;
    }

    /** A tar.xz Java runtime as the launcher installs one: its {@code release} file (the JVM itself is this machine's). */
    public static byte[] runtimeArchive(String javaVersion) throws IOException {
        byte[] release = ("JAVA_VERSION=\"" + javaVersion + "\"\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(bytes))) {
            tar.putArchiveEntry(new TarArchiveEntry("./")); // the root first, as tar packs a folder's "."
            tar.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("release");
            entry.setSize(release.length);
            tar.putArchiveEntry(entry);
            tar.write(release);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }

    /** A jar of that class; with a version json, also runnable ({@code java -jar}) and holding it as version.json. */
    private static byte[] jarOf(Class<?> main, String versionJson) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String name = main.getName().replace('.', '/') + ".class";
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (versionJson != null) manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main.getName());
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest); InputStream in = main.getClassLoader().getResourceAsStream(name)) {
            jar.putNextEntry(new JarEntry(name));
            in.transferTo(jar);
            jar.closeEntry();
            if (versionJson != null) {
                jar.putNextEntry(new JarEntry("version.json"));
                jar.write(versionJson.getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        for (String key : new String[]{"pojav.versionManifest", "pojav.resources", "pojav.meta.fabric", "pojav.meta.quilt",
                "pojav.maven.forge", "pojav.maven.neoforge"}) {
            System.clearProperty(key);
        }
        http.shutdown();
    }
}
