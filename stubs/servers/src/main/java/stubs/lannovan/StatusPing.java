/*
 * Stand-in for the LannoVan game server's status answer (Server List Ping); the game itself isn't served.
 */
package stubs.lannovan;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the LannoVan game server's status answer (Server List Ping, read by net.lannovan.launcher.ServerPing): handshake,
 * status request → status JSON with its own version, players and description; ping → pong. The game itself isn't served.
 */
public final class StatusPing implements Closeable {
    private final ServerSocket socket;
    public volatile int online;
    public volatile int max = 100;
    public volatile String motd = "LannoVan";

    public StatusPing(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                // Clients are answered one at a time on this one thread, so a client that stalls
                // holds up the next until the five-second read timeout ends it, whereas a
                // Minecraft server serves its connections side by side.
                try (Socket client = socket.accept()) {
                    client.setSoTimeout(5000);
                    answer(client);
                } catch (IOException ignored) {
                    // a client that breaks off; the next one is served
                }
            }
        }, "lannovan-status-ping");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return socket.getLocalPort(); }

    private void answer(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        boolean status = false;
        while (true) {
            int length = readVarInt(in);
            byte[] packet = new byte[length];
            in.readFully(packet);
            DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(packet));
            int id = readVarInt(body);
            if (!status) {
                // handshake: protocol, host, port, next state 1 = status
                readVarInt(body);
                body.skipBytes(readVarInt(body) + 2);
                // A handshake asking for any next state other than status (login asks for 2) just
                // ends the connection here, where a Minecraft server would go on to log the client
                // in.
                if (id != 0 || readVarInt(body) != 1) return;
                status = true;
            } else if (id == 0) {
                JsonObject json = new JsonObject();
                JsonObject version = new JsonObject();
                version.addProperty("name", "1.21.1");
                version.addProperty("protocol", 767);
                json.add("version", version);
                JsonObject players = new JsonObject();
                players.addProperty("online", online);
                players.addProperty("max", max);
                json.add("players", players);
                JsonObject description = new JsonObject();
                description.addProperty("text", motd);
                json.add("description", description);
                byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                writeVarInt(reply, 0);
                writeVarInt(reply, text.length);
                reply.write(text);
                send(out, reply);
            } else if (id == 1) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                writeVarInt(reply, 1);
                reply.write(packet, packet.length - 8, 8);
                send(out, reply);
                return;
            }
        }
    }

    private static void send(OutputStream out, ByteArrayOutputStream packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.size());
        packet.writeTo(framed);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            value |= (b & 0x7f) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        do {
            int part = value & 0x7f;
            value >>>= 7;
            if (value != 0) part |= 0x80;
            out.write(part);
        } while (value != 0);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
