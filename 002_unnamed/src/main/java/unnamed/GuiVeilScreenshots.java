/*
 * Shows the image files of a screenshots directory as a scrollable grid of thumbnail cards, with a
 * full-screen viewer, clipboard copy and a button that opens the system file browser. scan fills
 * the entries list once, sorted newest first, and starts one daemon worker that decodes images
 * away from the drawing thread; the two threads share request sets and result slots guarded by
 * workerLock. Each frame, pump moves finished decodes across, upload turns them into GL textures,
 * and updateScroll and updateHover run before the grid or the viewer is drawn. Indexes stay stable
 * because entries never changes after the scan, and shutdown stops the worker and deletes the
 * textures this screen created.
 */
package unnamed;

import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The worker thread touches only its snapshot, the fields guarded by workerLock and the volatile
 * fields; the copy thread touches only the notice fields.
 */
public final class GuiVeilScreenshots extends da
{
    /**
     * Box a thumbnail is scaled to fit inside with its aspect ratio kept, so a 1920x1080 image
     * becomes exactly 320x180 and a 1600x1200 one becomes 240x180.
     */
    private static final int THUMB_WIDTH = 320, THUMB_HEIGHT = 180;
    /**
     * Upper bound for the viewer image: larger files are shrunk to fit, smaller ones are decoded
     * at their own size.
     */
    private static final int FULL_WIDTH = 2560, FULL_HEIGHT = 1440;
    /**
     * Thumbnail count above which evict starts dropping least recently used entries that are off
     * screen.
     */
    private static final int CACHE_LIMIT = 64;
    private static final int BACK_WIDTH = 54, BACK_HEIGHT = 16;
    private static final int TEXT = 0xFFE9E6D1, MUTED = 0xFFA8B9A8, GOLD = 0xFFFFE080;
    private static final int PANEL = 0xF00A120D, BORDER = 0xFF31483A, SHADOW = 0xFF050806;

    /**
     * Handed to b.a by close when it is not null.
     */
    private final da parent;
    /**
     * Guards fullRequest, fullResult and the thumbnailRequests, thumbnailLoading and
     * thumbnailResults collections, and is the monitor the worker waits on.
     */
    private final Object workerLock = new Object();
    /**
     * Filled and sorted once by scan; positions in this list are the indexes used by every
     * request, result and cache map.
     */
    private final List<Entry> entries = new ArrayList<Entry>();
    /**
     * Access-ordered map (third constructor argument true), so iteration runs from least to most
     * recently read; the get in thumbnailTexture refreshes an entry and evict walks from the stale
     * end.
     */
    private final Map<Integer, Thumbnail> thumbnails = new LinkedHashMap<Integer, Thumbnail>(32, 0.75F, true);
    /**
     * Pending thumbnail indexes; as a TreeSet it hands the worker the lowest index first.
     */
    private final Set<Integer> thumbnailRequests = new TreeSet<Integer>();
    /**
     * Indexes the worker has taken but not yet delivered, so requestThumbnail does not queue them
     * a second time.
     */
    private final Set<Integer> thumbnailLoading = new HashSet<Integer>();
    /**
     * Indexes whose decode failed; requestThumbnail never retries them and drawCard shows a marker
     * instead.
     */
    private final Set<Integer> thumbnailFailed = new HashSet<Integer>();
    /**
     * Finished thumbnails waiting for pump to collect them on the drawing thread.
     */
    private final List<ThumbnailResult> thumbnailResults = new ArrayList<ThumbnailResult>();
    /**
     * Latest full-size decode handed over by the worker, or null; pump takes it and clears the
     * slot.
     */
    private FullResult fullResult;
    /**
     * Full-size index waiting for the worker, -1 when none; the worker resets it to -1 as it takes
     * the job.
     */
    private int fullRequest = -1;
    /**
     * Index the viewer last asked for; unlike fullRequest it is not cleared when taken, so the
     * worker can drop a decode that was superseded while it ran.
     */
    private volatile int requestedFull = -1;
    /**
     * Set once by shutdown; the worker loop and requestThumbnail check it to stop.
     */
    private volatile boolean closed;
    /**
     * Worker thread, created at most once by startLoader.
     */
    private Thread loader;
    /**
     * Makes b() run scan only on its first call.
     */
    private boolean scanned;
    /**
     * Non-null when listing the directory threw SecurityException; drawEmpty then shows the error
     * texts.
     */
    private String scanError;
    /**
     * True while the single-image viewer replaces the grid.
     */
    private boolean fullscreen;
    /**
     * Keyboard-selected card; -1 only when there are no entries.
     */
    private int focus = -1;
    /**
     * Viewer state: the shown index, its GL texture (-1 when none), the uploaded image size and
     * the file's size before any downscale.
     */
    private int viewerIndex = -1, viewerTexture = -1, viewerWidth, viewerHeight, viewerOriginalWidth, viewerOriginalHeight;
    private String viewerError;
    /**
     * True from openViewer until pump delivers the matching full result or leaveViewer runs.
     */
    private boolean viewerLoading;
    /**
     * Geometry computed by layout from c and d and reused by drawing, hit tests and scrolling
     * until the next layout call.
     */
    private int margin, contentLeft, contentTop, contentRight, contentBottom, gridLeft, gridTop;
    private int cols, cardW, cardH, thumbH, gap, rows, totalHeight, maxScroll;
    private int backX, backY, scrollbarX, folderX, folderY, folderW, folderH;
    private int copyX, copyY, copyW, copyH, exploreX, exploreY, exploreW, exploreH;
    /**
     * Status line written by the copy thread as well as this one, hence volatile; it is shown
     * until actionNoticeUntil, in epoch milliseconds.
     */
    private volatile String actionNotice;
    private volatile long actionNoticeUntil;
    private volatile boolean actionNoticeError;
    private boolean hoverFolder, hoverCopy, hoverExplore;
    /**
     * scroll is the drawn offset in pixels and scrollTarget the offset it eases towards; both are
     * kept within 0..maxScroll.
     */
    private double scroll, scrollTarget;
    /**
     * True while the scrollbar thumb is held.
     */
    private boolean dragging;
    /**
     * dragOffset is where the thumb was grabbed, measured from its top; lastMouseY is the latest
     * pointer y seen by the draw or press handler.
     */
    private int dragOffset, lastMouseY;
    /**
     * pointerDown marks a press inside the content area; scrollDragging turns on once that press
     * moves more than 4 pixels, and from then on the content follows the pointer.
     */
    private boolean pointerDown, scrollDragging;
    /**
     * pressY and pressScroll record the pointer y and scroll at press time; pressedCard is the
     * card under the press, -1 for none.
     */
    private int pressY, pressedCard;
    private double pressScroll;
    private int hoverCard = -1;
    private boolean hoverBack, hoverPrevious, hoverNext;
    /**
     * Scratch buffers reused by upload so each texture does not allocate anew; they only grow.
     */
    private int[] uploadPixels = new int[0];
    private ByteBuffer uploadData;

    public GuiVeilScreenshots(da parent)
    {
        this.parent = parent;
    }

    /**
     * Clears e, scans the directory on the first call only, then recomputes layout, so a later
     * call redoes only the geometry for the current c and d without rescanning or starting another
     * worker.
     */
    @Override
    public void b()
    {
        e.clear();
        if (!scanned)
        {
            scanned = true;
            scan();
        }
        layout();
    }

    /**
     * Stops the worker and frees GL textures through shutdown.
     */
    @Override
    public void h()
    {
        shutdown();
    }

    /**
     * Returns a screenshots directory under the folder from the static lookup, or a relative
     * screenshots directory when that lookup throws anything.
     */
    private File screenshots()
    {
        try
        {
            return new File(Minecraft.b(), "screenshots");
        }
        catch (Throwable throwable)
        {
            return new File("screenshots");
        }
    }

