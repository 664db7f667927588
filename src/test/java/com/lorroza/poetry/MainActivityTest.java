/*
 * Drives MainActivity through Robolectric from launch onward. The tests cover the page loaded from
 * the local server, the toast shown when the start fails, the notification permission request made
 * on launch and from the page, and a notification tap opening its conversation. Each test relies
 * on Fresh to wait for the start thread and to reset shared statics first.
 */
package com.lorroza.poetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Statics such as MainActivity.isForeground and the notification state would otherwise carry
     * over from an earlier test.
     */
    @Before public void fresh() throws Exception {
        Fresh.process();
    }

    /** The README's start command: prints the URL that the WebView loaded and the page served there. */
    @Test public void launchShowsThePageThatMobileServes() throws Exception {
        MainActivity activity = Fresh.launch();
        String url = shadowOf(Fresh.web(activity)).getLastLoadedUrl();
        // This is a real HTTP request to the server that the start left running, so the page text
        // comes from the Python side.
        try (InputStream input = new URL(url).openStream()) {
            String page = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(url + "\n" + page);
            // Only the loopback host and the trailing slash are fixed; the port can be any number.
            assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/"));
            assertTrue(page.contains("<h1>未言诗集</h1>"));
        }
        // A second start in the same process is expected to return the same URL.
        assertEquals(url, ClientRuntime.start(activity));
    }

    @Test public void failedStartTellsTheUser() throws Exception {
        // A plain file where the "ui" entry goes makes the start fail. MainActivity shows the
        // exception's message as a toast, so the toast text is the start's own error message.
        assertTrue(new File(application.getNoBackupFilesDir(), "ui").createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The start runs on its own thread, so the test idles the looper until the toast appears.
        Fresh.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("无法准备本机界面", ShadowToast.getTextOfLatestToast());
    }

    private static void askFromThePage(MainActivity activity) throws Exception {
        Object page = shadowOf(Fresh.web(activity)).getJavascriptInterface("poetry");
        page.getClass().getMethod("requestBackgroundAccess").invoke(page);
        // Runs anything the request posted to the main looper before the test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void asksForNotificationsOncePerInstallAndAgainFromThePage() throws Exception {
        MainActivity first = Fresh.launch();
        // The first launch asks for POST_NOTIFICATIONS by itself, using the
        // BackgroundAccess.NOTIFICATIONS request code.
        assertEquals(BackgroundAccess.NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        MainActivity second = Fresh.launch();
        // The second launch makes no automatic request, so the record of the first request
        // outlives its activity.
        assertNull(shadowOf(second).getLastRequestedPermission());
        askFromThePage(second);
        // A request from the page asks again even after the automatic request has been used up.
        assertEquals(BackgroundAccess.NOTIFICATIONS, shadowOf(second).getLastRequestedPermission().requestCode);

        // Granted already: a manual request opens the app's settings instead.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        askFromThePage(second);
        Intent settings = shadowOf(second).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // With the permission already granted, a manual request opens this package's details
        // screen instead of asking.
        assertEquals("package:com.lorroza.poetry", settings.getDataString());
        shadowOf(second).clearNextStartedActivities();
        MessageNotifications.setEnabled(false);
        askFromThePage(second);
        // With notifications disabled, the same manual request starts nothing at all.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test public void notificationTapOpensItsConversation() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MessageNotifications.initialize(application);
        MessageNotifications.notifyMessage("room 7", "event-1");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Message notifications are looked up under id 2. The saved intent inside the
        // PendingIntent is what a tap would deliver.
        Intent tap = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be set so that a tap reuses a MainActivity already on top instead of
        // stacking a new one.
        assertEquals(top, tap.getFlags() & top);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // appendQueryParameter encodes the space, so "room 7" arrives as room%207.
        assertTrue(Fresh.loaded(controller.get()).endsWith("/?conversation_id=room%207"));
        // A later tap reaches the running activity.
        controller.newIntent(new Intent(tap).putExtra("conversation_id", "8"));
        // newIntent goes through onNewIntent. Because the URL is already known by then, the load
        // happens at once without another start.
        assertTrue(shadowOf(Fresh.web(controller.get())).getLastLoadedUrl().endsWith("/?conversation_id=8"));
        assertTrue(MainActivity.isForeground);
        controller.pause();
        assertFalse(MainActivity.isForeground);
    }
}
