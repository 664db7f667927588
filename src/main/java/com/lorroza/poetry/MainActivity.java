package com.lorroza.poetry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Shows the page that the client's Python module serves. A notification's conversation_id is handed
 * to the page as a query parameter of the URL that is loaded.
 */
public final class MainActivity extends Activity {
    // Read by MessageNotifications, which shows nothing while the app is in the foreground.
    static boolean isForeground;
    private FixedScaleWebView web;
    private BackgroundAccess access;
    private String url;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        access = new BackgroundAccess(this);
        web = new FixedScaleWebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Page(), "poetry");
        setContentView(web);
        // Starting copies assets and may start Python, so it stays off the main thread.
        new Thread(() -> {
            try {
                String started = ClientRuntime.start(this);
                runOnUiThread(() -> {
                    url = started;
                    load(getIntent());
                    access.request(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (url != null) load(intent);
    }

    private void load(Intent intent) {
        String conversation = intent.getStringExtra("conversation_id");
        web.loadUrl(conversation == null ? url
                : Uri.parse(url).buildUpon().appendQueryParameter("conversation_id", conversation).build().toString());
    }

    @Override protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        access.onPermissionResult(request);
    }

    /** Called by the page's control for a manual background-access request. */
    final class Page {
        @JavascriptInterface public void requestBackgroundAccess() {
            runOnUiThread(() -> access.request(true));
        }
    }
}
