/*
 * Builds the console export sheet and delivers its file. Tapping share or save fetches log pages
 * one after another through the host's service, then ConsoleExport turns the lines into dated CRLF
 * text, BOM-prefixed UTF-8 bytes and a file name. Share writes the bytes into the cache and opens
 * the system chooser with a read grant. Save hands the name and bytes to host.saveAs, and write
 * copies bytes to a Storage Access Framework URI. The click listener and its callbacks share the
 * busy flag, the chosen range and the panel through one-element arrays, and every async step
 * checks host.alive() before touching views.
 */
package gg.melnonix.mobile.cloud.console;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import gg.melnonix.mobile.R;
import gg.melnonix.mobile.cloud.CloudModel;
import gg.melnonix.mobile.cloud.CloudProblem;
import gg.melnonix.mobile.cloud.CloudService;
import gg.melnonix.mobile.cloud.ui.CloudUi;
import gg.melnonix.mobile.social.ui.BottomPanel;
import gg.melnonix.mobile.social.ui.SocialUi;
import gg.melnonix.mobile.ui.Haptics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The export sheet, and the writing of the file it produces.
 *
 * <p>A shared file is written to the cache directory and handed to the system sharer
 * through a FileProvider URI with a read grant; a saved file goes to a destination the
 * host picks.</p>
 */
public final class ConsoleShare {

    private ConsoleShare() {}

    /**
     * FileProvider authority that share passes to getUriForFile; if no provider is registered
     * under this name, that call throws IllegalArgumentException, which share catches and shows as
     * a failure toast.
     */
    public static String authority(Context c) {
        return c.getPackageName() + ".projects.share";
    }

