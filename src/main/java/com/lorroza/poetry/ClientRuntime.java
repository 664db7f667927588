/*
 * Starts the embedded Python client once per process and returns its URL. It copies the bundled
 * "ui" assets into no-backup storage, starts Python if needed, and calls start in the "mobile"
 * module with the client data directory and the UI directory. The returned string is cached, so
 * later calls skip the copy and startup.
 */
package com.lorroza.poetry;

import android.content.Context;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ClientRuntime {
    private static String url;

    static synchronized String start(Context context) throws IOException {
        // Runs on every call, even when a cached URL is returned right after.
        MessageNotifications.initialize(context);
        if (url != null) return url;
        File ui = new File(context.getNoBackupFilesDir(), "ui");
        copyAssets(context, "ui", ui);
        if (!Python.isStarted()) Python.start(new AndroidPlatform(context.getApplicationContext()));
        url = Python.getInstance().getModule("mobile")
                .callAttr("start", new File(context.getNoBackupFilesDir(), "client").getPath(), ui.getPath())
                .toString();
        return url;
    }

    /**
     * A path whose asset listing has children is treated as a directory and copied recursively;
     * otherwise it is opened as a file and copied over any existing target.
     */
    private static void copyAssets(Context context, String path, File target) throws IOException {
        String[] children = context.getAssets().list(path);
        if (children != null && children.length > 0) {
            if (!target.isDirectory() && !target.mkdirs()) throw new IOException("无法准备本机界面");
            for (String child : children) copyAssets(context, path + "/" + child, new File(target, child));
            return;
        }
        try (InputStream input = context.getAssets().open(path); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        }
    }
}
