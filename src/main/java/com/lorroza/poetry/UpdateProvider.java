package com.lorroza.poetry;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Serves downloaded update APKs from the no-backup updates directory, read-only.
public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Both paths are canonical, so ".." segments and symlinks resolve before the prefix
            // check.
            File dir = new File(getContext().getNoBackupFilesDir(), "client/updates").getCanonicalFile();
            String value = uri.getQueryParameter("path");
            if (value == null) throw new FileNotFoundException();
            File file = new File(value).getCanonicalFile();
            // The appended separator rejects the directory itself and siblings such as "updates2".
            // The URI path must be "/apk", and the target an existing .apk file.
            if (!"/apk".equals(uri.getPath()) || !file.getPath().startsWith(dir.getPath() + File.separator) ||
                !file.getName().endsWith(".apk") || !file.isFile()) throw new FileNotFoundException();
            return file;
        } catch (IOException error) {
            // Canonicalization failures are reported like any other refused file.
            throw new FileNotFoundException("更新文件不可用。");
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public boolean onCreate() { return true; }
    /**
     * The projection is ignored. The cursor always has one row with name and size, or is null when
     * the file is refused.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
