/*
 * Serves one cached update package to other apps through a single fixed content URI. Only
 * read-only opening and a one-row metadata query are supported; any other URI gets null or
 * FileNotFoundException, and insert, update and delete always throw.
 */
package lk.worship.sinhala;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    static final Uri URI = Uri.parse(
            "content://lk.worship.sinhala.updates/update.apk"
    );

    /**
     * Fixed location of the served package inside the app cache directory.
     */
    static File apk(Context context) {
        return new File(context.getCacheDir(), "verified-update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri requested) {
        // Reports the package MIME type only for the exact URI, null otherwise.
        return URI.equals(requested) ? MIME : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri requested, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "w" or "rw" requests fail; a missing file also
        // makes the open throw FileNotFoundException.
        if (!URI.equals(requested) || !"r".equals(mode))
            throw new FileNotFoundException();

        return ParcelFileDescriptor.open(
                apk(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override
    public Cursor query(
            Uri requested,
            String[] columns,
            String selection,
            String[] arguments,
            String order
    ) {
        if (!URI.equals(requested)) return null;
        // Without requested columns, the cursor answers display name and size.
        if (columns == null)
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor result = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = result.newRow();
        // Fills one row; size is the file length, which is 0 when the file is absent, and unknown
        // columns get null.
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column))
                row.add("update.apk");
            else if (OpenableColumns.SIZE.equals(column))
                row.add(apk(getContext()).length());
            else
                row.add(null);
        }
        return result;
    }

    @Override
    public int delete(Uri requested, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri requested, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri requested,
            ContentValues values,
            String selection,
            String[] arguments
    ) {
        throw new UnsupportedOperationException();
    }
}
