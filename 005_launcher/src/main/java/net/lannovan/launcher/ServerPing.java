/*
 * Queries a Minecraft server's status with the Server List Ping exchange and reports player
 * counts, version name, message of the day and elapsed time. ping connects, sends a handshake and
 * an empty status request, each framed by packet, then reads the length-prefixed JSON reply with
 * readVarInt and fills a Result. Any failure, including timeouts and malformed JSON, yields a
 * Result with online false.
 */
package net.lannovan.launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Vanilla Minecraft Server List Ping used for informational server status. */
public final class ServerPing {
    private ServerPing() { }

    public static final class Result {
        public boolean online;
        public int players;
        public int max;
        public String version = "";
        public String motd = "";
        public long latency;
    }

    /**
     * Writes 7 bits per byte, low group first, with the high bit set while more bytes follow. The
     * unsigned shift makes negatives take five bytes, so -1 becomes ff ff ff ff 0f.
     */
    private static void varInt(ByteArrayOutputStream out, int value) {
        do {
            int temporary = value & 0x7f;
            value >>>= 7;
            if (value != 0) temporary |= 0x80;
            out.write(temporary);
        } while (value != 0);
    }

    /**
     * Reads up to five bytes, so ac 02 gives 0x2c + (2 << 7) = 300. A closed stream or a fifth
     * byte with its high bit set throws.
     */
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

    /**
     * Frames a packet as a VarInt length covering the id plus the body, followed by both. Id 0
     * with an empty body gives 01 00.
     */
    private static byte[] packet(int id, byte[] body) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        varInt(content, id);
        content.write(body, 0, body.length);
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        varInt(framed, content.size());
        byte[] c = content.toByteArray();
        framed.write(c, 0, c.length);
        return framed.toByteArray();
    }

    /**
     * Flattens a chat component. A string is returned as is, and an object gives its text followed
     * by its extra children, recursively and in order.
     */
    private static String motdText(Object value) {
        if (value == null) return "";
        if (value instanceof String) return (String) value;
        if (!(value instanceof JSONObject)) return "";
        JSONObject object = (JSONObject) value;
        StringBuilder text = new StringBuilder(object.optString("text", ""));
        JSONArray extra = object.optJSONArray("extra");
        for (int i = 0; extra != null && i < extra.length(); i++) text.append(motdText(extra.opt(i)));
        return text.toString();
    }

    public static Result ping(String host, int port, int timeoutMillis) {
        Result result = new Result();
        if (host == null || host.isEmpty()) return result;
        // Timing starts before connect, so latency includes connection setup.
        long started = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            // The same timeout bounds each read, so a silent server ends in an exception instead
            // of blocking.
            socket.setSoTimeout(timeoutMillis);
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            varInt(handshake, -1);
            byte[] h = host.getBytes(StandardCharsets.UTF_8);
            varInt(handshake, h.length);
            handshake.write(h, 0, h.length);
            // The port is written as two big-endian bytes.
            handshake.write((port >> 8) & 255);
            handshake.write(port & 255);
            // Next state 1 asks for status rather than login.
            varInt(handshake, 1);
            OutputStream out = socket.getOutputStream();
            out.write(packet(0, handshake.toByteArray()));
            out.write(packet(0, new byte[0]));
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The frame length and packet id are read but not checked. The third VarInt is the
            // JSON string's byte length.
            readVarInt(in); // status packet framing length
            readVarInt(in); // packet id 0x00
            int length = readVarInt(in);
            // Lengths outside 1 byte to 2 MiB are rejected before the buffer is allocated.
            if (length <= 0 || length > (1 << 21)) throw new IOException("bad status");
            byte[] raw = new byte[length];
            in.readFully(raw);
            JSONObject status = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONObject players = status.optJSONObject("players");
            result.online = true;
            // A missing players object leaves both counts at 0.
            result.players = players != null ? players.optInt("online", 0) : 0;
            result.max = players != null ? players.optInt("max", 0) : 0;
            JSONObject version = status.optJSONObject("version");
            result.version = version != null ? version.optString("name", "") : "";
            result.motd = motdText(status.opt("description"));
            result.latency = System.currentTimeMillis() - started;
        } catch (Exception ignored) {
            result.online = false;
        }
        return result;
    }
}
