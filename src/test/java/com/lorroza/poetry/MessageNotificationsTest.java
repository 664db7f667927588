/*
 * Tests MessageNotifications against Robolectric's NotificationManager with the permission granted
 * by default. The tests cover the unread-count title, each condition that suppresses a
 * notification, duplicate events, alert throttling, clearing, and channel migration. Helpers post
 * an event, idle the looper and read back notification id 2. restart clears the statics and
 * initializes again to imitate a new process.
 */
package com.lorroza.poetry;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static android.app.NotificationManager.IMPORTANCE_LOW;
import static android.app.NotificationManager.IMPORTANCE_MIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {
    /**
     * This is the channel id every message notification is expected to use.
     */
    private static final String CHANNEL = "encrypted_messages_popup_v2";
    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = application.getSystemService(NotificationManager.class);

    @Before public void permitted() throws Exception {
        Fresh.process();
        // The permission is granted by default; one test revokes it to check suppression.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Notification shown(String id, String event) {
        MessageNotifications.notifyMessage(id, event);
        shadowOf(Looper.getMainLooper()).idle();
        // The test idles before reading because the notification may be posted through the main
        // looper. Id 2 is the single id all messages share, which is why the size check below
        // expects 1.
        return shadowOf(manager).getNotification(2);
    }

    private String title(String id, String event) {
        Notification notification = shown(id, event);
        // A null title means that nothing was posted for the event.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String unread(int count) {
        return "未言诗集 · " + count + " 条新消息";
    }

    /**
     * Only state kept outside the statics, such as stored preferences or posted notifications, can
     * survive this restart.
     */
    private void restart() throws Exception {
        Fresh.process();
        MessageNotifications.initialize(application);
    }

    @Test public void newMessageIsNotifiedWithTheUnreadCount() {
        MessageNotifications.initialize(application);
        Notification first = shown("room", "e1");
        assertEquals(R.drawable.logo, first.getSmallIcon().getResId());
        assertEquals(CHANNEL, first.getChannelId());
        assertEquals(unread(1), first.extras.getString(Notification.EXTRA_TITLE));
        // A second conversation raises the count to 2 in the same notification, instead of adding
        // a new one.
        assertEquals(unread(2), title("other", "e2"));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test public void shownOnlyWhenEnabledInTheBackgroundAndPermitted() {
        // Before initialize is called, nothing is shown.
        assertNull(title("room", "before start"));
        MessageNotifications.initialize(application);
        MessageNotifications.setEnabled(false);
        assertNull(title("room", "disabled"));
        MessageNotifications.setEnabled(true);
        MainActivity.isForeground = true;
        assertNull(title("room", "foreground"));
        MainActivity.isForeground = false;
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(title("room", "denied"));
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This gives a count of 1, not 5: the four suppressed events were not counted as unread.
        assertEquals(unread(1), title("room", "shown"));
    }

    @Test public void repeatedEventIsDroppedWhileItsKeyIsKept() {
        MessageNotifications.initialize(application);
        title("room", "e0");
        // Repeating e0 is dropped, so the count stays at 1.
        assertEquals(unread(1), title("room", "e0"));
        title("room", "");
        // An empty event id is never treated as a repeat. Two empty events count 2 and 3.
        assertEquals(unread(3), title("room", ""));
        // 512 keys are kept: the 513th evicts the oldest.
        for (int i = 1; i <= 512; i++) title("room", "e" + i);
        // The loop adds 512 new events, taking 3 to 515. Repeating e512 then adds nothing.
        assertEquals(unread(515), title("room", "e512"));
        // Keys e0 through e512 make 513, so the insert of e512 evicted e0. e0 now counts as new,
        // giving 516.
        assertEquals(unread(516), title("room", "e0"));
    }

    @Test public void alertsAtMostEveryThreeSeconds() {
        MessageNotifications.initialize(application);
        assertEquals(0, shown("room", "a").flags & Notification.FLAG_ONLY_ALERT_ONCE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // At 2000 ms after the first alert, the update is marked alert-once, so it appears
        // silently.
        assertTrue((shown("room", "b").flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // This is 3500 ms after the last real alert but only 1500 ms after the silent update. It
        // alerts, so the three-second window counts from the last alert.
        assertEquals(0, shown("room", "c").flags & Notification.FLAG_ONLY_ALERT_ONCE);
    }

    @Test public void unreadCountSurvivesARestartUntilCleared() throws Exception {
        MessageNotifications.initialize(application);
        title("room", "a");
        restart();
        // Reposting a copy of the message notification under id 1 puts two notifications on
        // screen. This shows that clearing removes more than id 2.
        manager.notify(1, shown("room", "b"));
        MessageNotifications.setSessionActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting a session leaves both notifications in place.
        assertEquals(2, shadowOf(manager).size());
        MessageNotifications.setSessionActive(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Ending the session cancels every notification.
        assertEquals(0, shadowOf(manager).size());
        restart();
        // After the clear and a restart the count starts again at 1, so the clear also reset the
        // stored count.
        assertEquals(unread(1), title("room", "c"));
    }

    @Test public void enablingNeedsAStartedClientAndDisablingClearsUnread() {
        // Enabling before initialize throws with this message.
        assertEquals("客户端尚未启动。", assertThrows(IllegalStateException.class, () -> MessageNotifications.setEnabled(true)).getMessage());
        assertFalse(MessageNotifications.isRunning());
        MessageNotifications.initialize(application);
        assertTrue(MessageNotifications.isRunning());
        title("room", "a");
        MessageNotifications.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling stops the client and, after the looper runs, removes the unread notification.
        assertFalse(MessageNotifications.isRunning());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test public void channelCarriesOverALoweredOldOneAndDropsLegacyChannels() {
        // "encrypted_receiver" is expected to be deleted outright.
        manager.createNotificationChannel(new NotificationChannel("encrypted_receiver", "legacy", IMPORTANCE_LOW));
        NotificationChannel old = new NotificationChannel("encrypted_messages", "old", IMPORTANCE_LOW);
        old.enableVibration(false);
        old.setSound(Uri.parse("content://sounds/1"), null);
        manager.createNotificationChannel(old);
        MessageNotifications.initialize(application);
        assertNull(manager.getNotificationChannel("encrypted_receiver"));
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // The low importance, disabled vibration and custom sound of "encrypted_messages" carry
        // over into the new channel.
        assertEquals(IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.shouldVibrate());
        assertEquals(Uri.parse("content://sounds/1"), channel.getSound());
    }

    @Test public void channelStartsHighAndKeepsTheUsersChanges() throws Exception {
        manager.createNotificationChannel(new NotificationChannel("encrypted_messages", "old", IMPORTANCE_DEFAULT));
        MessageNotifications.initialize(application);
        // An old channel that was not lowered gives a fresh channel at IMPORTANCE_HIGH with
        // vibration on.
        assertEquals(IMPORTANCE_HIGH, manager.getNotificationChannel(CHANNEL).getImportance());
        assertTrue(manager.getNotificationChannel(CHANNEL).shouldVibrate());
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "user", IMPORTANCE_MIN));
        restart();
        // The MIN importance set here to stand for the user's change survives initialize after a
        // restart, so initialize does not raise it back.
        assertEquals(IMPORTANCE_MIN, manager.getNotificationChannel(CHANNEL).getImportance());
    }

    @Test public void settingsAndBatteryState() {
        // This reports false before initialize and while the power manager reports no exemption.
        assertFalse(MessageNotifications.batteryUnrestricted());
        MessageNotifications.initialize(application);
        MessageNotifications.openMessageSettings();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        shadowOf(application.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.lorroza.poetry", true);
        // The value follows PowerManager's battery-optimization exemption for this package.
        assertTrue(MessageNotifications.batteryUnrestricted());
    }
}
