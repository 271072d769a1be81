/*
 * Drives DiscordPresence through two pipes, with End playing the Discord side. The connector gives
 * the client a transport over those pipes. The test then reads each frame the client sends and
 * writes the replies: handshake, READY, the menu activity, a ping, then the server activity and
 * its clearing. Every read blocks until the client has written, so frames are checked in the order
 * they are sent.
 */
package veil.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Discord presence over its IPC frames, with the Discord end played by the test. */
public class DiscordPresenceTest {
    /**
     * A frame is an 8-byte header followed by a UTF-8 JSON body; the operation sits in byte 0 and
     * the body length is a little-endian int in bytes 4 to 7.
     */
    private static final class End {
        final PipedInputStream fromClient = new PipedInputStream(65536);
        final PipedOutputStream toClient = new PipedOutputStream();

        /**
         * Operation of the last frame read, kept for the assertions that follow read.
         */
        int operation;
        String read() throws IOException {
            DataInputStream in = new DataInputStream(fromClient);
            byte[] head = new byte[8];
            in.readFully(head);
            operation = head[0] & 0xff;
            int length = (head[4] & 0xff) | (head[5] & 0xff) << 8 | (head[6] & 0xff) << 16 | (head[7] & 0xff) << 24;
            byte[] body = new byte[length];
            in.readFully(body);
            return new String(body, StandardCharsets.UTF_8);
        }

        void write(int operation, String text) throws IOException {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[8 + body.length];
            frame[0] = (byte) operation;
            // Only the two low length bytes are set, which covers bodies up to 65,535 bytes; the
            // test's replies are far shorter.
            frame[4] = (byte) body.length;
            frame[5] = (byte) (body.length >> 8);
            System.arraycopy(body, 0, frame, 8, body.length);
            toClient.write(frame);
            toClient.flush();
        }
    }

    @Test public void handshakeThenMenuThenServerActivity() throws Exception {
        final End discord = new End();
        // Each pipe pair is connected once here, and the 64 KiB buffers let the client write a
        // whole frame without waiting for the reader.
        final PipedOutputStream clientOut = new PipedOutputStream(discord.fromClient);
        final PipedInputStream clientIn = new PipedInputStream(discord.toClient, 65536);
        // The second argument turns up again as large_image in the activity frames.
        DiscordPresence presence = new DiscordPresence("123456789012345678", "veil", new DiscordPresence.Connector() {
            @Override public DiscordPresence.Transport open() {
                return new DiscordPresence.Transport() {
                    @Override public InputStream input() { return clientIn; }
                    @Override public OutputStream output() { return clientOut; }
                    // Closing does nothing, so the pipes stay usable until the test ends.
                    @Override public void close() {}
                };
            }
        });
        presence.menu();
        assertEquals("{\"v\":1,\"client_id\":\"123456789012345678\"}", discord.read());
        assertEquals(0, discord.operation);
        // Operation 1 carrying a READY dispatch answers the handshake, and the activity is
        // expected as the very next frame.
        discord.write(1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\"}");
        String menu = discord.read();
        assertEquals(1, discord.operation);
        assertTrue(menu, menu.contains("\"cmd\":\"SET_ACTIVITY\"") && menu.contains("В главном меню") && menu.contains("\"large_image\":\"veil\""));
        // Operation 3 is a ping; the client must echo the body unchanged as operation 4.
        discord.write(3, "{\"n\":1}");
        assertEquals("{\"n\":1}", discord.read());
        assertEquals("a ping is answered with a pong", 4, discord.operation);
        presence.playing(true);
        assertTrue(discord.read().contains("На сервере вечного тумана"));
        presence.playing(false);
        assertTrue("leaving clears the activity", discord.read().contains("\"activity\":null"));
        presence.stop();
    }

    @Test(expected = IllegalArgumentException.class)
    public void anApplicationIdIsDigitsOnly() {
        // The constructor itself must refuse; this id has five digits where the working one has
        // eighteen.
        new DiscordPresence("12345", "", null);
    }
}
