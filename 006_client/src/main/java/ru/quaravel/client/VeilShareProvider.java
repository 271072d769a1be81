/*
 * Read-only content provider that serves exactly two fixed files from the app's cache directory,
 * "app-update.apk" and "the-veil-log.txt". Every URI is checked by file(): its whole path must be
 * "/" plus one of those names. openFile accepts only mode "r", query answers OpenableColumns name
 * and size, and insert, update and delete always throw.
 */
package ru.quaravel.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class VeilShareProvider extends ContentProvider {

    /**
     * Both checks are needed. The last segment picks the name, and the exact path comparison
     * rejects nested paths such as "/x/app-update.apk" that share the same last segment.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!("app-update.apk".equals(name) || "the-veil-log.txt".equals(name)) ||
                !("/" + name).equals(uri.getPath())) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Only the exact APK path gets the package-archive type. Every other URI, including ones
     * file() would reject, is reported as text/plain.
     */
    @Override public String getType(Uri uri) {
        return "/app-update.apk".equals(uri.getPath())
                ? "application/vnd.android.package-archive"
                : "text/plain";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or "w", is refused.
        // ParcelFileDescriptor.open also throws FileNotFoundException when the cache file does not
        // exist yet.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArguments, String sortOrder) {
        File file;
        // Unknown URIs produce a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException exception) { return null; }
        // A null projection defaults to display name and size. Unrecognised columns get null, and
        // the cursor always has exactly one row. File.length() gives 0 for a missing file.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }
}
