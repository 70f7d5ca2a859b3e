/*
 * Serves a single cached update APK through a read-only content URI. This lets another app open it
 * with the package-archive MIME type. uri() builds the address and file() names the backing file,
 * which the provider methods read. Every method answers only for the one fixed path, and all write
 * operations throw.
 */
package cc.evvator.vpn;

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

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String PATH = "/EVVATOR-update.apk";

    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".update" + PATH);
    }

    /**
     * The file is not created here. If it is absent, openFile throws FileNotFoundException and
     * query reports a size of 0.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), "evvator-update/EVVATOR-update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return PATH.equals(uri.getPath()) ? MIME : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is accepted, so "w" or "rw" requests fail here.
        if (!PATH.equals(uri.getPath()) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!PATH.equals(uri.getPath())) {
            return null;
        }
        // A null projection gets the two standard openable columns. The cursor always has one row,
        // and unknown column names get null. The size is read at query time.
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add("EVVATOR-update.apk");
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(file(getContext()).length());
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so inserts, deletes and updates are all refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
