/*
 * Starts the desktop client. It takes the username from the first argument or a default, and
 * checks it against a pattern. It then takes an exclusive file lock under the code's folder, runs
 * the asset, install and runtime checks, and reads a password from standard input for
 * VeilTransport. Last, it points Minecraft's static directory field at a game folder and starts
 * GameClient on its own thread inside an AWT frame.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

import veil.security.VeilRuntimeGuard;

public final class VeilGame {
    /**
     * These are static so the channel and its lock stay reachable after main returns; closing the
     * channel would release the lock.
     */
    private static FileChannel gameChannel;
    private static FileLock gameLock;

    public static void main(String[] arguments) throws Exception {
        String username = arguments.length > 0 ? arguments[0] : decryptString("", -2007996431 + 594868744, 300578795 - 300578676);
        if (!username.matches(decryptString("", -1482400964 - 87778400, 0x66f3cfac ^ 0x66f3cfc1)))
            throw new IllegalArgumentException(decryptString("", 1168744956 - 1307577543, 1177536407 - 1177536190));
        // The root is the folder holding the jar or class directory this class was loaded from.
        File root = new File(VeilGame.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        Path lockDirectory = new File(root, decryptString("", 0x7a6415bb ^ 0xb14d1d1, -1778664361 + 1778664604)).toPath();
        Files.createDirectories(lockDirectory);
        gameChannel = FileChannel.open(lockDirectory.resolve(decryptString("", 0x2d61fdeb ^ 0xaabf8610, 1392032080 - 1392031905)), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // tryLock never waits: it returns null when another program already holds the lock, and
        // the next line turns that into an IOException.
        gameLock = gameChannel.tryLock();
        if (gameLock == null) throw new IOException(decryptString("", 886550332 - 2040628961, -250789266 + 250789441));
        if (Boolean.getBoolean(decryptString("", 0xd9ebb3c ^ 0xcd5ee0d6, 0x21bfd293 ^ 0x21bfd248)))
            throw new IOException(decryptString("", -718285278 + 1991073047, -555462287 + 555462394));
        VeilAssets.verify(root);
        verifyInstalledClient(root);
        VeilRuntimeGuard.verifyDesktopRuntime(root);
        VeilRuntimeGuard.startWatchdog(root, false);
        char[] password;
        // readUTF expects a two-byte length and then modified UTF-8 bytes, so the caller must
        // write the password in that form. The try block also closes System.in.
        try (DataInputStream reader = new DataInputStream(System.in)) {
            password = reader.readUTF().toCharArray();
        }
        VeilTransport.credentials(username, password);
        Arrays.fill(password, '\0');
        File gameDirectory = new File(root, decryptString("", 0x32982914 ^ 0x218fd30e, 1795517879 - 1795517834));
        gameDirectory.mkdirs();
        Field directoryField = Minecraft.class.getDeclaredField(decryptString("", 0xe8f1d553 ^ 0xc3672666, 602284238 - 602284129));
        directoryField.setAccessible(true);
        // A null target works only because the field is static.
        directoryField.set(null, gameDirectory);
        Frame frame = new Frame(decryptString("", 0xe0d00907 ^ 0xeca3df0c, 1929000866 - 1929000725));
        frame.setIconImage(VeilArtwork.icon());
        Canvas canvas = new Canvas();
        canvas.setPreferredSize(new Dimension(1280, 720));
        frame.setLayout(new BorderLayout());
        frame.add(canvas, decryptString("", -1961086770 - 622825636, 0x26603824 ^ 0x26603813));
        frame.pack();
        frame.setMinimumSize(new Dimension(854, 480));
        frame.setLocationRelativeTo(null);
        GameClient client = new GameClient(frame, canvas, null, 1280, 720, false, frame);
        client.l = decryptString("", 1862453829 - 1255579091, 14604244 - 14604113);
        client.k = new gr(username, decryptString("", 0xce11fbe8 ^ 0x40d3c11c, -1057359849 + 1057359900));
        Thread thread = new Thread(client, decryptString("", 0x86d0395 ^ 0x9fe58c27, 0x85b2fb22 ^ 0x85b2fbbb));
        frame.addWindowListener(new ClientWindowListener(client, thread));
        frame.setVisible(true);
        thread.start();
    }

    private static void verifyInstalledClient(File root) throws Exception {
        Path base = root.toPath().toRealPath();
        Path releaseFile = base.resolve(decryptString("", -1005841457 + 931063078, 970887941 - 970887896)).resolve(decryptString("", -1245664531 - 147304391, 0x8c1dc8d3 ^ 0x8c1dc82a));
        // Without a release file the check is skipped and startup goes on.
        if (!Files.isRegularFile(releaseFile)) return;
        VeilUpdater.Release stored = VeilUpdater.parse(Files.readAllBytes(releaseFile), VeilUpdater.key(), 3L, false);
        VeilUpdater.requirePlatform(stored);
        // Any reported difference between the installed files and the stored release stops
        // startup.
        if (!VeilUpdater.changes(base, stored).isEmpty())
            throw new IOException(decryptString("", 166695629 - 592782683, 994614736 - 994614513));
    }

    /** XOR-decodes a string constant. */
    private static String decryptString(String encoded, int seed, int step) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with a 14-bit key mixed from seed and position, and with a
            // 12-bit slice of seed chosen by i mod 4. The | 1 always flips the lowest bit. For
            // seed 0 and step 1, i = 0 gives key 90 and mask 0, so the character is XORed with 91.
            int key = (seed ^ (i * step + 90)) & 0x3FFF;
            int mask = (seed >>> ((i & 3) * 4)) & 0xFFF;
            chars[i] ^= (key ^ mask) | 1;
        }
        return new String(chars);
    }
}
