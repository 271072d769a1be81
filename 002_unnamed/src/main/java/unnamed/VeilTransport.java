/*
 * Opens a TLS connection to one fixed server address and port, trusting only a certificate bundled
 * with the client, then runs a challenge-response login over it and turns failures into
 * user-facing messages. The static credential fields are set by credentials and wiped by
 * clearCredentials. connect needs them set first and sends them with purpose 3, while check takes
 * credentials as arguments and uses purpose 1 or 2. Both paths call openTrustedSocket and then
 * exchangeWithServer, which sends a header, reads a 32-byte nonce, sends a proof with build,
 * device and account fields, and reads back a status and a message. connect routes every failure
 * through failureMessage, which may query a remote clock endpoint over HTTPS.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import veil.security.VeilChallenge;
import veil.security.VeilRuntimeGuard;

/**
 * Socket and credential transport for Veil.
 */
public final class VeilTransport {
    public static final String CONNECTION_FAILURE = "";
    public static final String DISCORD_SUPPORT = "";
    public static final String DEFAULT_CONNECTION_FAILURE = "";
    public static final String RESTARTING = "";

    private static String username;
    private static char[] password;

    /**
     * Clears the earlier credentials before storing a private copy of the array, so the caller may
     * zero its own array afterwards. A null passwordParam throws NullPointerException after the
     * old credentials are already gone.
     */
    public static synchronized void credentials(String name, char[] passwordParam) {
        clearCredentials();
        username = name;
        password = passwordParam.clone();
    }

