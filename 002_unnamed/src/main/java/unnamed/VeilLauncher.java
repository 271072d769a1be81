/*
 * Shows a fixed-layout login and registration window and checks the entered name and password. On
 * success, a worker thread verifies assets, checks the credentials through VeilTransport, saves
 * them to a settings file and runs the game client as a child process. The panel paints a cached
 * VeilArtwork page stretched to its size. Components and click areas are placed in 1600-unit
 * design coordinates scaled by the panel width. The busy flag is set on the event thread and
 * cleared only by tasks posted back to it; while it is set, repeat launches and mode toggles are
 * blocked. main runs startup checks and an optional dependency self-check, may hand off to an
 * updater or a migration, and otherwise holds a file lock before building the window.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import veil.security.VeilRuntimeGuard;

public final class VeilLauncher extends JPanel
{
    /**
     * Copied from VeilClientBuild so the window title, the version label and the startup output
     * all print the same value.
     */
    public static final String CLIENT_VERSION = VeilClientBuild.VERSION;
    /**
     * Launcher directory; the settings file, the log directory, the client working directory and
     * the class and module paths are all resolved against it.
     */
    private final File root;
    /**
     * Loaded once in the constructor and rewritten whole by remember, so keys that remember does
     * not touch survive between launches.
     */
    private final Properties settings = new Properties();
    private final JTextField name = new JTextField();
    private final JPasswordField password = new JPasswordField();
    private final JPasswordField confirmation = new JPasswordField();
    private final JLabel status = new JLabel(decode("", 1072920458 + 1315911573, 0x5ab50c70 ^ 0x5ab50ce9));
    private final JLabel version;
    private final JFrame frame;
    /**
     * Cached full-size artwork; setting it to null makes the next paintComponent rebuild it, which
     * the hover handler, the mode toggle and the timer rely on.
     */
    private BufferedImage page;
    private boolean hover;
    private boolean busy;
    /**
     * Registration mode: shows the confirmation field and moves the launch button, the mode link
     * and the status row further down.
     */
    private boolean register;
    private static final Color WARNING = new Color(255, 85, 85);
    /**
     * Ratio of the panel width to the 1600-unit design width; it stays 1 until the first doLayout,
     * so hit tests before layout use raw pixels.
     */
    private double scale = 1;

    static
    {
        // Runs once when the class loads, before any component exists, so the warning colour is
        // registered ahead of the first UI use.
        UIManager.put(decode("", 0x7031d2f3 ^ 0xd5e74b75, 0x2ee8be62 ^ 0x2ee8be91), WARNING);
    }

    private void notice(String message, boolean failed)
    {
        // Failures show in the warning red, other notices in the muted colour.
        status.setForeground(failed ? WARNING : VeilArtwork.MUTED);
        status.setText(decode("", 0xe97dd639 ^ 0x17ec750e, 1945749672 - 1945749489)
            + message.replace(decode("", 836065160 - 1389425504, 920016865 - 920016680), decode("", 0x224c510f ^ 0x756a4c36, -355217550 + 355217629))
            .replace(decode("", -1792796898 + 1238521981, 0xdec5b32d ^ 0xdec5b31c), decode("", -1813164302 - 1006594414, 0x34ca77a7 ^ 0x34ca7770))
            .replace(decode("", 0x77c8abef ^ 0x6d565e4f, 1265721782 - 1265721573), decode("", 141598216 + 635236352, 0x67173d09 ^ 0x67173db2))
            .replace(decode("", 0xd0058fd9 ^ 0xe8ce5da3, 1275894027 - 1275893900), decode("", 0xf2001f15 ^ 0x909e04db, 930578838 - 930578825))
            + decode("", -1793973158 - 1826065800, -979256030 + 979256271));
        // The label text is wrapped and has four substrings replaced, so the tooltip keeps the
        // unaltered message.
        status.setToolTipText(message);
    }

    /**
     * Throws if a settings file exists but cannot be read; everything else is set up before the
     * frame becomes visible and the repaint timer starts.
     */
    public VeilLauncher(final File root) throws Exception
    {
        this.version = new JLabel(decode("", 836023354 - 1858790842, 0x95edc7e5 ^ 0x95edc760) + VeilLauncher.CLIENT_VERSION);
        this.frame = new JFrame(decode("", 0xbadee5d2 ^ 0x840f9624, -410643188 + 410643303) + VeilLauncher.CLIENT_VERSION);
        this.root = root;
        final File support = new File(this.root, decode("", 0x99788576 ^ 0xa4f5c8e0, -1977558273 + 1977558494));
        // A missing settings file is not an error; the fields then take the default values passed
        // to getProperty.
        if (support.isFile())
        {
            try (final InputStream raw = new FileInputStream(support))
            {
                this.settings.load(raw);
            }
        }
        // With a null layout, positions come only from doLayout, which runs once pack has sized
        // the frame.
        this.setLayout(null);
        // With a 1120-pixel width, doLayout computes scale 1120 / 1600 = 0.7, and it stays there
        // because the frame is not resizable.
        this.setPreferredSize(new Dimension(1120, 630));
        this.name.setText(this.settings.getProperty(decode("", 1445638067 + 133723884, -1302919311 + 1302919320), decode("", -1798314008, 135)));
        final String savedPassword = this.settings.getProperty(decode("", -61045795 + 1639724262, 0x445f67c6 ^ 0x445f67e7), decode("", 513504647, 177));
        // A stored password is restored only within 12 to 64 characters, the same bounds launch
        // enforces; anything else leaves the field empty.
        if (savedPassword.length() >= 12 && savedPassword.length() <= 64)
        {
            this.password.setText(savedPassword);
        }
        this.name.setBackground(new Color(13, 21, 18));
        this.name.setForeground(VeilArtwork.INK);
        this.name.setCaretColor(VeilArtwork.INK);
        this.name.setBorder(new CompoundBorder(new LineBorder(new Color(80, 96, 79), 1), new EmptyBorder(4, 13, 4, 13)));
        this.name.setToolTipText(decode("", 0x66f24d81 ^ 0xcd9465a3, -64468753 + 64468878));
        // Both password fields get the same styling, and pressing Enter in either one calls
        // launch, as the name field also does.
        for (final JPasswordField field : new JPasswordField[]{this.password, this.confirmation})
        {
            field.setBackground(new Color(13, 21, 18));
            field.setForeground(VeilArtwork.INK);
            field.setCaretColor(VeilArtwork.INK);
            field.setBorder(new CompoundBorder(new LineBorder(new Color(80, 96, 79), 1), new EmptyBorder(4, 13, 4, 13)));
            field.setToolTipText(decode("", 0x4083fea4 ^ 0x97e71fe0, 0x82c11528 ^ 0x82c115c5));
            field.addActionListener(event -> this.launch());
        }
        this.confirmation.setVisible(false);
        this.status.setForeground(VeilArtwork.MUTED);
        this.version.setForeground(VeilArtwork.MUTED);
        this.version.setHorizontalAlignment(SwingConstants.RIGHT);
        this.add(this.name);
        this.add(this.password);
        this.add(this.confirmation);
        this.add(this.status);
        this.add(this.version);
        this.name.addActionListener(event -> this.launch());
        this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(final java.awt.event.MouseEvent event)
            {
                final boolean over = VeilLauncher.this.overLaunch(event.getX(), event.getY());
                // The cached page is dropped only when the hover state flips, so moving inside the
                // button does not rebuild the artwork on every event.
                if (over != VeilLauncher.this.hover)
                {
                    VeilLauncher.this.hover = over;
                    VeilLauncher.this.page = null;
                    VeilLauncher.this.repaint();
                }
                VeilLauncher.this.setCursor(java.awt.Cursor.getPredefinedCursor(over || VeilLauncher.this.overModeLink(event.getX(), event.getY()) ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
            }
        });
        this.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked(final java.awt.event.MouseEvent event)
            {
                // Only left clicks act, and none act while a launch runs, so the mode cannot
                // change under a worker thread.
                if (event.getButton() == java.awt.event.MouseEvent.BUTTON1 && !VeilLauncher.this.busy)
                {
                    if (VeilLauncher.this.overModeLink(event.getX(), event.getY()))
                    {
                        // Toggling the mode resets the status text and re-runs layout, because the
                        // status row moves. It also drops the page, because the artwork is drawn
                        // with the register flag.
                        VeilLauncher.this.register = !VeilLauncher.this.register;
                        VeilLauncher.this.confirmation.setVisible(VeilLauncher.this.register);
                        VeilLauncher.this.status.setText(unmask("", 0x9cd409d6 ^ 0xe1231f93, 1867216330 - 1867216081));
                        VeilLauncher.this.doLayout();
                        VeilLauncher.this.page = null;
                        VeilLauncher.this.repaint();
                    }
                    else if (VeilLauncher.this.overLaunch(event.getX(), event.getY()))
                    {
                        VeilLauncher.this.launch();
                    }
                }
            }

            // Reverses the per-character XOR masking applied to embedded strings.
            private static String unmask(String text, int key, int step)
            {
                char[] chars = text.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    // The mask is the XOR of a key-and-index term limited to 0x3fff and a shifted
                    // key term limited to 0xfff, with its low bit forced to 1; it is therefore
                    // never zero and changes every character.
                    chars[index] ^= (key ^ index * step + 90) & 0x3fff ^ key >>> (index & 3) * 4 & 0xfff | 1;
                }
                return new String(chars);
            }
        });
        // Closing the window ends the JVM, which also releases the instance lock held in the
        // static fields.
        this.frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.frame.setIconImage(VeilArtwork.icon());
        this.frame.setContentPane(this);
        this.frame.pack();
        this.frame.setResizable(false);
        this.frame.setLocationRelativeTo(null);
        this.frame.setVisible(true);
        // Every 83 ms, roughly 12 times a second, the cached page is dropped and repainted while
        // the frame is visible; the timer keeps firing while the frame is hidden but does nothing.
        new Timer(83, event ->
        {
            if (this.frame.isVisible())
            {
                this.page = null;
                this.repaint();
            }
        }).start();
        this.name.requestFocusInWindow();
    }

    /**
     * Saves the name returned by the credential check, not the typed one, along with the password,
     * and removes one other key before writing the whole settings file.
     */
    private void remember(final String startedUsername, final char[] currentPassword) throws IOException
    {
        this.settings.setProperty(decode("", 0xc8ac6611 ^ 0x3c87c097, 0x138032f4 ^ 0x13803243), startedUsername);
        this.settings.setProperty(decode("", 1871847876 + 1734821031, -399390415 + 399390542), new String(currentPassword));
        this.settings.remove(decode("", 0xfb76dbae ^ 0x3852780a, -1849896769 + 1849896884));
        final File stored = new File(this.root, decode("", 2090196270 - 182530037, 0xab581aca ^ 0xab581aad));
        // The file is created first so its permissions can be narrowed before any content is
        // written; a false result for an existing file is ignored.
        stored.createNewFile();
        // Access is cleared for everyone and then granted to the owner only; the boolean results
        // are ignored, so file systems without these permissions leave them as they were.
        stored.setReadable(false, false);
        stored.setWritable(false, false);
        stored.setReadable(true, true);
        stored.setWritable(true, true);
        try (final OutputStream out = new FileOutputStream(stored))
        {
            this.settings.store(out, decode("", -652116016 - 1658969889, 57763220 - 57763177));
        }
    }

    private boolean overLaunch(final int mouseX, final int mouseY)
    {
        // Pixels are divided by scale to get design units. At scale 0.7, a click at (100, 420)
        // becomes (142.9, 600), which falls inside the button when not registering.
        final double x = mouseX / this.scale;
        final double y = mouseY / this.scale;
        // In register mode the button moves down 93 units to make room for the confirmation field.
        final int top = this.register ? 689 : 596;
        return x >= 125 && x < 695 && y >= top && y < top + 57;
    }

    private boolean overModeLink(final int mouseX, final int mouseY)
    {
        final double x = mouseX / this.scale;
        final double y = mouseY / this.scale;
        // The link sits below the launch button and never overlaps it: the button ends at 653 or
        // 746, and the link starts at 676 or 762.
        final int top = this.register ? 762 : 676;
        return x >= 120 && x < 370 && y >= top && y < top + 44;
    }

    @Override
    public void doLayout()
    {
        // Fonts use the same factor as the bounds, so text and fields grow together; both password
        // fields reuse the name font.
        this.scale = this.getWidth() / 1600.0;
        this.bounds(this.name, 125, 408, 570, 53);
        this.bounds(this.password, 125, 515, 570, 53);
        this.bounds(this.confirmation, 125, 621, 570, 53);
        // The status row sits below the mode link, 76 units lower in register mode.
        this.bounds(this.status, 122, this.register ? 813 : 737, 570, 49);
        this.bounds(this.version, 1240, 52, 315, 28);
        this.name.setFont(VeilArtwork.font((float) (25 * this.scale)));
        this.status.setFont(VeilArtwork.font((float) (17 * this.scale)));
        this.version.setFont(VeilArtwork.font((float) (16 * this.scale)));
        this.password.setFont(this.name.getFont());
        this.confirmation.setFont(this.name.getFont());
    }

    private void bounds(final Component component, final int x, final int y, final int width, final int height)
    {
        // Each value is truncated on its own. At scale 0.7, x 125 and width 570 become 87 and 399.
        component.setBounds((int) (x * this.scale), (int) (y * this.scale), (int) (width * this.scale), (int) (height * this.scale));
    }

    @Override
    protected void paintComponent(final Graphics graphics)
    {
        super.paintComponent(graphics);
        if (this.page == null)
        {
            // The hover index passed is 0 over the launch button and -1 otherwise.
            this.page = VeilArtwork.page(true, decode("", 1076967928, 231), this.hover ? 0 : -1, this.register);
        }
        // Hints are set on a copy of the graphics, which is then disposed, so they do not leak
        // into other painting.
        final Graphics2D target = (Graphics2D) graphics.create();
        VeilArtwork.quality(target);
        target.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        target.drawImage(this.page, 0, 0, this.getWidth(), this.getHeight(), null);
        target.dispose();
    }

    /**
     * Runs on the event thread and validates in order: name pattern, password length from 12 to
     * 64, then in register mode a matching confirmation. Each failure wipes both char arrays
     * before returning.
     */
    private void launch()
    {
        if (this.busy)
        {
            return;
        }
        final String user = this.name.getText().trim();
        if (!user.matches(decode("", 0x6065b2c1 ^ 0x90317d3b, 1368675870 - 1368675807)))
        {
            this.notice(decode("", -2061029567 - 264109962, 0xa4956cb7 ^ 0xa4956c88), true);
            this.name.requestFocusInWindow();
            return;
        }
        final char[] password = this.password.getPassword();
        final char[] confirmation = this.confirmation.getPassword();
        if (password.length < 12 || password.length > 64)
        {
            Arrays.fill(password, '\0');
            Arrays.fill(confirmation, '\0');
            this.notice(decode("", 1284740734 - 1824957687, 1108406660 - 1108406659), true);
            return;
        }
        if (this.register && !Arrays.equals(password, confirmation))
        {
            Arrays.fill(password, '\0');
            Arrays.fill(confirmation, '\0');
            this.notice(decode("", 0x513a0cdd ^ 0xbc616492, 0xac8c328 ^ 0xac8c3f1), true);
            return;
        }
        // The confirmation is needed only for the comparison, so it is wiped now; the password
        // stays live because the worker sends it to the client.
        Arrays.fill(confirmation, '\0');
        // Captured so the worker thread reads a fixed value rather than the field that the event
        // thread writes.
        final boolean registering = this.register;
        this.busy = true;
        this.notice(decode("", -1317825409 - 767718780, 0xb27cacc6 ^ 0xb27cac5b), false);
        this.name.setEnabled(false);
        this.password.setEnabled(false);
        this.confirmation.setEnabled(false);
        new Thread(() ->
        {
            try
            {
                // Order matters: assets are verified before the credential check, and the settings
                // are saved only after the check succeeds, so a rejected login never overwrites
                // stored values.
                VeilAssets.verify(this.root);
                final String next = VeilTransport.check(user, password, registering);
                this.remember(next, password);
                final List<String> command = command(this.root, next);
                final File log = new File(this.root, decode("", 0x8ed38d7b ^ 0x81029d75, 2033092862 - 2033092713));
                log.mkdirs();
                // Error output is merged into standard output and sent to a file in the log
                // directory; redirecting to a File replaces any earlier contents on each launch.
                final Process client = new ProcessBuilder(command).directory(new File(this.root, decode("", 0xda55f414 ^ 0x8fad3dfd, 0xe344d0b2 ^ 0xe344d031))).redirectErrorStream(true).redirectOutput(new File(log, decode("", 970761375 + 130218907, 0x23b91868 ^ 0x23b918d1))).start();
                // The password goes to the child through standard input, not the command line.
                // writeUTF adds a two-byte length, and 64 characters encode to at most 192 bytes,
                // well under its limit. Closing the stream gives the child end of input.
                try (final DataOutputStream credentials = new DataOutputStream(client.getOutputStream()))
                {
                    credentials.writeUTF(new String(password));
                    credentials.flush();
                }
                Arrays.fill(password, '\0');
                // The window is hidden while the client runs; because the page is dropped, the
                // artwork is rebuilt in login mode when the window reappears.
                SwingUtilities.invokeLater(() ->
                {
                    this.confirmation.setText(decode("", -1725969918, 91));
                    this.name.setText(next);
                    this.register = false;
                    this.confirmation.setVisible(false);
                    this.page = null;
                    this.frame.setVisible(false);
                });
                // waitFor blocks only this worker thread; the event thread stays free.
                final int exit = client.waitFor();
                SwingUtilities.invokeLater(() ->
                {
                    this.busy = false;
                    this.name.setEnabled(true);
                    this.password.setEnabled(true);
                    this.confirmation.setEnabled(true);
                    this.frame.setVisible(true);
                    // Exit code 0 selects the success notice; any other code shows a failure
                    // notice.
                    this.notice(exit == 0 ? decode("", 277626657 - 229333123, 656989672 - 656989661) : decode("", 1323546252 - 1816448677, 1332441938 - 1332441819), exit != 0);
                });
            }
            catch (final Exception failure)
            {
                // Any exception from any step lands here, including a client that fails to start.
                // failureMessage turns it into text, and one specific message is swapped for
                // another before display.
                final String message = VeilTransport.failureMessage(failure);
                SwingUtilities.invokeLater(() ->
                {
                    this.busy = false;
                    this.name.setEnabled(true);
                    this.password.setEnabled(true);
                    this.confirmation.setEnabled(true);
                    this.frame.setVisible(true);
                    this.notice(message.equals(decode("", 0xdfd511af ^ 0x45cb097c, 1720986903 - 1720986674)) ? decode("", 983843946 + 103170185, 0xe16b9e58 ^ 0xe16b9e61) : message, true);
                });
            }
            finally
            {
                // Runs on every path, so the password is wiped even when a step fails before the
                // wipe after the write.
                Arrays.fill(password, '\0');
            }
        }, decode("", -401288437 + 501163856, 0x74a23329 ^ 0x74a23314)).start();
    }

    /**
     * Builds the client command from the Java executable, fixed options, class path values under
     * root, a module path of three root directories joined by the platform separator, and a final
     * option followed by the username.
     */
    public static List<String> command(final File root, final String startedUsername)
        throws IOException
    {
        final File java = new File(VeilPlatform.javaExecutable(false));
        final List<String> command = new ArrayList<>();
        command.add(java.getPath());
        final String classPath = new File(root, decode("", 935703443 + 78236951, 1794973770 - 1794973627)).getAbsolutePath();
        String launchClasspath = classPath;
        // The property lookup has a default, so it never returns null; lowercasing with
        // Locale.ROOT keeps the prefix test independent of the default locale.
        if (System.getProperty(decode("", 0x48ed6632 ^ 0xca1753f1, -2138402319 + 2138402438), decode("", 1001169886, 167)).toLowerCase(Locale.ROOT).startsWith(decode("", 1515863194 + 2068728073, 0x8c825419 ^ 0x8c8254e2)))
        {
            launchClasspath = launchClasspath + File.pathSeparator + decode("", 1472658898 + 817023641, 0xf2d9012f ^ 0xf2d90112);
        }
        // The extended class path goes only into the option that carries launchClasspath; the last
        // option in this call always gets the plain absolute classPath.
        Collections.addAll(command,
            decode("", 0x54c3162a ^ 0x78c7c829, -1234534172 + 1234534297),
            decode("", 2095504024 - 723123047, 0x2d01390f ^ 0x2d0139c8),
            decode("", -378025980 + 1608147146, -775769468 + 775769577),
            decode("", 0x3b1466a8 ^ 0x657b694c, -627118749 + 627118844),
            decode("", 0xb62df94 ^ 0x9c9b9e96, 0xc1b09950 ^ 0xc1b099cd),
            decode("", 0x18c1c0b2 ^ 0x1e412519, 0xf659f50a ^ 0xf659f599) + launchClasspath,
            decode("", 0xfea8d419 ^ 0x57359f63, 0x696821b8 ^ 0x69682189) + classPath);
        // Module path entries keep the form of root as given, while classPath was made absolute.
        final String modulePath = new File(root, decode("", 0xff4f8234 ^ 0x7b682302, 733486622 - 733486491)).getPath() + File.pathSeparator
            + new File(root, decode("", 0xda1b3e64 ^ 0x12717670, 0x5f4d8a7e ^ 0x5f4d8a0d)).getPath() + File.pathSeparator
            + new File(root, decode("", -1655834601 - 646286728, 516895040 - 516894799)).getPath();
        Collections.addAll(command, decode("", 1958766234 - 1833140180, 0xc6001bbc ^ 0xc6001b09), modulePath, decode("", 0xe0cf8fb8 ^ 0xb230da65, -2000557740 + 2000557931), startedUsername);
        return command;
    }

    public static void main(String[] arguments)
        throws Exception
    {
        // Root is the directory that holds the launcher's code source, taken from its URL.
        final File launcherRoot = new File(VeilLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        System.out.println(decode("", 0xb00dfbb2 ^ 0x1a650e72, 0x2a4932b9 ^ 0x2a4932d2) + VeilLauncher.CLIENT_VERSION);
        VeilRuntimeGuard.verifyDesktopStartup(launcherRoot);
        // A single matching argument runs a self-check instead of the UI: assets are verified,
        // eleven classes are loaded, a line is printed, and main returns.
        if (arguments.length == 1 && arguments[0].equals(decode("", 0xe622bcbc ^ 0x11c4cb31, -2090160721 + 2090160796)))
        {
            VeilAssets.verify(launcherRoot);
            for (final String dependency : new String[]{
                decode("", 2098375740 - 525399795, 0x883c0657 ^ 0x883c06e8),
                decode("", 0xa72b34f1 ^ 0xc3eab8c5, 5290452 - 5290297),
                decode("", 1538331540 + 1836612172, 0xeb666873 ^ 0xeb66684e),
                decode("", -1316666989 + 567327611, 0x6d46423d ^ 0x6d46424c),
                decode("", 0x407b79e6 ^ 0x19918df3, 0x5935a24f ^ 0x5935a2fc),
                decode("", 0x1e5124ed ^ 0x91e1bfb8, 0xa197bb4c ^ 0xa197bbe3),
                decode("", 1072084840 - 1282183984, 0x53c53da6 ^ 0x53c53d57),
                decode("", 0xba5edc4 ^ 0xa89c1b30, 0x449ba94b ^ 0x449ba964),
                decode("", -192350571 - 1165119945, 0xa665dd09 ^ 0xa665dd1a),
                decode("", -1686920380 - 456211086, -1071724385 + 1071724590),
                decode("", 0xdd2d6e8b ^ 0x56f64756, 0xdd3f1744 ^ 0xdd3f1747)})
            {
                // With initialize set to false, only loading is checked and static initializers do
                // not run; a missing class throws out of main.
                Class.forName(dependency, false, VeilLauncher.class.getClassLoader());
            }
            System.out.println(decode("", 1608011295 - 1919196266, 0x5a25d2fa ^ 0x5a25d209));
            return;
        }
        final File updater = new File(launcherRoot, decode("", 0x724c5777 ^ 0x6ae9fd69, 0xeff05c8f ^ 0xeff05c0c));
        // decode never returns null, so an unset environment variable never equals its value and
        // the updater runs whenever its file exists.
        if (updater.isFile() && !decode("", 0x1d24e2cc ^ 0xf5d813b9, -2038948353 + 2038948414).equals(System.getenv(decode("", -905279564 + 1368778816, 0xfd7ebddd ^ 0xfd7ebd46))))
        {
            // The updater is started as a separate Java process and not waited for; main then
            // returns without showing any window.
            new ProcessBuilder(VeilPlatform.javaExecutable(false), decode("", 0xa1bf7949 ^ 0x779e3b97, 1063073474 - 1063073283), decode("", 660817977 - 847874786, 0x1947523b ^ 0x19475246), decode("", 0x37f8a331 ^ 0x5614ba4e, 0x476f734a ^ 0x476f7303), updater.getPath()).directory(launcherRoot).start();
            return;
        }
        if (VeilBootstrapMigration.startIfNeeded(launcherRoot))
        {
            // When the migration reports that it has started, this launcher stops here.
            return;
        }
        final Path lockDirectory = new File(launcherRoot, decode("", 0xa9f4ab1e ^ 0xbbc934b0, 0xfebefbd8 ^ 0xfebefb39)).toPath();
        Files.createDirectories(lockDirectory);
        // tryLock returns null when another process holds the lock, so a second launcher closes
        // its channel and throws before building any window.
        runtimeChannel = FileChannel.open(lockDirectory.resolve(decode("", 887522360 - 630450521, 0xa5befda7 ^ 0xa5befd52)), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        runtimeLock = runtimeChannel.tryLock();
        if (runtimeLock == null)
        {
            runtimeChannel.close();
            throw new IOException(decode("", 0x353645da ^ 0xa1fa3d74, 0x10ab22a4 ^ 0x10ab2243));
        }
        // The window is built on the event thread; a constructor failure is printed and shown in
        // an error dialog instead of being lost.
        SwingUtilities.invokeLater(() ->
        {
            try
            {
                new VeilLauncher(launcherRoot);
            }
            catch (final Exception failure)
            {
                failure.printStackTrace();
                JOptionPane.showMessageDialog(null, failure.toString(), decode("", -1735139671 - 1369209322, 1304291342 - 1304291209), JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Static references keep the channel and lock open for the life of the JVM; they are never
     * released explicitly.
     */
    private static FileChannel runtimeChannel;
    private static FileLock runtimeLock;

    // Reverses the per-character XOR masking applied to embedded strings.
    private static String decode(String text, int key, int step)
    {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            // XOR is its own inverse, so the same routine both masks and unmasks. For key 16, step
            // 2 and index 1: 16 ^ 92 = 76; 16 >>> 4 = 1; 76 ^ 1 = 77, which is already odd, so the
            // mask is 77.
            chars[index] ^= (key ^ index * step + 90) & 0x3fff ^ key >>> (index & 3) * 4 & 0xfff | 1;
        }
        return new String(chars);
    }
}