    /** The sheet: three windows, share or save. Writes nothing until the player asks. */
    public static void open(Host host, CloudModel.Account account, String lang) {
        Context c = host.activity();
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        int p = CloudUi.dp(c, 16);
        body.setPadding(p, 0, p, p);

        TextView title = CloudUi.text(c, c.getString(R.string.projects_feat_console_export),
                17, R.color.projects_bone_100, true);
        try {
            // getFont can throw Resources.NotFoundException, a RuntimeException, which the catch
            // below turns into the default typeface.
            Typeface font = ResourcesCompat.getFont(c, R.font.tektur_semibold);
            if (font != null) title.setTypeface(font);
        } catch (RuntimeException e) {
            // keep the default typeface
        }
        // setAccessibilityHeading exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        title.setPadding(CloudUi.dp(c, 8), CloudUi.dp(c, 2), CloudUi.dp(c, 8), CloudUi.dp(c, 8));
        body.addView(title);

        ConsoleExport.Range[] ranges = {ConsoleExport.Range.HOUR, ConsoleExport.Range.TODAY, ConsoleExport.Range.DAYS3};
        // A one-element array so the choices lambda can change it; index 1 is TODAY, matching the
        // preselected index passed to choices, and it indexes ranges in the same order as the
        // three labels.
        int[] choice = {1};
        body.addView(CloudUi.choices(c, new CharSequence[] {
                c.getString(R.string.projects_feat_console_hour),
                c.getString(R.string.projects_feat_console_today),
                c.getString(R.string.projects_feat_console_days3)
        }, 1, i -> choice[0] = i));

        // Stays hidden until an export comes back empty or fails; both paths reuse this one view.
        TextView note = CloudUi.note(c, "");
        note.setVisibility(View.GONE);
        body.addView(note);

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(CloudUi.dp(c, 4), CloudUi.dp(c, 14), CloudUi.dp(c, 4), 0);
        // The panel is built at the end of open, after this listener, so the array lets done()
        // reach and dismiss it.
        final BottomPanel[] panel = new BottomPanel[1];
        final boolean[] busy = {false}; // a second tap must not start a second collection
        Button share = CloudUi.button(c, c.getString(R.string.projects_feat_console_share), true, null);
        Button save = CloudUi.button(c, c.getString(R.string.projects_feat_console_save), false, null);
        View.OnClickListener go = v -> {
            if (busy[0]) return;
            busy[0] = true;
            share.setEnabled(false);
            save.setEnabled(false);
            boolean keep = v == share; // keep: hand to the sharer; otherwise save elsewhere
            collect(host, account, ranges[choice[0]], new Collected() {
                @Override
                public void done(List<CloudModel.ConsoleLine> lines) {
                    // Buttons are re-enabled before the alive check so the flag never stays set.
                    busy[0] = false;
                    share.setEnabled(true);
                    save.setEnabled(true);
                    // The host may have gone while pages were loading; return before touching its
                    // views or resources.
                    if (!host.alive()) return;
                    if (lines.isEmpty()) {
                        Haptics.reject(v);
                        note.setText(c.getString(R.string.projects_feat_console_export_empty));
                        note.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Names the file by the service's clock rather than the device's, matching the
                    // clock collect used for the range.
                    String name = ConsoleExport.fileName(account.name, lang, host.service().nowSeconds());
                    byte[] data = ConsoleExport.bytes(ConsoleExport.text(lines, names(c)));
                    Haptics.confirm(v);
                    // The sheet closes before the chooser or save destination takes over; panel[0]
                    // is null only if the callback runs before open finishes.
                    BottomPanel hosted = panel[0];
                    if (hosted != null) hosted.dismiss();
                    if (keep) share(host.activity(), name, data);
                    else host.saveAs(name, data);
                }

                @Override
                public void failed() {
                    busy[0] = false;
                    share.setEnabled(true);
                    save.setEnabled(true);
                    if (!host.alive()) return;
                    Haptics.reject(v);
                    note.setText(c.getString(R.string.projects_feat_console_export_failed));
                    note.setVisibility(View.VISIBLE);
                }
            });
        };
        share.setOnClickListener(go);
        save.setOnClickListener(go);
        row.addView(share, CloudUi.weight(1));
        LinearLayout.LayoutParams half = CloudUi.weight(1);
        half.setMarginStart(CloudUi.dp(c, 10));
        row.addView(save, half);
        body.addView(row, CloudUi.matchWrap());

        panel[0] = BottomPanel.of(c, body, 0.85f);
        panel[0].show();
    }

    /** The kind words a file is written with, resolved from string resources. */
    public static ConsoleExport.Names names(Context c) {
        // Every FileKind maps to a string; CONSOLE falls to the default branch.
        return kind -> {
            switch (kind) {
                case CHAT: return c.getString(R.string.projects_feat_console_kind_chat);
                case PRIVATE: return c.getString(R.string.projects_feat_console_kind_private);
                case SERVER: return c.getString(R.string.projects_feat_console_kind_server);
                case TITLE: return c.getString(R.string.projects_feat_console_kind_title);
                case COMMAND: return c.getString(R.string.projects_feat_console_kind_command);
                case CONNECTION: return c.getString(R.string.projects_feat_console_kind_connection);
                case ERROR: return c.getString(R.string.projects_feat_console_kind_error);
                default: return c.getString(R.string.projects_feat_console_kind_console);
            }
        };
    }

    /** Fetches log pages from the range's start to now until there is no next page,
     *  the page cap is reached, or the host is gone. */
    private static void collect(Host host, CloudModel.Account account, ConsoleExport.Range range, Collected done) {
        // now and from are fixed once so every page asks for the same window; for example HOUR at
        // nowSec 10000 requests 6400 to 10000 on each page.
        long nowSec = host.service().nowSeconds();
        long fromSec = ConsoleExport.from(range, nowSec);
        List<CloudModel.ConsoleLine> lines = new ArrayList<>();
        int[] pages = {0};
        // The callback needs a reference to itself to request the next page; a generic array
        // cannot be created directly, hence the raw array.
        CloudService.Result<CloudModel.LogPage>[] self = new CloudService.Result[1];
        self[0] = new CloudService.Result<CloudModel.LogPage>() {
            @Override
            public void ok(CloudModel.LogPage p) {
                lines.addAll(p.lines);
                pages[0]++;
                // Lines accumulate across pages; reaching MAX_PAGES (40) or losing the host ends
                // early with the lines gathered so far, and done then checks alive itself.
                if (p.next == null || pages[0] >= ConsoleExport.MAX_PAGES || !host.alive()) {
                    done.done(lines);
                    return;
                }
                host.service().logs(account.id, fromSec, nowSec, p.next, self[0]);
            }

            @Override
            public void failed(CloudProblem problem) {
                // A failure on any page drops the lines already collected; the sheet only shows
                // the failure note.
                done.failed();
            }
        };
        // A null cursor asks for the first page; each later request passes the previous page's
        // next.
        host.service().logs(account.id, fromSec, nowSec, null, self[0]);
    }

    /** Write to cache/console and open the system sharer. */
    static void share(Activity a, String name, byte[] data) {
        try {
            File dir = new File(a.getCacheDir(), "console");
            // A failed mkdirs is not checked here; the FileOutputStream below then throws and the
            // catch reports it.
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete(); // last export only
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            // getUriForFile throws IllegalArgumentException if the file lies outside the
            // provider's configured paths; the catch covers it.
            Uri uri = FileProvider.getUriForFile(a, authority(a), file);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, name)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // URI read grants apply to the intent's data and ClipData, not to extras, so the
            // stream URI is also set as ClipData for the grant to reach the receiving app.
            send.setClipData(ClipData.newRawUri(name, uri));
            a.startActivity(Intent.createChooser(send, a.getString(R.string.projects_feat_console_share)));
        } catch (IOException | RuntimeException e) {
            SocialUi.toastLong(a, a.getString(R.string.projects_feat_console_export_failed));
        }
    }

    /** Write to a Storage-Access-Framework destination. */
    public static void write(Context c, Uri uri, byte[] data) {
        // A null URI or null data is ignored without any toast.
        if (uri == null || data == null) return;
        try (OutputStream out = c.getContentResolver().openOutputStream(uri, "w")) {
            // openOutputStream can return null; throwing turns that into the same failure toast as
            // an I/O error.
            if (out == null) throw new IOException("no stream");
            out.write(data);
            SocialUi.toast(c, c.getString(R.string.projects_feat_console_saved));
        } catch (IOException | RuntimeException e) {
            SocialUi.toastLong(c, c.getString(R.string.projects_feat_console_export_failed));
        }
    }

    /**
     * Supplies the Activity for views and resources, the service for its clock and log pages, and
     * the save path; alive() is checked after each asynchronous step.
     */
    public interface Host {
        boolean alive();
        Activity activity();
        CloudService service();
        /** Saves the file's bytes under the given name at a place the host chooses. */
        void saveAs(String name, byte[] data);
    }

    /**
     * collect reports through done with all gathered lines, or through failed with none.
     */
    interface Collected {
        void done(List<CloudModel.ConsoleLine> lines);
        void failed();
    }
}