    /**
     * Zeroes the password array in place before dropping the reference.
     */
    public static synchronized void clearCredentials() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
        password = null;
        username = null;
    }

    public static synchronized boolean hasCredentials() {
        return password != null;
    }
    /**
     * Uses the credentials passed in and leaves the stored ones untouched. The purpose is 1 for
     * the primary device and 2 otherwise. try-with-resources closes the socket in every case, and
     * a server rejection reaches the caller as a plain IOException carrying the server text.
     */
    public static String check(String name, char[] passwordParam, boolean primaryDevice) throws Exception {
        // The results of these two calls are discarded, but an exception from either stops the
        // check before any socket is opened.
        VeilDeviceId.descriptor();
        VeilRuntimeGuard.sealForTransport(Boolean.getBoolean(decodeText("", 733723522 - 1071841426, -1071841426 + 1071841281)));
        InetAddress target = InetAddress.getByName(decodeText("", 956738214 - 618669885, 1755915616 ^ 1755915691));
        // openTrustedSocket rejects every address other than its single allowed one, so target
        // must resolve to exactly that address.
        try (SSLSocket socket = openTrustedSocket(target, 25565)) {
            return exchangeWithServer(socket, primaryDevice ? 1 : 2,
                    name, passwordParam);
        }
    }

    public static Socket connect(InetAddress address, int port) throws IOException {
        SSLSocket socket = null;
        try {
            // Precondition: credentials must have been stored first, otherwise this fails before
            // any network work.
            if (password == null) {
                throw new IOException(decodeText("", 1981698418 - 1276083818, 327429055 - 327428766));
            }
            VeilDeviceId.descriptor();
            VeilRuntimeGuard.sealForTransport(Boolean.getBoolean(decodeText("", -559072404 - 1618446090, -1618446090 + 1618446127)));
            socket = openTrustedSocket(address, port);
            String authenticated = exchangeWithServer(socket, 3,
                    username, password);
            // The server replies with the authenticated name. Any reply that is not exactly the
            // stored username, compared case-sensitively, counts as a failure.
            if (!authenticated.equals(username)) {
                throw new IOException(decodeText("", 1573035692 - 239252824, 1005882495 - 1005882302));
            }
            // Raises the 15-second handshake read timeout to 30 seconds for the returned socket,
            // which the caller now owns and must close.
            socket.setSoTimeout(30000);
            return socket;
        } catch (Exception failure) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Ignored so that the original failure is reported.
                }
            }
            throw new IOException(failureMessage(failure), failure);
        }
    }

    public static String failureMessage(Throwable error) {
        return failureMessage(error, decodeText("", 1992472017 - 1991226547, 1254219630 - 1254219455));
    }

    /**
     * Order of preference: a recognised server notice in the message, then a network-class failure
     * anywhere in the cause chain, then the raw message, then a fallback text when the message is
     * null.
     */
    static String failureMessage(Throwable error, String remoteClockEndpoint) {
        String server = connectionNotice(error.getMessage());
        if (server != null) {
            return server;
        }
        boolean connection = false;
        // A certificate or peer-verification failure at any depth ends the walk and cancels any
        // earlier network match. For example, a SocketException caused by a CertificateException
        // first sets connection to true, then resets it to false.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof CertificateException || current instanceof SSLPeerUnverifiedException) {
                connection = false;
                break;
            }
            if (current instanceof SocketTimeoutException || current instanceof SocketException
                    || current instanceof UnknownHostException || current instanceof EOFException) {
                connection = true;
            }
            // Stops on an exception that reports itself as its own cause, which would otherwise
            // loop forever.
            if (current.getCause() == current) {
                break;
            }
        }
        if (connection) {
            // Picks one of two network-failure texts, depending on whether the remote clock check
            // passes.
            return isRemoteClockValid(remoteClockEndpoint)
                    ? decodeText("", 1054894225 ^ 1054894289, 1480439480 ^ 1480439469)
                    : decodeText("", 2015990575 - 181096448, 766147342 ^ 766147441);
        }
        return error.getMessage() == null
                ? decodeText("", 0x950ea86d ^ 0x7414ce6e, 978859888 ^ 978859676) : error.getMessage();
    }

    /**
     * Maps a server message containing either of two markers to a fixed notice, and the first
     * check wins. Returns null for a null message or when neither marker is found.
     */
    static String connectionNotice(String serverMessage) {
        if (serverMessage == null) {
            return null;
        }
        if (serverMessage.contains(decodeText("", 1741449705 - 231632306, 744646140 - 744645984))) {
            return decodeText("", 1708355006 ^ 202153422, -640353149 ^ 640353092);
        }
        if (serverMessage.contains(decodeText("", 909414908 ^ 1816333212, 1621382546 ^ 1621382777))) {
            return decodeText("", 1571948036 ^ 1571948000, 2067356169 ^ 2067356164);
        }
        return null;
    }

    // Asks the endpoint for its time in seconds and accepts it when it lies up to 900 seconds ahead of the local clock.
    private static boolean isRemoteClockValid(String endpoint) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(endpoint).openConnection(Proxy.NO_PROXY);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            connection.setUseCaches(false);

            // Rejects any non-200 response, which includes redirects because following is turned
            // off. It also rejects a declared length above 24 bytes. An unknown length of -1
            // passes here and is limited by the read loop.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                    || connection.getContentLength() > (0xa1b4eedb ^ 0xa1b4eec3)) {
                return false;
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                int value;
                while ((value = stream.read()) != -1) {
                    // Checked before each write, so a body of 25 bytes or more fails, the same
                    // limit as the declared-length check.
                    if (response.size() == 24) {
                        return false;
                    }
                    response.write(value);
                }
            }
            String text = new String(response.toByteArray(), StandardCharsets.US_ASCII).trim();
            if (!text.matches(decodeText("", 1795022743 - 1890715483, 645185884 - 645185793))) {
                return false;
            }

            // Worked example: with a local time of 1000 seconds, a reply of 1300 gives an offset
            // of 300 and is accepted. Replies of 1000 or 2000 give offsets of 0 or 1000 and are
            // rejected.
            long offset = Long.parseLong(text) - System.currentTimeMillis() / 1000L;
            return offset > 0 && offset <= 900L;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static SSLSocket openTrustedSocket(InetAddress address, int port) throws Exception {
        // Compares the textual host address, so only that exact address and port 25565 are
        // allowed.
        if (!address.getHostAddress().equals(decodeText("", -196637217 ^ -196671538, -196671555 ^ -196671638)) || port != 25565) {
            throw new IOException(decodeText("", 1723652588 ^ 1723652663, 900007234 ^ 900007157));
        }

        // Trust only the certificate bundled with the client.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Starts from an empty keystore, so the bundled certificate becomes the only trust anchor.
        trustStore.load(null, null);
        try (InputStream input = VeilTransport.class.getResourceAsStream(decodeText("", 473144131 ^ 473144028, 73705225 ^ 73705338))) {
            if (input == null) {
                throw new IOException(decodeText("", 176584037 ^ 176731365, 1934211391 - 1934211192));
            }
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance(decodeText("", 1160061006 + 210378665, -2108717872 - 139343187))
                    .generateCertificate(input);
            // Throws if the bundled certificate is expired or not yet valid, before any connection
            // is attempted.
            certificate.checkValidity();
            trustStore.setCertificateEntry(decodeText("", 2145795331 + 215163710, 1988418350 - 1988418496), certificate);
        }

        TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManager.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance(decodeText("", -1338552911 ^ -1338552622, 1751521093 ^ 1751521063));
        // Passing null key managers means no client certificate is offered.
        sslContext.init(null, trustManager.getTrustManagers(), new SecureRandom());

        Socket raw = new Socket();
        try {
            applyNoDelay(raw);
            // The connection attempt times out after 10 seconds. The 15-second read timeout set
            // next also governs the TLS layer that wraps this socket.
            raw.connect(new InetSocketAddress(address, port), 10000);
            raw.setSoTimeout(15000);
            SSLSocket secure = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(raw, address.getHostAddress(), port, true);
            applyNoDelay(secure);
            SSLParameters parameters = secure.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm(decodeText("", 1557616165 + 1671529915, -1684814293 ^ 1684814202));
            secure.setSSLParameters(parameters);
            secure.setEnabledProtocols(new String[]{decodeText("", 872045565 ^ 1278141361, -2007967462 - 2007967693)});
            // Starting the handshake here makes trust failures surface inside this try, where the
            // catch closes the raw connection.
            secure.startHandshake();
            return secure;
        } catch (Exception failure) {
            raw.close();
            throw failure;
        }
    }

    /**
     * Reads a system property that has a default, applies it as TCP_NODELAY, and throws if the
     * socket does not report the requested value back.
     */
    private static void applyNoDelay(Socket socket) throws SocketException {
        boolean enabled = Boolean.parseBoolean(System.getProperty(
                decodeText("", -1082481447 - 619635166, -559159810 ^ -559159813),
                decodeText("", 0xfd818d88 ^ 0xd7a5ba5c, -110633924 + 110634048)));
        socket.setTcpNoDelay(enabled);
        if (socket.getTcpNoDelay() != enabled) {
            throw new SocketException(decodeText("", 1802404017 ^ 1437209795, 311854609 ^ 311854565));
        }
    }

    private static String exchangeWithServer(SSLSocket socket, int purpose, String name, char[] passwordParam) throws IOException {
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        String build = VeilClientBuild.sha256();
        String deviceId = VeilDeviceId.descriptor();
        byte[] attestation = VeilRuntimeGuard.sealForTransport(Boolean.getBoolean(
                decodeText("", -702138021 + 1761831017, -1790916752 + 1790916745)));
        // Protocol header
        output.writeInt(0x56454C35);
        output.flush();
        // The nonce is 32 bytes. A stream that ends early throws EOFException, which
        // failureMessage treats as a network failure.
        byte[] nonce = new byte[0x139b2f18 ^ 0x139b2f38];
        input.readFully(nonce);
        // The proof is computed over the same values that are then sent, so the field order below
        // must match what the server verifies.
        byte[] proof = VeilChallenge.prove(nonce, purpose, VeilClientBuild.RELEASE, build, deviceId, name, attestation);
        output.writeByte(purpose);
        output.writeLong(VeilClientBuild.RELEASE);
        writeString(output, build);
        writeString(output, deviceId);
        writeString(output, name);
        // The password is framed like writeString, with a 2-byte length followed by UTF-8 bytes,
        // and the byte copy is zeroed right after it is written.
        byte[] passwordBytes = new String(passwordParam).getBytes(StandardCharsets.UTF_8);
        output.writeShort(passwordBytes.length);
        output.write(passwordBytes);
        Arrays.fill(passwordBytes, (byte) 0);
        output.writeShort(proof.length);
        output.write(proof);
        output.flush();

        // The reply is a status byte, then an unsigned 16-bit length capped at 512, then a UTF-8
        // message. A nonzero status throws with the server text, which connectionNotice later
        // inspects.
        int status = input.readUnsignedByte();
        int length = input.readUnsignedShort();
        if (length > 512) {
            throw new IOException(decodeText("", 1766538295 ^ 1766538759, 1884843462 ^ 1884843395));
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        String message = new String(payload, StandardCharsets.UTF_8);
        if (status != 0) {
            throw new IOException(message);
        }
        return message;
    }

    /**
     * Writes a 2-byte big-endian length followed by standard UTF-8 bytes, unlike the modified
     * UTF-8 that writeUTF uses.
     */
    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        output.writeShort(text.length);
        output.write(text);
    }

    /**
     * XORs each character with a mask built from key, salt and index. The mask's low bit is always
     * set, so every character changes. Running the method again with the same key and salt
     * restores the input.
     */
    private static String decodeText(String value, int key, int salt) {
        char[] characters = value.toCharArray();
        for (int index = 0; index < characters.length; index++) {
            int mask = (key ^ (index * salt + 90)) & 0x3fff;
            mask ^= (key >>> ((index & 3) * 4)) & 0xfff;
            characters[index] = (char) (characters[index] ^ (mask | 1));
        }
        return new String(characters);
    }

}
