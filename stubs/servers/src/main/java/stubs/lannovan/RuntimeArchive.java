package stubs.lannovan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the Java 21 runtime download of net.lannovan.launcher.LaunchPipeline
 * ({@code releases/download/download_jre21/jre21-android-<arch>.tar.xz}): a tar.xz holding the runtime's {@code release} file
 * for the asked architecture. The runtime itself is this machine's java (see the embedded-JVM stand-in).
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
        byte[] release = ("JAVA_VERSION=\"" + javaVersion + "\"\nOS_ARCH=\"" + arch + "\"\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(bytes))) {
            TarArchiveEntry entry = new TarArchiveEntry("release");
            entry.setSize(release.length);
            tar.putArchiveEntry(entry);
            tar.write(release);
            tar.closeArchiveEntry();
        }
        return new MockResponse().setBody(new Buffer().write(bytes.toByteArray()));
    }
}
