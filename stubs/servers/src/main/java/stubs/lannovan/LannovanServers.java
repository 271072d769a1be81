/*
 * Stand-in for the LannoVan launcher's web side on loopback: one HTTP server for its API, patch host and
 * Java runtime download, and its game server's status ping.
 */
package stubs.lannovan;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the web side of the LannoVan launcher (net.lannovan.launcher) on loopback: one HTTP server on
 * {@link #HTTP_PORT} (the apiBase in assets/lannovan/launcher.config.json) with the launcher API under {@code api/}, the patch
 * host under {@code patch/} and the Java runtime download under {@code runtime/}; and the game server's status ping on
 * {@link #PING_PORT}. Game files and loader metadata come from the core's stand-in, stubs.core.GameFiles. {@link #main} runs
 * both until stopped.
 */
public final class LannovanServers implements Closeable {
    public static final int HTTP_PORT = 18405;
    public static final int PING_PORT = 18406;

    public final LauncherApi api = new LauncherApi();
    public final PatchHost patch = new PatchHost();
    public final RuntimeArchive runtime = new RuntimeArchive();
    public final StatusPing ping;
    private final MockWebServer http = new MockWebServer();

    public LannovanServers() throws IOException {
        ping = new StatusPing(PING_PORT);
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = String.join("/", request.getRequestUrl().pathSegments());
                int slash = path.indexOf('/');
                String area = slash < 0 ? path : path.substring(0, slash);
                String rest = slash < 0 ? "" : path.substring(slash + 1);
                try {
                    switch (area) {
                        case "api": return api.handle(request, rest);
                        case "patch": return patch.handle(rest);
                        case "runtime": return runtime.handle(rest);
                        default: return new MockResponse().setResponseCode(404);
                    }
                } catch (IOException | RuntimeException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        try {
            http.start(InetAddress.getByName("127.0.0.1"), HTTP_PORT);
        } catch (IOException busy) {
            ping.close(); // the ping port is free again for the next try
            throw busy;
        }

        String base = base();
        JsonObject server = new JsonObject();
        server.addProperty("name", "LannoVan");
        server.addProperty("host", "127.0.0.1");
        server.addProperty("port", PING_PORT);
        api.content.add("server", server);
        JsonObject minecraft = new JsonObject();
        minecraft.addProperty("version", "1.21.1");
        minecraft.addProperty("loader", "fabric");
        minecraft.addProperty("language", "th_th");
        api.content.add("minecraft", minecraft);
        JsonObject patchRef = new JsonObject();
        patchRef.addProperty("manifest", base + "patch/manifest.json");
        api.content.add("patch", patchRef);
        JsonObject anticheat = new JsonObject();
        anticheat.addProperty("packPolicy", "scan");
        api.content.add("anticheat", anticheat);
    }

    /** "http://127.0.0.1:18405/" */
    public String base() {
        return "http://127.0.0.1:" + http.getPort() + "/";
    }

    /** Value for the launcher's system property lannovan.runtimeBase. */
    public String runtimeBase() {
        return base() + "runtime";
    }

    @Override
    public void close() throws IOException {
        ping.close();
        http.shutdown();
    }

    public static void main(String[] args) throws Exception {
        LannovanServers servers = new LannovanServers();
        stubs.core.GameFiles files = new stubs.core.GameFiles();
        files.publish("1.21.1");
        System.out.println("LannoVan stand-ins: " + servers.base() + " (api/, patch/, runtime/), status ping 127.0.0.1:" + PING_PORT
                + "; the launcher takes -Dlannovan.runtimeBase=" + servers.runtimeBase() + " -Dpojav.meta.fabric=" + files.url("fabric")
                + " -Dpojav.versionManifest=" + files.url("mc/game/version_manifest_v2.json") + " -Dpojav.resources=" + files.url("resources"));
        Thread.currentThread().join();
    }
}