    /**
     * Lists the directory once, keeps plain files with an image extension, sorts them and focuses
     * the first card before starting the worker. A null listing, as from a missing directory or an
     * I/O error, leaves entries empty without setting scanError.
     */
    private void scan()
    {
        File directory = screenshots();
        File[] files = null;
        try
        {
            files = directory.listFiles();
        }
        catch (SecurityException security)
        {
            scanError = "Нет доступа к папке со скриншотами";
        }
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile() && image(file.getName()))
                {
                    entries.add(new Entry(file));
                }
            }
        }
        // Newest first, then by name descending.
        Collections.sort(entries, new Comparator<Entry>()
        {
            @Override
            public int compare(Entry first, Entry second)
            {
                // Arguments are swapped to sort descending: a file modified later compares lower
                // and so comes first.
                int result = Long.compare(second.modified, first.modified);
                return result != 0 ? result : second.name.compareToIgnoreCase(first.name);
            }
        });
        focus = entries.isEmpty() ? -1 : 0;
        // Runs after sorting so the worker's snapshot holds entries in the same order as the
        // indexes used for requests.
        startLoader();
    }

    /**
     * Case-insensitive extension test, so IMG.PNG and shot.JPEG both qualify; any other format is
     * skipped even if ImageIO could read it.
     */
    private static boolean image(String name)
    {
        String value = name.toLowerCase(Locale.ROOT);
        return value.endsWith(".png") || value.endsWith(".jpg") || value.endsWith(".jpeg");
    }

    /**
     * Starts the decode worker unless there is nothing to load or it already exists.
     */
    private void startLoader()
    {
        if (entries.isEmpty() || loader != null)
        {
            return;
        }
        // The worker reads its own copy of the list and never touches entries directly.
        final List<Entry> snapshot = new ArrayList<Entry>(entries);
        loader = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                load(snapshot);
            }
        }, "The Veil screenshots");
        // Daemon, so a worker still blocked in wait does not keep the JVM running.
        loader.setDaemon(true);
        loader.start();
    }

    // Background worker: full-size requests take priority over thumbnails.
    private void load(List<Entry> snapshot)
    {
        // Each pass takes one job under the lock, decodes it without holding the lock, then
        // publishes the result under the lock again, so the drawing thread only ever waits for
        // short bookkeeping steps.
        while (!closed)
        {
            int index;
            boolean full;
            synchronized (workerLock)
            {
                // Sleeps until there is work or shutdown; notifyAll from openViewer,
                // requestThumbnail and shutdown wakes it, and an interrupt without closed set just
                // loops back into wait.
                while (!closed && fullRequest < 0 && thumbnailRequests.isEmpty())
                {
                    try
                    {
                        workerLock.wait();
                    }
                    catch (InterruptedException interrupted)
                    {
                        if (closed)
                        {
                            return;
                        }
                    }
                }
                if (closed)
                {
                    return;
                }
                // A pending full-size job is taken before any thumbnail.
                if (fullRequest >= 0)
                {
                    index = fullRequest;
                    fullRequest = -1;
                    full = true;
                }
                else
                {
                    // Takes the lowest pending index and marks it in flight before releasing the
                    // lock.
                    index = thumbnailRequests.iterator().next();
                    thumbnailRequests.remove(index);
                    thumbnailLoading.add(index);
                    full = false;
                }
            }
            // An index outside the snapshot is dropped without a result.
            if (index < 0 || index >= snapshot.size())
            {
                continue;
            }
            if (full)
            {
                // Any failure, an Error included since Throwable is caught, becomes a result with
                // a null image that pump turns into the viewer's error text.
                FullResult loaded = null;
                try
                {
                    Decoded decoded = decode(snapshot.get(index).file, FULL_WIDTH, FULL_HEIGHT, true);
                    loaded = new FullResult(index, decoded.image, decoded.width, decoded.height);
                }
                catch (Throwable throwable)
                {
                    loaded = new FullResult(index, null, 0, 0);
                }
                synchronized (workerLock)
                {
                    // Published only if the viewer still wants this index; if openViewer moved on
                    // meanwhile, the decode is discarded and the newer request is served on the
                    // next pass.
                    if (!closed && index == requestedFull)
                    {
                        fullResult = loaded;
                    }
                }
            }
            else
            {
                // A failed thumbnail yields a null image, which pump records in thumbnailFailed.
                ThumbnailResult loaded = null;
                try
                {
                    Decoded decoded = decode(snapshot.get(index).file, THUMB_WIDTH, THUMB_HEIGHT, false);
                    loaded = new ThumbnailResult(index, decoded.image);
                }
                catch (Throwable throwable)
                {
                    loaded = new ThumbnailResult(index, null);
                }
                synchronized (workerLock)
                {
                    if (!closed)
                    {
                        // If the index was queued again while decoding, this result is dropped and
                        // the queued request decodes it afresh; otherwise pump picks it up.
                        thumbnailLoading.remove(index);
                        if (!thumbnailRequests.contains(index))
                        {
                            thumbnailResults.add(loaded);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at once if already closed. Otherwise it marks closed, empties the shared queues and
     * wakes the worker so it exits, then deletes the GL textures this screen made, drops the
     * upload buffers and resets pointer state.
     */
    private void shutdown()
    {
        if (closed)
        {
            return;
        }
        closed = true;
        synchronized (workerLock)
        {
            fullRequest = -1;
            thumbnailRequests.clear();
            thumbnailResults.clear();
            fullResult = null;
            workerLock.notifyAll();
        }
        if (loader != null)
        {
            // The interrupt wakes a worker blocked in wait; a worker busy decoding finishes its
            // file, then sees closed and returns.
            loader.interrupt();
        }
        for (Thumbnail thumbnail : thumbnails.values())
        {
            if (thumbnail.texture >= 0)
            {
                GL11.glDeleteTextures(thumbnail.texture);
            }
        }
        thumbnails.clear();
        // Drops the reusable upload buffers so their memory can be reclaimed.
        uploadPixels = new int[0];
        uploadData = null;
        pointerDown = false;
        scrollDragging = false;
        dragging = false;
        releaseViewer();
    }

    /**
     * Deletes the viewer texture if there is one and zeroes the size fields; viewerIndex is left
     * unchanged.
     */
    private void releaseViewer()
    {
        if (viewerTexture >= 0)
        {
            GL11.glDeleteTextures(viewerTexture);
            viewerTexture = -1;
        }
        viewerHeight = viewerWidth = viewerOriginalHeight = viewerOriginalWidth = 0;
    }

    /**
     * Derives all grid and button geometry from c and d. Example with c = 427, d = 240 and 10
     * entries: margin 9, content 9..412 by 26..224, gap 4, available 403, cols = round(407 / 140)
     * = 3, cardW = min(150, 395 / 3) = 131, thumbH = round(129 * 9 / 16) = 73, cardH = 86, rows 4,
     * totalHeight 356, maxScroll 158, gridTop 26 and gridLeft 10.
     */
    private void layout()
    {
        margin = c >= 600 ? 14 : c >= 400 ? 9 : 7;
        contentLeft = margin;
        contentRight = Math.max(contentLeft + 20, c - margin - (c >= 300 ? 6 : 0));
        contentTop = c >= 400 ? 26 : 24;
        contentBottom = Math.max(contentTop + 20, d - 16);
        gap = Math.max(4, margin / 2);
        int available = Math.max(20, contentRight - contentLeft);
        int target = c >= 600 ? 160 : 140;
        cols = Math.max(1, Math.min(6, Math.round((available + gap) / (float)target)));
        // With fewer entries than columns, the column count drops to the entry count so the short
        // row is centred by gridLeft.
        if (!entries.isEmpty() && entries.size() < cols)
        {
            cols = entries.size();
        }
        cardW = Math.min(c >= 600 ? 180 : 150, (available - gap * (cols - 1)) / cols);
        // 16:9 thumbnail area inside the one-pixel card border; the 13 extra pixels of cardH hold
        // the name line.
        thumbH = Math.max(1, Math.round(Math.max(1, cardW - 2) * 9.0F / 16.0F));
        cardH = thumbH + 13;
        int gridW = cols * cardW + Math.max(0, cols - 1) * gap;
        gridLeft = contentLeft + Math.max(0, (available - gridW) / 2);
        rows = (entries.size() + cols - 1) / cols;
        totalHeight = rows * cardH + Math.max(0, rows - 1) * gap;
        int visibleHeight = Math.max(1, contentBottom - contentTop);
        maxScroll = Math.max(0, totalHeight - visibleHeight);
        // Content shorter than the visible area is centred vertically; once there is something to
        // scroll, it starts at contentTop.
        gridTop = contentTop + (maxScroll == 0 ? Math.max(0, (visibleHeight - totalHeight) / 2) : 0);
        // Clamps both scroll values so a smaller maxScroll after a new layout cannot leave the
        // view past the end.
        if (scrollTarget < 0) scrollTarget = 0;
        if (scrollTarget > maxScroll) scrollTarget = maxScroll;
        if (scroll < 0) scroll = 0;
        if (scroll > maxScroll) scroll = maxScroll;

        backX = c - margin - BACK_WIDTH;
        backY = 4;
        scrollbarX = c - margin - 3;
        // Button widths come from g.a of their labels plus 10; the folder button is placed at
        // margin plus g.a of the title plus 8.
        folderW = g.a("Проводник") + 10;
        folderX = margin + g.a("СКРИНШОТЫ") + 8;
        folderY = 4;
        folderH = BACK_HEIGHT;
        copyW = g.a("Скопировать") + 10;
        copyX = margin;
        // Viewer buttons share a row 21 above d, one at each margin, with the details line between
        // them.
        copyY = d - 21;
        copyH = BACK_HEIGHT;
        exploreW = g.a("Проводник") + 10;
        exploreX = c - margin - exploreW;
        exploreY = d - 21;
        exploreH = BACK_HEIGHT;
    }

    /**
     * Lower edge of the viewer's image and side-arrow strip, leaving room above the viewer
     * buttons; never less than 20 below contentTop.
     */
    private int viewerBottom()
    {
        return Math.max(contentTop + 20, d - 38);
    }

    private void click()
    {
        b.B.a("random.click", 1.0F, 1.0F);
    }

    /**
     * Replaces any current notice; drawFooter and drawViewer show it instead of their normal text
     * until the deadline passes.
     */
    private void notice(String text, boolean error, long durationMillis)
    {
        actionNotice = text;
        actionNoticeError = error;
        actionNoticeUntil = System.currentTimeMillis() + durationMillis;
    }

    /**
     * Copies the viewed file to the system clipboard on a separate daemon thread, reading it
     * afresh at full resolution with ImageIO rather than reusing the scaled viewer image. The
     * 60-second copying notice is normally replaced by the success or failure notice once the
     * thread finishes.
     */
    private void copyCurrent()
    {
        if (viewerIndex < 0 || viewerIndex >= entries.size())
        {
            return;
        }
        // With the veil.mobile system property true, copying is refused with a notice.
        if (Boolean.getBoolean("veil.mobile"))
        {
            notice("Буфер обмена недоступен на Android", true, 3000L);
            return;
        }
        // The file is captured before the thread starts, so navigating meanwhile does not change
        // what gets copied.
        final File file = entries.get(viewerIndex).file;
        notice("Копирую...", false, 60000L);
        Thread copier = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    BufferedImage image = ImageIO.read(file);
                    // ImageIO.read returns null when no reader recognises the file; that is
                    // reported like any other failure.
                    if (image == null) throw new IOException("Unreadable image");
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
                    notice("Скопировано в буфер", false, 2200L);
                }
                catch (Throwable throwable)
                {
                    notice("Не удалось скопировать", true, 3000L);
                }
            }
        }, "The Veil screenshot copy");
        copier.setDaemon(true);
        copier.start();
    }

    /**
     * Opens the system file browser: with a file it tries to reveal that file, with null it opens
     * the screenshots directory. Windows uses explorer.exe with /select, and macOS open -R;
     * elsewhere Desktop.open is tried before xdg-open, both on the directory only. Any failure,
     * including a missing program, shows the error notice.
     */
    private void openExplorer(File file)
    {
        if (Boolean.getBoolean("veil.mobile"))
        {
            notice("Проводник недоступен на Android", true, 3000L);
            return;
        }
        try
        {
            File directory = file == null ? screenshots() : file.getParentFile();
            if (directory == null) throw new IOException("No screenshot folder");
            // A missing directory is created first so there is something to open; failure to
            // create it is reported like any other error.
            if (!directory.isDirectory() && !directory.mkdirs())
            {
                throw new IOException("Cannot create screenshot folder");
            }
            String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (osName.contains("win"))
            {
                if (file != null)
                {
                    new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
                }
                else
                {
                    new ProcessBuilder("explorer.exe", directory.getAbsolutePath()).start();
                }
                notice(file == null ? "Открываю папку" : "Открываю проводник", false, 1600L);
            }
            else if (osName.contains("mac"))
            {
                if (file != null) new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
                else new ProcessBuilder("open", directory.getAbsolutePath()).start();
                notice("Открываю проводник", false, 1600L);
            }
            else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            {
                Desktop.getDesktop().open(directory);
                notice("Открываю папку", false, 1600L);
            }
            else
            {
                new ProcessBuilder("xdg-open", directory.getAbsolutePath()).start();
                notice("Открываю папку", false, 1600L);
            }
        }
        catch (Throwable throwable)
        {
            notice("Не удалось открыть проводник", true, 3000L);
        }
    }

    private void close()
    {
        click();
        if (parent != null)
        {
            b.a(parent);
        }
        else
        {
            b.a((da)null);
        }
    }

    /**
     * Scroll offset rounded to whole pixels, used by both drawing and hit testing so cards are hit
     * exactly where they are drawn.
     */
    private int offset()
    {
        return (int)Math.round(scroll);
    }

    /**
     * Runs once per frame. Holding the scrollbar thumb maps pointer y linearly onto 0..maxScroll;
     * a content press that moved more than 4 pixels drags the content pixel for pixel; otherwise
     * scroll moves 38 percent of the remaining distance towards scrollTarget and snaps when under
     * half a pixel, so 0 towards 100 gives 38, then 61.6, then about 76.2.
     */
    private void updateScroll()
    {
        int visible = Math.max(1, contentBottom - contentTop);
        int thumb = scrollThumbHeight(visible);
        // The button is polled directly, so the drag also ends when the release never reaches the
        // release handler.
        if (dragging && Mouse.isButtonDown(0))
        {
            int travel = visible - thumb;
            if (travel > 0)
            {
                // Thumb top relative to the track, divided by travel. With visible 198, thumb 110
                // and travel 88, pointer y 70 grabbed at dragOffset 0 gives 44 / 88 = 0.5, so
                // scroll becomes 79 of maxScroll 158.
                double amount = (double)(lastMouseY - contentTop - dragOffset) / travel;
                if (amount < 0.0) amount = 0.0;
                if (amount > 1.0) amount = 1.0;
                scrollTarget = amount * maxScroll;
                scroll = scrollTarget;
            }
        }
        else
        {
            dragging = false;
            if (pointerDown && Mouse.isButtonDown(0))
            {
                if (!scrollDragging && maxScroll > 0 && Math.abs(lastMouseY - pressY) > 4)
                {
                    scrollDragging = true;
                }
                if (scrollDragging)
                {
                    // Content follows the pointer: moving up 30 pixels from pressY raises the
                    // offset by 30 from pressScroll.
                    scrollTarget = pressScroll - (lastMouseY - pressY);
                    scroll = scrollTarget;
                }
            }
            else
            {
                pointerDown = false;
                scrollDragging = false;
            }
            // Ease towards the target unless the content is being dragged directly.
            double distance = scrollTarget - scroll;
            if (!scrollDragging && Math.abs(distance) >= 0.5)
            {
                scroll += distance * 0.38;
            }
            else if (!scrollDragging)
            {
                scroll = scrollTarget;
            }
        }
        // Final clamp covers all three modes, including a content drag past either end.
        if (scroll < 0.0) scroll = 0.0;
        if (scroll > maxScroll) scroll = maxScroll;
        if (scrollTarget < 0.0) scrollTarget = 0.0;
        if (scrollTarget > maxScroll) scrollTarget = maxScroll;
    }

    /**
     * Maps a point to the card under it, or -1 for gaps, positions past the last entry and
     * anything outside the content area. The column comes from x in steps of cardW + gap, the row
     * from y shifted by offset and gridTop. With the layout example and offset 0, point (150, 100)
     * gives col 1, row 0, card top 26, so index 1; x 142 falls in the gap and gives -1.
     */
    private int cardAt(int x, int y)
    {
        if (entries.isEmpty() || x < gridLeft || y < contentTop || y >= contentBottom) return -1;
        int gridW = cols * cardW + Math.max(0, cols - 1) * gap;
        if (x >= gridLeft + gridW) return -1;
        int col = (x - gridLeft) / (cardW + gap);
        if (col < 0 || col >= cols || x >= gridLeft + col * (cardW + gap) + cardW) return -1;
        int row = (y - contentTop + offset() - gridTop) / (cardH + gap);
        if (row < 0 || row >= rows) return -1;
        int index = row * cols + col;
        if (index >= entries.size()) return -1;
        int top = gridTop + row * (cardH + gap) - offset();
        return y >= top && y < top + cardH ? index : -1;
    }

    /**
     * Adjusts only scrollTarget, measured from the top of the grid, and lets updateScroll ease
     * there: a card above the view brings its top to the upper edge, one below brings its bottom
     * to the lower edge.
     */
    private void ensureVisible(int index)
    {
        if (index < 0 || index >= entries.size()) return;
        int row = index / cols;
        int top = row * (cardH + gap);
        int bottom = top + cardH;
        int visible = Math.max(1, contentBottom - contentTop);
        if (top < scrollTarget) scrollTarget = top;
        else if (bottom > scrollTarget + visible) scrollTarget = bottom - visible;
        if (scrollTarget < 0.0) scrollTarget = 0.0;
        if (scrollTarget > maxScroll) scrollTarget = maxScroll;
    }

    /**
     * Moves focus by rows and columns, clamping at the edges instead of wrapping. With 10 entries
     * in 3 columns, moving down from index 8 gives row 3, col 2, index 11, which is clamped to the
     * last entry 9.
     */
    private void moveFocus(int deltaX, int deltaY)
    {
        if (entries.isEmpty()) return;
        int row = focus / cols;
        int col = focus % cols;
        if (deltaX != 0)
        {
            col += deltaX;
            if (col < 0) col = 0;
            if (col >= cols) col = cols - 1;
        }
        if (deltaY != 0)
        {
            row += deltaY;
            int maxRow = (entries.size() - 1) / cols;
            if (row < 0) row = 0;
            if (row > maxRow) row = maxRow;
        }
        int next = row * cols + col;
        if (next >= entries.size()) next = entries.size() - 1;
        if (next < 0) next = 0;
        focus = next;
        ensureVisible(focus);
    }

    /**
     * Scrolls by nearly a screen, max(cardH + gap, visible - cardH / 2), which is 155 with visible
     * 198 and cardH 86; focus does not move.
     */
    private void page(int direction)
    {
        int visible = Math.max(1, contentBottom - contentTop);
        scrollTarget += direction * Math.max(cardH + gap, visible - cardH / 2);
        if (scrollTarget < 0.0) scrollTarget = 0.0;
        if (scrollTarget > maxScroll) scrollTarget = maxScroll;
    }

    /**
     * Switches to the viewer and asks the worker for a full-size decode. Reopening the index whose
     * texture is still held or still loading, without an error, reuses it, so leaving and
     * re-entering the viewer needs no second decode. Otherwise the old texture is freed and both
     * fullRequest and requestedFull are set; clearing fullResult discards a decode already
     * delivered for an older index.
     */
    private void openViewer(int index)
    {
        if (index < 0 || index >= entries.size()) return;
        focus = index;
        fullscreen = true;
        if (index == viewerIndex && (viewerTexture >= 0 || viewerLoading) && viewerError == null)
        {
            return;
        }
        viewerIndex = index;
        viewerLoading = true;
        viewerError = null;
        releaseViewer();
        synchronized (workerLock)
        {
            requestedFull = index;
            fullRequest = index;
            fullResult = null;
            workerLock.notifyAll();
        }
        click();
    }

    private void leaveViewer()
    {
        if (!fullscreen) return;
        fullscreen = false;
        viewerLoading = false;
        ensureVisible(focus);
        click();
    }

    /**
     * Steps with wrap-around: previous from 0 goes to the last entry and next from the last goes
     * to 0; with fewer than two entries it does nothing.
     */
    private void navigate(int direction)
    {
        if (entries.size() < 2) return;
        int next = viewerIndex + direction;
        if (next < 0) next = entries.size() - 1;
        if (next >= entries.size()) next = 0;
        openViewer(next);
    }

    /**
     * Queues a thumbnail decode at most once: failed, cached, in-flight and already queued indexes
     * are skipped. The failed and cache checks read fields only the drawing thread touches, so
     * they sit outside the lock.
     */
    private void requestThumbnail(int index)
    {
        if (closed || index < 0 || index >= entries.size() || thumbnailFailed.contains(index))
        {
            return;
        }
        if (thumbnails.containsKey(index))
        {
            return;
        }
        synchronized (workerLock)
        {
            if (closed || thumbnailLoading.contains(index) || thumbnailRequests.contains(index))
            {
                return;
            }
            thumbnailRequests.add(index);
            workerLock.notifyAll();
        }
    }

    /**
     * Returns the card's texture, or -1 while it is not ready. The first call after pump stores a
     * decoded image uploads it and drops the BufferedImage, so each thumbnail is uploaded once,
     * and the get marks the entry as recently used for evict.
     */
    private int thumbnailTexture(int index)
    {
        Thumbnail thumbnail = thumbnails.get(index);
        if (thumbnail == null)
        {
            requestThumbnail(index);
            return -1;
        }
        if (thumbnail.texture < 0 && thumbnail.image != null)
        {
            thumbnail.texture = upload(thumbnail.image);
            thumbnail.image = null;
        }
        return thumbnail.texture;
    }

    // Moves results from the worker thread onto the render thread.
    private void pump()
    {
        List<ThumbnailResult> finishedThumbnails;
        FullResult finishedFull;
        synchronized (workerLock)
        {
            // Copies and clears under the lock, then updates the cache and deletes textures
            // outside it, so GL work never holds up the worker.
            finishedThumbnails = new ArrayList<ThumbnailResult>(thumbnailResults);
            thumbnailResults.clear();
            for (ThumbnailResult result : finishedThumbnails)
            {
                thumbnailLoading.remove(result.index);
            }
            finishedFull = fullResult;
            fullResult = null;
        }
        for (ThumbnailResult result : finishedThumbnails)
        {
            // A null image records a failure; the index is never requested again.
            if (result.image == null)
            {
                thumbnailFailed.add(result.index);
                continue;
            }
            // No texture is made here; thumbnailTexture uploads when the card is drawn. A replaced
            // entry's texture is deleted so it does not leak.
            Thumbnail replaced = thumbnails.put(result.index, new Thumbnail(result.image, result.image.getWidth(), result.image.getHeight()));
            if (replaced != null && replaced.texture >= 0)
            {
                GL11.glDeleteTextures(replaced.texture);
            }
        }
        // A full result is applied only while the viewer is open on the same index; otherwise it
        // is dropped, and reopening that index requests it again because viewerLoading was cleared
        // and no texture exists.
        if (finishedFull != null && fullscreen && finishedFull.index == viewerIndex)
        {
            viewerLoading = false;
            if (finishedFull.image == null)
            {
                viewerError = "Не удалось открыть снимок";
            }
            else
            {
                releaseViewer();
                viewerTexture = upload(finishedFull.image);
                viewerWidth = finishedFull.image.getWidth();
                viewerHeight = finishedFull.image.getHeight();
                viewerOriginalWidth = finishedFull.width;
                viewerOriginalHeight = finishedFull.height;
                viewerError = null;
            }
        }
    }

    /**
     * Deletes least recently used thumbnails until at most CACHE_LIMIT remain, skipping indexes in
     * the drawn range; if the skipped ones alone exceed the limit, the map stays above it.
     */
    private void evict(int firstVisible, int lastVisible)
    {
        if (thumbnails.size() <= CACHE_LIMIT) return;
        Iterator<Map.Entry<Integer, Thumbnail>> iterator = thumbnails.entrySet().iterator();
        while (thumbnails.size() > CACHE_LIMIT && iterator.hasNext())
        {
            Map.Entry<Integer, Thumbnail> mapEntry = iterator.next();
            int index = mapEntry.getKey();
            if (index >= firstVisible && index <= lastVisible) continue;
            Thumbnail thumbnail = mapEntry.getValue();
            if (thumbnail.texture >= 0) GL11.glDeleteTextures(thumbnail.texture);
            iterator.remove();
        }
    }

    /**
     * Creates a GL texture from an image and returns its name, which pump, evict, releaseViewer
     * and shutdown later delete. getRGB gives ARGB ints that are written as RGBA bytes row by row
     * from the top, so 0x80FF2010 becomes the bytes FF 20 10 80.
     */
    private int upload(BufferedImage image)
    {
        int width = image.getWidth(), height = image.getHeight(), count = width * height;
        // Buffers grow to the largest image seen and are reused, never shrunk.
        if (uploadPixels.length < count) uploadPixels = new int[count];
        image.getRGB(0, 0, width, height, uploadPixels, 0, width);
        int capacity = count * 4;
        if (uploadData == null || uploadData.capacity() < capacity)
        {
            uploadData = BufferUtils.createByteBuffer(capacity);
        }
        uploadData.clear();
        // ARGB ints to RGBA bytes.
        for (int index = 0; index < count; ++index)
        {
            int pixel = uploadPixels[index];
            uploadData.put((byte)(pixel >> 16));
            uploadData.put((byte)(pixel >> 8));
            uploadData.put((byte)pixel);
            uploadData.put((byte)(pixel >> 24));
        }
        // flip sets the limit to the bytes written, so glTexImage2D reads exactly width * height *
        // 4 bytes from the start.
        uploadData.flip();
        IntBuffer texture = BufferUtils.createIntBuffer(1);
        GL11.glGenTextures(texture);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.get(0));
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, uploadData);
        return texture.get(0);
    }

    /**
     * Reads the wheel delta before calling super.f(). In the viewer any wheel motion steps one
     * image, up meaning previous. In the grid 120 units scroll one row of cardH + gap and any
     * smaller nonzero delta still moves a full row, so -120 adds 90 to scrollTarget with the
     * example layout.
     */
    @Override
    public void f()
    {
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0)
        {
            if (fullscreen)
            {
                navigate(wheel > 0 ? -1 : 1);
            }
            else
            {
                double lines = wheel / 120.0;
                if (Math.abs(lines) < 1.0) lines = wheel > 0 ? 1.0 : -1.0;
                scrollTarget -= lines * (cardH + gap);
                if (scrollTarget < 0.0) scrollTarget = 0.0;
                if (scrollTarget > maxScroll) scrollTarget = maxScroll;
            }
        }
        super.f();
    }

    /**
     * Button 1 always backs out one level: viewer to grid, grid to close. For button 0 the order
     * of tests decides which control wins: back button first, then the viewer controls, or in the
     * grid the folder button, the scrollbar, a card and finally the start of a content drag.
     */
    @Override
    protected void a(int x, int y, int button)
    {
        lastMouseY = y;
        if (button == 1)
        {
            if (fullscreen) leaveViewer(); else close();
            return;
        }
        if (button != 0) return;
        if (inside(x, y, backX, backY, BACK_WIDTH, BACK_HEIGHT))
        {
            if (fullscreen) leaveViewer(); else close();
            return;
        }
        if (fullscreen)
        {
            // Copy and file-browser buttons respond only in the viewer.
            if (inside(x, y, copyX, copyY, copyW, copyH)) { copyCurrent(); return; }
            if (inside(x, y, exploreX, exploreY, exploreW, exploreH))
            {
                Entry current = viewerIndex >= 0 && viewerIndex < entries.size() ? entries.get(viewerIndex) : null;
                openExplorer(current == null ? null : current.file);
                return;
            }
            if (y >= contentTop && y < viewerBottom())
            {
                // The 18-pixel strips at each edge act as previous and next, the same areas
                // drawSideArrow highlights.
                if (x >= 0 && x < 18) navigate(-1);
                else if (x >= c - 18 && x < c) navigate(1);
            }
            return;
        }
        if (inside(x, y, folderX, folderY, folderW, folderH))
        {
            openExplorer(null);
            return;
        }
        // Scrollbar hit area is 4 pixels wide, one wider than the drawn track.
        if (maxScroll > 0 && x >= scrollbarX && x < scrollbarX + 4 && y >= contentTop && y < contentBottom)
        {
            int visible = Math.max(1, contentBottom - contentTop);
            int thumb = scrollThumbHeight(visible);
            int thumbY = scrollThumbY(visible, thumb);
            // Grabbing the thumb keeps the grab point; clicking the track centres the thumb on the
            // pointer and jumps scrollTarget there, and updateScroll carries the drag on from that
            // point.
            if (y >= thumbY && y < thumbY + thumb)
            {
                dragOffset = y - thumbY;
            }
            else
            {
                dragOffset = thumb / 2;
                int travel = visible - thumb;
                if (travel > 0)
                {
                    double amount = (double)(y - contentTop - dragOffset) / travel;
                    if (amount < 0.0) amount = 0.0;
                    if (amount > 1.0) amount = 1.0;
                    scrollTarget = amount * maxScroll;
                }
            }
            dragging = true;
            return;
        }
        pressedCard = cardAt(x, y);
        // On desktop a click opens the card at once; on mobile it waits for release.
        if (pressedCard >= 0 && !Boolean.getBoolean("veil.mobile"))
        {
            openViewer(pressedCard);
            pressedCard = -1;
            pointerDown = false;
            return;
        }
        // Any other press inside the content starts a possible content drag, recorded for
        // updateScroll and the release handler.
        if (x >= contentLeft && x < contentRight && y >= contentTop && y < contentBottom)
        {
            pointerDown = true;
            scrollDragging = false;
            pressY = y;
            pressScroll = scroll;
        }
    }

    /**
     * On release of button 0 any drag ends; a press that never became a content drag and is
     * released over the card it started on opens that card, which is how a tap opens cards when
     * veil.mobile is set.
     */
    @Override
    protected void b(int x, int y, int button)
    {
        if (button != 0) return;
        dragging = false;
        if (pointerDown)
        {
            boolean tappedCard = !scrollDragging && pressedCard >= 0 && cardAt(x, y) == pressedCard;
            pointerDown = false;
            scrollDragging = false;
            if (tappedCard) openViewer(pressedCard);
        }
    }

    /**
     * Escape backs out one level. In the viewer, arrows and A/D step with wrap-around, Home and
     * End jump to the ends, and Return or Backspace go back to the grid. In the grid, arrows and
     * WASD move focus, Return opens it, Page Up and Page Down scroll, and Backspace closes; with
     * no entries only Backspace acts besides Escape.
     */
    @Override
    protected void a(char character, int code)
    {
        if (code == Keyboard.KEY_ESCAPE)
        {
            if (fullscreen) leaveViewer(); else close();
            return;
        }
        if (fullscreen)
        {
            if (code == Keyboard.KEY_LEFT || code == Keyboard.KEY_A) navigate(-1);
            else if (code == Keyboard.KEY_RIGHT || code == Keyboard.KEY_D) navigate(1);
            else if (code == Keyboard.KEY_HOME) navigateTo(0);
            else if (code == Keyboard.KEY_END) navigateTo(entries.size() - 1);
            else if (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_BACK) leaveViewer();
            return;
        }
        if (entries.isEmpty())
        {
            if (code == Keyboard.KEY_BACK) close();
            return;
        }
        if (code == Keyboard.KEY_UP || code == Keyboard.KEY_W) moveFocus(0, -1);
        else if (code == Keyboard.KEY_DOWN || code == Keyboard.KEY_S) moveFocus(0, 1);
        else if (code == Keyboard.KEY_LEFT || code == Keyboard.KEY_A) moveFocus(-1, 0);
        else if (code == Keyboard.KEY_RIGHT || code == Keyboard.KEY_D) moveFocus(1, 0);
        else if (code == Keyboard.KEY_RETURN) openViewer(focus);
        else if (code == Keyboard.KEY_PRIOR) page(-1);
        else if (code == Keyboard.KEY_NEXT) page(1);
        else if (code == Keyboard.KEY_HOME) { focus = 0; ensureVisible(focus); }
        else if (code == Keyboard.KEY_END) { focus = entries.size() - 1; ensureVisible(focus); }
        else if (code == Keyboard.KEY_BACK) close();
    }
    /**
     * Unlike navigate, opens an exact index without wrap-around and ignores one out of range, such
     * as -1 with an empty list.
     */
    private void navigateTo(int index)
    {
        if (index >= 0 && index < entries.size()) openViewer(index);
    }

    /**
     * Per-frame order: pump first so finished decodes are in place, then updateScroll so hover and
     * drawing use this frame's offset, then hover, then one of the two views.
     */
    @Override
    public void a(int mouseX, int mouseY, float partial)
    {
        lastMouseY = mouseY;
        pump();
        updateScroll();
        updateHover(mouseX, mouseY);
        if (fullscreen)
        {
            drawViewer();
        }
        else
        {
            drawGrid();
        }
    }

    /**
     * Recomputes every hover flag each frame so controls of the hidden view never stay
     * highlighted.
     */
    private void updateHover(int mouseX, int mouseY)
    {
        hoverBack = inside(mouseX, mouseY, backX, backY, BACK_WIDTH, BACK_HEIGHT);
        if (fullscreen)
        {
            hoverPrevious = entries.size() > 1 && mouseX >= 0 && mouseX < 18 && mouseY >= contentTop && mouseY < viewerBottom();
            hoverNext = entries.size() > 1 && mouseX >= c - 18 && mouseX < c && mouseY >= contentTop && mouseY < viewerBottom();
            hoverCopy = inside(mouseX, mouseY, copyX, copyY, copyW, copyH);
            hoverExplore = inside(mouseX, mouseY, exploreX, exploreY, exploreW, exploreH);
            hoverFolder = false;
            hoverCard = -1;
        }
        else
        {
            hoverExplore = false;
            hoverCopy = false;
            hoverPrevious = hoverNext = false;
            hoverFolder = inside(mouseX, mouseY, folderX, folderY, folderW, folderH);
            hoverCard = cardAt(mouseX, mouseY);
        }
    }

    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    private static boolean inside(int mouseX, int mouseY, int left, int top, int width, int height)
    {
        return mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height;
    }

    /**
     * Visits only rows that can be visible. With offset 79, visible 198 and row pitch 90, firstRow
     * is 0 and lastRow min(3, 277 / 90) = 3, so indexes 0 to 9 are visited; cards wholly outside
     * contentTop..contentBottom are skipped before drawCard and so request no thumbnail.
     */
    private void drawGrid()
    {
        a(0, 0, c, d, PANEL);
        drawHeader("СКРИНШОТЫ", plural(entries.size()));
        if (entries.isEmpty())
        {
            drawEmpty();
            drawFooter("F2 - сделать снимок   Esc - назад");
            return;
        }
        int visible = Math.max(1, contentBottom - contentTop);
        int current = offset();
        int firstRow = Math.max(0, current / (cardH + gap));
        int lastRow = Math.min(rows - 1, (current + visible) / (cardH + gap));
        int firstIndex = firstRow * cols;
        int lastIndex = Math.min(entries.size() - 1, (lastRow + 1) * cols + cols - 1);
        // The clip keeps partly scrolled cards off the header and footer; the finally block
        // disables the test and restores what pushScissor saved even if drawing throws.
        pushScissor(contentLeft, contentTop, contentRight - contentLeft, visible);
        try
        {
            for (int index = firstIndex; index <= lastIndex; ++index)
            {
                int row = index / cols;
                int col = index % cols;
                int x = gridLeft + col * (cardW + gap);
                int y = gridTop + row * (cardH + gap) - current;
                if (y + cardH <= contentTop || y >= contentBottom) continue;
                drawCard(index, x, y, index == hoverCard, index == focus);
            }
        }
        finally
        {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glPopAttrib();
        }
        // Eviction spares the same index range, which reaches one row past lastRow, so thumbnails
        // just beyond the drawn cards are kept.
        evict(firstIndex, lastIndex);
        drawScrollbar(visible);
        drawFooter("Колесо - листать   Клик - открыть   Esc - назад");
    }

    /**
     * The count is right-aligned 8 pixels left of the back button; the folder button is drawn only
     * in the grid.
     */
    private void drawHeader(String title, String count)
    {
        a(margin, 22, c - margin, 23, 0xFF2B3E31);
        g.b(title, margin + 1, 10, TEXT);
        if (!fullscreen)
        {
            drawSmallButton(folderX, folderY, folderW, folderH, "Проводник", hoverFolder);
        }
        int countX = backX - 8 - g.a(count);
        g.b(count, countX, 10, MUTED);
        drawBackButton();
    }

    private void drawSmallButton(int x, int y, int w, int h, String label, boolean hover)
    {
        int background = hover ? 0xFF304639 : 0xFF17231C;
        int accent = hover ? 0xFF6B876F : 0xFF3D5745;
        int shadow = 0xFF050A07;
        int text = hover ? GOLD : TEXT;
        a(x, y, x + w, y + h, background);
        a(x, y, x + w, y + 1, accent);
        a(x, y + h - 1, x + w, y + h, shadow);
        a(x, y, x + 1, y + h, hover ? 0xFF526B57 : 0xFF304639);
        a(x + w - 1, y, x + w, y + h, shadow);
        g.b(label, x + (w - g.a(label)) / 2, y + (h - 8) / 2 + 1, text);
    }

    private void drawBackButton()
    {
        int bg = hoverBack ? 0xFF304639 : 0xFF17231C;
        int accent = hoverBack ? 0xFF6B876F : 0xFF3D5745;
        int shadow = 0xFF050A07;
        int text = hoverBack ? GOLD : TEXT;
        a(backX, backY, backX + BACK_WIDTH, backY + BACK_HEIGHT, bg);
        a(backX, backY, backX + BACK_WIDTH, backY + 1, accent);
        a(backX, backY + BACK_HEIGHT - 1, backX + BACK_WIDTH, backY + BACK_HEIGHT, shadow);
        String label = "< Назад";
        g.b(label, backX + (BACK_WIDTH - g.a(label)) / 2, backY + 4, text);
    }

    /**
     * A live notice replaces the hint, red for errors and gold otherwise; either is shortened by
     * trim to fit between the margins.
     */
    private void drawFooter(String text)
    {
        a(margin, d - 16, c - margin, d - 15, 0xFF223329);
        String visible = text;
        int color = MUTED;
        if (actionNotice != null && System.currentTimeMillis() < actionNoticeUntil)
        {
            visible = actionNotice;
            color = actionNoticeError ? 0xFFFF6666 : GOLD;
        }
        g.b(trim(visible, c - margin * 2 - 2), margin + 1, d - 9, color);
    }

    /**
     * Centres a small picture made of a() calls above two lines of text; the texts switch to the
     * error pair when scanError is set.
     */
    private void drawEmpty()
    {
        int centerX = c / 2;
        int centerY = contentTop + Math.max(12, (contentBottom - contentTop) / 2 - 32);
        a(centerX - 23, centerY, centerX + 23, centerY + 32, 0xFF101A14);
        a(centerX - 23, centerY, centerX + 23, centerY + 1, 0xFF3A5142);
        a(centerX - 23, centerY + 31, centerX + 23, centerY + 32, SHADOW);
        a(centerX - 22, centerY + 26, centerX + 22, centerY + 31, 0xFF16241B);
        // Nine staggered columns whose tops rise one pixel every second column form a slope.
        for (int row = 0; row < 9; ++row)
        {
            a(centerX - 18 + row, centerY + 21 - row / 2, centerX - 16 + row, centerY + 26, BORDER);
        }
        a(centerX + 7, centerY + 6, centerX + 13, centerY + 12, 0xFF415A49);
        String title = scanError == null ? "Скриншотов пока нет" : "Не удалось открыть папку снимков";
        g.b(title, centerX - g.a(title) / 2, centerY + 42, scanError == null ? TEXT : 0xFFFF5555);
        String hint = scanError == null ? "Нажми F2 в игре - снимок появится здесь" : "Проверь папку game/screenshots";
        g.b(hint, centerX - g.a(hint) / 2, centerY + 56, MUTED);
    }

    /**
     * Colours follow state, with selected taking precedence over hover; the thumbnail is fitted
     * inside the 16:9 area. Example: a 240x180 thumbnail in a 129x73 area gets scale min(0.5375,
     * 0.4056) = 0.4056, is shown 97x73 and centred with 16 pixels either side.
     */
    private void drawCard(int index, int x, int y, boolean hover, boolean selected)
    {
        Entry entry = entries.get(index);
        int border = selected ? GOLD : hover ? 0xFF788F76 : BORDER;
        int background = selected ? 0xFF1B2C20 : hover ? 0xFF17251B : 0xFF101A14;
        a(x, y, x + cardW, y + cardH, background);
        a(x, y, x + cardW, y + 1, border);
        a(x, y, x + 1, y + cardH, border);
        a(x + cardW - 1, y, x + cardW, y + cardH, 0xFF060A07);
        a(x, y + cardH - 1, x + cardW, y + cardH, 0xFF060A07);
        int innerW = cardW - 2;
        int thumbX = x + 1, thumbY = y + 1;
        a(thumbX, thumbY, thumbX + innerW, thumbY + thumbH, SHADOW);
        // This call is what queues thumbnail requests, so only cards actually drawn are decoded.
        int texture = thumbnailTexture(index);
        if (texture >= 0)
        {
            Thumbnail thumbnail = thumbnails.get(index);
            float scale = Math.min(innerW / (float)thumbnail.width, thumbH / (float)thumbnail.height);
            int shownW = Math.max(1, Math.round(thumbnail.width * scale));
            int shownH = Math.max(1, Math.round(thumbnail.height * scale));
            blit(texture, thumbX + (innerW - shownW) / 2, thumbY + (thumbH - shownH) / 2, shownW, shownH);
        }
        else
        {
            // A failed decode shows a red mark; a pending one shows dots.
            String state = thumbnailFailed.contains(index) ? "!" : "...";
            int stateColor = thumbnailFailed.contains(index) ? 0xFFFF6666 : 0xFF657A67;
            g.b(state, thumbX + (innerW - g.a(state)) / 2, thumbY + thumbH / 2 - 4, stateColor);
        }
        if (hover)
        {
            // Light overlay with corner brackets.
            a(thumbX, thumbY, thumbX + innerW, thumbY + thumbH, 0x18FFFFFF);
            int bracket = GOLD;
            a(thumbX + 4, thumbY + 4, thumbX + 11, thumbY + 5, bracket);
            a(thumbX + 4, thumbY + 4, thumbX + 5, thumbY + 11, bracket);
            a(thumbX + innerW - 11, thumbY + 4, thumbX + innerW - 4, thumbY + 5, bracket);
            a(thumbX + innerW - 5, thumbY + 4, thumbX + innerW - 4, thumbY + 11, bracket);
            a(thumbX + 4, thumbY + thumbH - 5, thumbX + 11, thumbY + thumbH - 4, bracket);
            a(thumbX + 4, thumbY + thumbH - 11, thumbX + 5, thumbY + thumbH - 4, bracket);
            a(thumbX + innerW - 11, thumbY + thumbH - 5, thumbX + innerW - 4, thumbY + thumbH - 4, bracket);
            a(thumbX + innerW - 5, thumbY + thumbH - 11, thumbX + innerW - 4, thumbY + thumbH - 4, bracket);
        }
        // Name is trimmed to cardW - 6 and centred below the thumbnail.
        String name = trim(entry.name, cardW - 6);
        g.b(name, x + (cardW - g.a(name)) / 2, y + thumbH + 9, hover || selected ? GOLD : MUTED);
    }

    /**
     * Nothing is drawn when the content fits; the thumb turns gold while dragged.
     */
    private void drawScrollbar(int visible)
    {
        if (maxScroll <= 0) return;
        int thumb = scrollThumbHeight(visible);
        int y = scrollThumbY(visible, thumb);
        a(scrollbarX, contentTop, scrollbarX + 3, contentBottom, 0x66000000);
        a(scrollbarX, y, scrollbarX + 3, y + thumb, dragging ? GOLD : 0xFF7A927E);
    }

    /**
     * Thumb length is the visible fraction of the content, at least 12 pixels: visible 198 and
     * totalHeight 356 give round(198 * 198 / 356) = 110. With nothing to scroll it fills the
     * track.
     */
    private int scrollThumbHeight(int visible)
    {
        if (maxScroll <= 0) return visible;
        return Math.max(12, Math.round(visible * (visible / (float)totalHeight)));
    }

    /**
     * Maps scroll onto the free part of the track: with travel 88, maxScroll 158 and scroll 79 the
     * thumb sits 44 below contentTop.
     */
    private int scrollThumbY(int visible, int thumb)
    {
        int travel = Math.max(0, visible - thumb);
        if (travel == 0) return contentTop;
        int value = maxScroll == 0 ? 0 : (int)Math.round(scroll * ((double)travel / maxScroll));
        if (value < 0) value = 0;
        if (value > travel) value = travel;
        return contentTop + value;
    }

    /**
     * Draws the image fitted between 22-pixel side margins and viewerBottom, or a loading or error
     * message, then the details line, both buttons and, with two or more entries, the side arrows.
     */
    private void drawViewer()
    {
        a(0, 0, c, d, 0xFF050807);
        Entry entry = viewerIndex >= 0 && viewerIndex < entries.size() ? entries.get(viewerIndex) : null;
        int titleLeft = BACK_WIDTH + margin + 10;
        String title = entry == null ? "" : trim(entry.name, Math.max(20, c - titleLeft * 2));
        drawHeader(title, entries.isEmpty() ? "0 / 0" : viewerIndex + 1 + " / " + entries.size());

        int left = 22, right = c - 22, top = contentTop, bottom = viewerBottom();
        int availableW = Math.max(1, right - left);
        int availableH = Math.max(1, bottom - top);
        if (viewerTexture >= 0 && viewerWidth > 0 && viewerHeight > 0)
        {
            // With c = 427 and d = 240 the area is 383x176; a 2560x1440 texture gets scale
            // min(0.1496, 0.1222) = 0.1222 and is drawn 313x176, centred with 35 pixels either
            // side.
            float scale = Math.min(availableW / (float)viewerWidth, availableH / (float)viewerHeight);
            int drawW = Math.max(1, Math.round(viewerWidth * scale));
            int drawH = Math.max(1, Math.round(viewerHeight * scale));
            int drawX = left + (availableW - drawW) / 2;
            int drawY = top + (availableH - drawH) / 2;
            a(drawX - 2, drawY - 2, drawX + drawW + 2, drawY + drawH + 2, 0xCC000000);
            blit(viewerTexture, drawX, drawY, drawW, drawH);
        }
        else
        {
            String message;
            int messageColor;
            if (viewerError != null)
            {
                message = viewerError;
                messageColor = 0xFFFF6666;
            }
            else
            {
                // Cycles through 0 to 3 dots, changing every 350 ms.
                int dots = (int)(System.currentTimeMillis() / 350L % 4L);
                String suffix = new String(new char[dots]).replace('\0', '.');
                message = "Загрузка" + suffix;
                messageColor = TEXT;
            }
            g.b(message, c / 2 - g.a(message) / 2, top + availableH / 2 - 4, messageColor);
        }

        String details = null;
        int detailsColor = MUTED;
        // Details priority: a live notice, then date, original size and file size once the texture
        // is loaded, otherwise just the name.
        if (actionNotice != null && System.currentTimeMillis() < actionNoticeUntil)
        {
            details = actionNotice;
            detailsColor = actionNoticeError ? 0xFFFF6666 : GOLD;
        }
        else if (viewerTexture >= 0 && entry != null)
        {
            // Date and size come from the values captured at scan, so later changes to the file
            // are not shown.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);
            details = format.format(new Date(entry.modified)) + "   |   " + viewerOriginalWidth + "x" + viewerOriginalHeight + "   |   " + size(entry.length);
        }
        else if (entry != null)
        {
            details = trim(entry.name, c - margin * 2 - 2);
        }
        if (details != null)
        {
            // Trimmed to the gap between the two buttons and centred in it.
            String shown = trim(details, Math.max(20, exploreX - copyX - copyW - 12));
            int detailsCenter = (copyX + copyW + exploreX) / 2;
            g.b(shown, detailsCenter - g.a(shown) / 2, d - 28, detailsColor);
        }
        drawSmallButton(copyX, copyY, copyW, copyH, "Скопировать", hoverCopy);
        drawSmallButton(exploreX, exploreY, exploreW, exploreH, "Проводник", hoverExplore);
        if (entries.size() > 1)
        {
            drawSideArrow(true, hoverPrevious);
            drawSideArrow(false, hoverNext);
        }
    }

    /**
     * Builds the arrow from 8 two-pixel columns whose height shrinks by 2 each step and which
     * shift one pixel per step towards the point: leftwards for previous, rightwards for next.
     */
    private void drawSideArrow(boolean left, boolean hover)
    {
        int x = left ? 0 : c - 18;
        if (hover) a(x, contentTop, x + 18, contentBottom, 0x55000000);
        int cx = x + 9;
        int cy = (contentTop + contentBottom) / 2;
        int color = hover ? GOLD : 0x99D6E1D3;
        for (int row = 0; row < 8; ++row)
        {
            int y1 = cy - 7 + row;
            int y2 = cy + 8 - row;
            if (y1 >= y2) break;
            if (left) a(cx + 3 - row, y1, cx + 5 - row, y2, color);
            else a(cx - 4 + row, y1, cx - 2 + row, y2, color);
        }
    }

    /**
     * Returns the value unchanged when g.a of it is within widthLimit; otherwise removes one
     * character at a time from the end until it plus "..." fits, and returns "..." alone when that
     * is not below the limit. A null value yields an empty string.
     */
    private String trim(String value, int widthLimit)
    {
        if (value == null) return "";
        if (g.a(value) <= widthLimit) return value;
        String suffix = "...";
        if (g.a(suffix) >= widthLimit) return suffix;
        String result = value;
        while (result.length() > 0 && g.a(result + suffix) > widthLimit)
        {
            result = result.substring(0, result.length() - 1);
        }
        return result + suffix;
    }

    /**
     * Picks the Russian noun form for the count: 11 to 14 in the last two digits take the many
     * form, then a last digit of 1 the singular and 2 to 4 the few form. So 1 and 21 give снимок,
     * 3 gives снимка, 12 and 25 give снимков.
     */
    private static String plural(int count)
    {
        int tail = count % 100, lastTwo = count % 10;
        if (tail >= 11 && tail <= 14) return count + " снимков";
        if (lastTwo == 1) return count + " снимок";
        if (lastTwo >= 2 && lastTwo <= 4) return count + " снимка";
        return count + " снимков";
    }

    /**
     * From 1 MiB up it shows one decimal with a comma, so 1572864 bytes gives 1,5 МБ; below that
     * it shows whole KiB, never less than 1, so 500 bytes gives 1 КБ.
     */
    private static String size(long bytes)
    {
        if (bytes >= 1048576L) return String.format(Locale.ROOT, "%.1f МБ", bytes / 1048576.0).replace('.', ',');
        return Math.max(1L, bytes / 1024L) + " КБ";
    }

    // Converts GUI coordinates to window pixels for glScissor (origin at the bottom).
    private void pushScissor(int x, int y, int width, int height)
    {
        // Saves scissor and enable state; each call must be paired with the glPopAttrib in
        // drawGrid's finally block.
        GL11.glPushAttrib(GL11.GL_SCISSOR_BIT | GL11.GL_ENABLE_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // Scales by b.d / c across and b.e / d down and flips y, rounding outward so edge pixels
        // stay inside the clip.
        int left = (int)Math.floor(x * (double)b.d / c);
        int right = (int)Math.ceil((x + width) * (double)b.d / c);
        int bottom = (int)Math.floor((d - y - height) * (double)b.e / d);
        int top = (int)Math.ceil((d - y) * (double)b.e / d);
        GL11.glScissor(left, bottom, Math.max(0, right - left), Math.max(0, top - bottom));
    }

    /**
     * Draws a textured quad with alpha blending, saving and restoring texture, colour-buffer and
     * enable state so surrounding drawing is unaffected. Texture v = 0 is placed at the top edge
     * y, matching the top-first row order written by upload.
     */
    private void blit(int texture, int x, int y, int width, int height)
    {
        GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT);
        try
        {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // White colour so the texture is drawn without tint.
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0.0F, 0.0F); GL11.glVertex2i(x, y);
            GL11.glTexCoord2f(0.0F, 1.0F); GL11.glVertex2i(x, y + height);
            GL11.glTexCoord2f(1.0F, 1.0F); GL11.glVertex2i(x + width, y + height);
            GL11.glTexCoord2f(1.0F, 0.0F); GL11.glVertex2i(x + width, y);
            GL11.glEnd();
        }
        finally
        {
            GL11.glPopAttrib();
        }
    }

    /**
     * Reads the size from the header first, rejects empty images and ones over 40,000,000 pixels,
     * computes the target size, reads with subsampling and finishes with scale, returning the
     * original dimensions alongside. Example: a 1920x1080 thumbnail targets 320x180; subsampling
     * min(1920 / 640, 1080 / 360) = 3 reads it at 640x360, and scale draws that bicubic to
     * 320x180.
     */
    private static Decoded decode(File file, int maxWidth, int maxHeight, boolean full) throws IOException
    {
        ImageInputStream input = ImageIO.createImageInputStream(file);
        if (input == null) throw new IOException("Image stream unavailable");
        ImageReader reader = null;
        try
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Unsupported image");
            reader = readers.next();
            // Seek-forward-only and ignore-metadata are both set, as only the first image's pixels
            // are read.
            reader.setInput(input, true, true);
            int originalWidth = reader.getWidth(0);
            int originalHeight = reader.getHeight(0);
            if (originalWidth <= 0 || originalHeight <= 0 || (long)originalWidth * originalHeight > 40000000L)
            {
                throw new IOException("Image dimensions rejected");
            }
            int targetWidth = originalWidth, targetHeight = originalHeight;
            // Full images only shrink to fit; thumbnails always scale to the box.
            if (full)
            {
                if (originalWidth > maxWidth || originalHeight > maxHeight)
                {
                    float scale = Math.min(maxWidth / (float)originalWidth, maxHeight / (float)originalHeight);
                    targetWidth = Math.max(1, Math.round(originalWidth * scale));
                    targetHeight = Math.max(1, Math.round(originalHeight * scale));
                }
            }
            else
            {
                float scale = Math.min(maxWidth / (float)originalWidth, maxHeight / (float)originalHeight);
                targetWidth = Math.max(1, Math.round(originalWidth * scale));
                targetHeight = Math.max(1, Math.round(originalHeight * scale));
            }
            int subsampling = 1;
            // Subsampling is used only when the source is over twice the target, and it keeps at
            // least about twice the target resolution for the final smoothing.
            if (originalWidth > targetWidth * 2 || originalHeight > targetHeight * 2)
            {
                subsampling = Math.max(1, Math.min(originalWidth / Math.max(1, targetWidth * 2), originalHeight / Math.max(1, targetHeight * 2)));
            }
            ImageReadParam parameters = reader.getDefaultReadParam();
            if (subsampling > 1) parameters.setSourceSubsampling(subsampling, subsampling, 0, 0);
            BufferedImage source = null;
            try
            {
                // If the subsampled read throws, the image is read again at full size.
                source = reader.read(0, parameters);
            }
            catch (RuntimeException | IOException ignored)
            {
                source = reader.read(0);
            }
            if (source == null) throw new IOException("Empty image");
            BufferedImage thumbnail = scale(source, targetWidth, targetHeight);
            return new Decoded(thumbnail, originalWidth, originalHeight);
        }
        finally
        {
            // Reader and stream are released in the finally block whether or not decoding
            // succeeded.
            if (reader != null) reader.dispose();
            input.close();
        }
    }

    // Halves the image step by step before the final bicubic pass.
    private static BufferedImage scale(BufferedImage source, int targetWidth, int targetHeight)
    {
        int width = source.getWidth(), height = source.getHeight();
        // Already at target size: the source is returned as is, keeping its image type.
        if (width == targetWidth && height == targetHeight) return source;
        BufferedImage current = source;
        int currentWidth = width, currentHeight = height;
        // Halves both sides, never below the target, while both exceed twice the target: 1000x1000
        // to 100x100 steps to 500, 250 and 125, then the final pass draws 125 down to 100.
        while (currentWidth > targetWidth * 2 && currentHeight > targetHeight * 2)
        {
            currentWidth = Math.max(targetWidth, currentWidth / 2);
            currentHeight = Math.max(targetHeight, currentHeight / 2);
            // Intermediate and final images are TYPE_INT_RGB, without an alpha channel.
            BufferedImage step = new BufferedImage(currentWidth, currentHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = step.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(current, 0, 0, currentWidth, currentHeight, null);
            graphics.dispose();
            current = step;
        }
        BufferedImage target = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        graphics.drawImage(current, 0, 0, targetWidth, targetHeight, null);
        graphics.dispose();
        return target;
    }

    /**
     * Metadata read once at scan: display name without the last extension, size in bytes and
     * modification time. A name whose only dot is at position 0 keeps its full text.
     */
    private static final class Entry
    {
        final File file;
        final String name;
        final long length;
        final long modified;
        Entry(File file)
        {
            this.file = file;
            String value = file.getName();
            int dot = value.lastIndexOf('.');
            this.name = dot > 0 ? value.substring(0, dot) : value;
            this.length = file.length();
            this.modified = file.lastModified();
        }
    }

    /**
     * Decoded image waiting for upload; thumbnailTexture replaces it with texture and nulls image,
     * while width and height stay for fitting the quad.
     */
    private static final class Thumbnail
    {
        BufferedImage image;
        final int width, height;
        int texture = -1;
        Thumbnail(BufferedImage image, int width, int height)
        {
            this.image = image;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Worker output for one thumbnail; a null image marks a failed decode.
     */
    private static final class ThumbnailResult
    {
        final int index;
        final BufferedImage image;
        ThumbnailResult(int index, BufferedImage image)
        {
            this.index = index;
            this.image = image;
        }
    }

    /**
     * Worker output for the viewer: the scaled image plus the file's original width and height,
     * both 0 with a null image on failure.
     */
    private static final class FullResult
    {
        final int index, width, height;
        final BufferedImage image;
        FullResult(int index, BufferedImage image, int width, int height)
        {
            this.index = index;
            this.image = image;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Return value of decode: the scaled image and the source dimensions before scaling.
     */
    private static final class Decoded
    {
        final BufferedImage image;
        final int width, height;
        Decoded(BufferedImage image, int width, int height)
        {
            this.image = image;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Clipboard wrapper offering a single image flavour; getTransferDataFlavors returns a copy so
     * callers cannot alter the shared array.
     */
    private static final class ImageSelection implements Transferable
    {
        private static final DataFlavor[] FLAVORS = new DataFlavor[] { DataFlavor.imageFlavor };
        private final BufferedImage image;
        ImageSelection(BufferedImage image) { this.image = image; }
        @Override
        public DataFlavor[] getTransferDataFlavors() { return FLAVORS.clone(); }
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
        {
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
