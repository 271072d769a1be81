/*
 * Stand-in for the Java 21 runtime download of the LannoVan launcher (a tar.xz with the runtime's release file).
 */
package stubs.lannovan;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.core.GameFiles;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the Java 21 runtime download of net.lannovan.launcher.LaunchPipeline
 * ({@code releases/download/download_jre21/jre21-android-<arch>.tar.xz}): a tar.xz holding the runtime's {@code release} file
 * ({@link GameFiles#runtimeArchive}). The runtime itself is this machine's java (see the embedded-JVM stand-in).
 */
public final class RuntimeArchive {
    public volatile String javaVersion = "21.0.5";
    /** Archives downloaded so far. */
    public final List<String> downloads = new CopyOnWriteArrayList<>();

    MockResponse handle(String path) throws IOException {
        String prefix = "releases/download/download_jre21/jre21-android-";
        if (!path.startsWith(prefix) || !path.endsWith(".tar.xz")) return new MockResponse().setResponseCode(404);
        String arch = path.substring(prefix.length(), path.length() - ".tar.xz".length());
        downloads.add(arch);
        return new MockResponse().setBody(new Buffer().write(GameFiles.runtimeArchive(javaVersion)));
    }
}
