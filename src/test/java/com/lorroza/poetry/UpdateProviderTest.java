/*
 * Tests the content provider at authority com.lorroza.poetry.updates. It serves a downloaded APK
 * only when the file sits directly in client/updates under the no-backup directory, is reached
 * through /apk, and is opened read-only. Every other URI gives FileNotFoundException from
 * openFileDescriptor and null from query.
 */
package com.lorroza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    private final File client = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "client");
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The URI path chooses what is served, and the "path" query parameter carries the file's
     * absolute path.
     */
    private static Uri uri(String path, Object file) {
        return new Uri.Builder().scheme("content").authority("com.lorroza.poetry.updates").path(path)
                .appendQueryParameter("path", String.valueOf(file)).build();
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test public void downloadedApkIsServedReadOnly() throws Exception {
        File apk = write(new File(client, "updates/poetry-2.2.3.apk"));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri("/apk", apk), "r");
             FileInputStream input = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals(3, input.readAllBytes().length);
        }
        try (Cursor cursor = resolver.query(uri("/apk", apk), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 0 holds the file name and column 1 the size in bytes.
            assertEquals("poetry-2.2.3.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri("/apk", apk)));
    }

    @Test public void everythingElseIsRefused() throws Exception {
        File apk = write(new File(client, "updates/poetry.apk"));
        // Refused here are a path escaping updates through "..", the updates folder itself, a
        // sibling folder whose name starts with "updates", a non-APK name, a missing file, and the
        // /file path on a valid APK.
        Uri[] refused = {
            uri("/apk", new File(client, "updates/../poetry.apk")),
            uri("/apk", new File(client, "updates")),
            uri("/apk", write(new File(client, "updates2/poetry.apk"))),
            uri("/apk", write(new File(client, "updates/poetry.txt"))),
            uri("/apk", new File(client, "updates/missing.apk")),
            uri("/file", apk),
        };
        // client/poetry.apk exists, so the ".." case is refused for its location and not merely
        // because the file is missing.
        write(new File(client, "poetry.apk"));
        for (Uri uri : refused) {
            assertThrows(uri.toString(), FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
            assertNull(uri.toString(), resolver.query(uri, null, null, null, null));
        }
        // Asking for write access fails even for the valid APK.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri("/apk", apk), "rw"));
    }
}
