package stubs.quaravel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for The Veil's web services on loopback HTTPS: the game update server of
 * VeilUpdater/VeilMobileBootstrap (signed manifests under updates/, content-addressed objects/
 * with Range resume), the lite origin of VeilLitePayload (game archive, signed manifest, objects)
 * and the APK update origin of ApkUpdate (signed installer manifest and the APK). Manifests are
 * signed with the project's update key, whose public half ships as /veil/update-public.der.
 */
public final class VeilUpdateServer implements Closeable {
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    /** The client side: trusts this server's certificate. */
    public static final HandshakeCertificates CLIENT = new HandshakeCertificates.Builder()
            .addTrustedCertificate(CERTIFICATE.certificate()).build();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private volatile int cutNextObjects;
    /** Each request as "path" or "path bytes=N-". */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public VeilUpdateServer() throws IOException { this(0); }

    /** Listens on 127.0.0.1:{@code port} (0: any free port). */
    public VeilUpdateServer(int port) throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return answer(request); }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** https://127.0.0.1:port/ : the form of VeilUpdater.BASE. */
    public String base() { return "https://127.0.0.1:" + server.getPort() + "/"; }

    /** https://127.0.0.1:port : the bare origin of lite.properties and ApkUpdate.ORIGIN. */
    public String origin() { return "https://127.0.0.1:" + server.getPort(); }

    public int requests() { return server.getRequestCount(); }

    /** The next {@code count} object answers break off half-way, as a dropped connection does. */
    public void cutNextObjects(int count) { cutNextObjects = count; }

    /** Serves {@code data} at {@code path} (such as /Minecraft-The-Veil-Mobile.zip). */
    public void put(String path, byte[] data) { files.put(path.startsWith("/") ? path : "/" + path, data); }

    /** The lite game archive (placeholder client jars) at /Minecraft-The-Veil-Mobile.zip; returns its bytes. */
    public byte[] publishArchive() throws IOException {
        try (InputStream in = VeilUpdateServer.class.getResourceAsStream("/stubs/quaravel/Minecraft-The-Veil-Mobile.zip")) {
            byte[] archive = in.readAllBytes();
            put("/Minecraft-The-Veil-Mobile.zip", archive);
            return archive;
        }
    }

    public void remove(String path) { files.remove(path.startsWith("/") ? path : "/" + path); }

    /**
     * Publishes a signed update manifest (THE-VEIL-UPDATE-1) at updates/&lt;platform&gt;.manifest
     * listing {@code content} (path to bytes), whose bytes are served as objects/&lt;sha256&gt;.
     * Returns the envelope.
     */
    public byte[] publish(long release, String version, String platform, long published, long expires, Map<String, byte[]> content) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("format", "1");
        properties.setProperty("release", Long.toString(release));
        properties.setProperty("version", version);
        properties.setProperty("platform", platform);
        properties.setProperty("published", Long.toString(published));
        properties.setProperty("expires", Long.toString(expires));
        properties.setProperty("notes", Base64.getEncoder().encodeToString(("Release " + version).getBytes(StandardCharsets.UTF_8)));
        properties.setProperty("count", Integer.toString(content.size()));
        int index = 0;
        for (Map.Entry<String, byte[]> file : content.entrySet()) {
            String hash = sha256(file.getValue());
            objects.put(hash, file.getValue());
            properties.setProperty("file." + index + ".path", file.getKey());
            properties.setProperty("file." + index + ".sha256", hash);
            properties.setProperty("file." + index++ + ".size", Integer.toString(file.getValue().length));
        }
        byte[] envelope = envelope("THE-VEIL-UPDATE-1", properties);
        put("updates/" + ("windows-x64".equals(platform) ? "stable" : platform) + ".manifest", envelope);
        return envelope;
    }

    /** Publishes the signed installer manifest (THE-VEIL-APK-1) and the APK it names. */
    public byte[] publishApk(int release, String version, byte[] apk, String codeHash) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("release", Integer.toString(release));
        properties.setProperty("version", version);
        properties.setProperty("sha256", sha256(apk));
        properties.setProperty("size", Integer.toString(apk.length));
        properties.setProperty("path", "/Minecraft-The-Veil-Android.apk");
        if (codeHash != null) properties.setProperty("code.sha256", codeHash);
        byte[] envelope = envelope("THE-VEIL-APK-1", properties);
        put("/updates/android-installer.manifest", envelope);
        put("/Minecraft-The-Veil-Android.apk", apk);
        return envelope;
    }

    /** Three lines: header, Base64 payload, Base64 SHA256withRSA signature made with the update key. */
    public static byte[] envelope(String header, Properties properties) throws Exception {
        StringWriter text = new StringWriter();
        properties.store(text, null);
        byte[] payload = text.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey());
        signature.update(payload);
        Base64.Encoder base64 = Base64.getEncoder();
        return (header + "\n" + base64.encodeToString(payload) + "\n" + base64.encodeToString(signature.sign()) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    static PrivateKey privateKey() throws Exception {
        try (InputStream in = VeilUpdateServer.class.getResourceAsStream("/stubs/quaravel/update-private.der")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes.toByteArray()));
        }
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A client socket factory that trusts this server, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public static SSLSocketFactory trust() { return CLIENT.sslSocketFactory(); }

    /** Writes a PKCS12 trust store (password "changeit") for a child JVM's -Djavax.net.ssl.trustStore. */
    public static void writeTrustStore(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("veil-stand-in", CERTIFICATE.certificate());
        try (FileOutputStream out = new FileOutputStream(file.toFile())) { store.store(out, "changeit".toCharArray()); }
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath().replaceFirst("\\?.*", "");
        String range = request.getHeader("Range");
        log.add(range == null ? path : path + " " + range);
        byte[] body = path.startsWith("/objects/") ? objects.get(path.substring("/objects/".length())) : files.get(path);
        if (!"GET".equals(request.getMethod()) || body == null) return new MockResponse().setResponseCode(404);
        MockResponse response = new MockResponse();
        if (range != null && range.matches("bytes=\\d+-")) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            if (start >= body.length) return response.setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, start, body.length);
        }
        response.setBody(new Buffer().write(body));
        if (path.startsWith("/objects/") && cutNextObjects > 0) {
            cutNextObjects--;
            response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        return response;
    }

    @Override public void close() throws IOException { server.shutdown(); }

    /**
     * For a start by hand: VeilUpdateServer PORT TRUSTSTORE serves the lite archive and its files
     * as the signed mobile release 73 on 127.0.0.1:PORT and writes the client trust store.
     */
    public static void main(String[] args) throws Exception {
        VeilUpdateServer server = new VeilUpdateServer(Integer.parseInt(args[0]));
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(server.publishArchive()))) {
            for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) files.put(entry.getName().substring("the-veil/".length()), zip.readAllBytes());
        }
        long now = System.currentTimeMillis() / 1000;
        server.publish(73, "1.0.73", "mobile", now - 60, now + 30 * 86_400L, files);
        writeTrustStore(java.nio.file.Paths.get(args[1]));
        System.out.println("The Veil update stand-in: " + server.base());
        Thread.currentThread().join();
    }
}
