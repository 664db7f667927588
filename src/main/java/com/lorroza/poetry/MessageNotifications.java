package com.lorroza.poetry;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.LinkedHashSet;

public final class MessageNotifications {
    private static final String MESSAGES = "encrypted_messages_popup_v2";
    private static NotificationManager manager;
    private static Context application;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final LinkedHashSet<String> notified = new LinkedHashSet<>();
    // Minimum gap between two audible alerts.
    private static final long NOTIFY_ALERT_MIN_MS = 3_000L;
    private static long lastAlert = -1L;
    private static int unread;

    static synchronized void initialize(Context context) {
        // Only the first call takes effect. The application context is kept rather than the
        // caller's, so the static field never holds an activity.
        if (application != null) return;
        application = context.getApplicationContext();
        manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        unread = preferences().getInt("unread", 0);
        // Clears anything still shown under id 1; message notifications use id 2.
        manager.cancel(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Remove legacy channels.
            manager.deleteNotificationChannel("encrypted_receiver");
            manager.deleteNotificationChannel("encrypted_receiver_no_badge_v2");
            // The channel is built only when it is missing. Once it exists, its settings stay as
            // the user left them.
            NotificationChannel existing = manager.getNotificationChannel(MESSAGES);
            if (existing == null) {
                // Carry over a lowered or user-chosen importance from the older channel.
                NotificationChannel old = manager.getNotificationChannel("encrypted_messages");
                // Inherit only an importance below default, or one the user set (Q and later).
                // Otherwise the new channel starts at high importance.
                boolean inherit = old != null && (
                    old.getImportance() < NotificationManager.IMPORTANCE_DEFAULT ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && old.hasUserSetImportance());
                NotificationChannel channel = new NotificationChannel(
                    MESSAGES, "新消息弹窗提醒", inherit ? old.getImportance() : NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("仅有新消息时提醒，不显示聊天正文");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(true);
                // Vibration is turned off only when an inherited channel did not vibrate.
                channel.enableVibration(old == null || !inherit || old.shouldVibrate());
                if (old != null) channel.setSound(old.getSound(), old.getAudioAttributes());
                manager.createNotificationChannel(channel);
            }
        }
    }

    private static SharedPreferences preferences() {
        return application.getSharedPreferences("background-reception", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return application != null && preferences().getBoolean("enabled", true);
    }

    public static boolean isRunning() {
        return application != null && isEnabled();
    }

    public static boolean batteryUnrestricted() {
        return application != null && BackgroundAccess.batteryUnrestricted(application);
    }

    public static void setSessionActive(boolean active) {
        if (!active) clearUnread();
    }

    public static void setEnabled(boolean enabled) {
        if (application == null) throw new IllegalStateException("客户端尚未启动。");
        // commit() writes synchronously, so the flag is stored before this returns.
        preferences().edit().putBoolean("enabled", enabled).commit();
        if (!enabled) clearUnread();
    }

    public static void notifyMessage(String id) { notifyMessage(id, ""); }

    public static void notifyMessage(String id, String stableEventId) {
        // Posting to the main looper runs showMessage and clearUnread on one thread, in order.
        // That is why unread, lastAlert and notified need no lock.
        handler.post(() -> showMessage(id, stableEventId));
    }

    private static PendingIntent open(String id) {
        Intent intent = new Intent(application, MainActivity.class).putExtra("conversation_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. A tap opens
        // the most recently notified conversation.
        return PendingIntent.getActivity(application, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void showMessage(String id, String stableEventId) {
        // Before initialize, isEnabled is false, so nothing is shown.
        if (!isEnabled() || MainActivity.isForeground) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            application.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        boolean alert = true;
        // With an empty event id there is no dedup, and every call counts as unread.
        if (!stableEventId.isEmpty()) {
            // A repeated conversation and event pair returns before unread is incremented.
            if (!notified.add(id + "\n" + stableEventId)) return;
            // Keeps at most 512 keys by evicting the oldest inserted.
            if (notified.size() > 512) notified.remove(notified.iterator().next());
        }
        long now = SystemClock.elapsedRealtime();
        // lastAlert moves only on audible alerts. With an alert at 0 ms, an update at 2000 ms is
        // silent and one at 3500 ms alerts.
        if (lastAlert >= 0 && now - lastAlert < NOTIFY_ALERT_MIN_MS) alert = false;
        if (alert) lastAlert = now;
        unread++;
        // Persisted so initialize can restore the count after a restart.
        preferences().edit().putInt("unread", unread).apply();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(application, MESSAGES) : new Notification.Builder(application);
        Notification notification = builder.setSmallIcon(R.drawable.logo).setContentTitle("未言诗集 · " + unread + " 条新消息")
            .setContentText("收到新的加密消息，打开客户端查看。").setContentIntent(open(id))
            .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
            // Updates inside the throttle window stay silent.
            .setOnlyAlertOnce(!alert).setNumber(unread).build();
        // A single id makes each message replace the previous notification.
        manager.notify(2, notification);
    }

    public static void clearUnread() {
        if (application == null) return;
        handler.post(() -> {
            unread = 0; preferences().edit().putInt("unread", 0).apply();
            manager.cancel(2); manager.cancel(1);
        });
    }

    public static void openMessageSettings() {
        if (application == null) return;
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, application.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, MESSAGES)
            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + application.getPackageName()));
        application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void refreshReception() {
        // Intentionally does nothing.
    }
}
