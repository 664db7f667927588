/*
 * Guides the user toward the permissions needed for background message delivery. request asks for
 * notification permission on Android 13 and later; on older versions, when called manually, it
 * opens the app's settings page. The owning activity must pass permission results to
 * onPermissionResult. That method acts only on this object's request code, and only while the
 * pending flag set by request is still up.
 */
package com.lorroza.poetry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

final class BackgroundAccess {
    final static int   NOTIFICATIONS = 104;
    private final Activity activity;

    private       boolean awaitingNotifications;

    BackgroundAccess(Activity activity) {
        this.activity = activity;
    }

    static boolean batteryUnrestricted(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    void request(boolean manual) {
        // Does nothing when the activity is closing or MessageNotifications reports notifications
        // turned off.
        if (activity.isFinishing() || activity.isDestroyed() || !MessageNotifications.isEnabled()) return;
        SharedPreferences preferences = activity.getSharedPreferences("background-reception", Activity.MODE_PRIVATE);
        // Automatic prompts happen once, because the guide version is saved as 1 before prompting
        // and later non-manual calls return here; manual calls always continue.
        if (!manual && preferences.getInt("permission-guide-version", 0) >= 1) return;
        preferences.edit().putInt("permission-guide-version", 1).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Remembered so that onPermissionResult reacts only to a result this object asked for.
            awaitingNotifications = true;
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
        } else {
            explainBatteryAccess(manual);
        }
    }

    /**
     * Checks only the request code and the pending flag, not whether the permission was granted,
     * then clears the flag so a repeated callback is ignored.
     */
    void onPermissionResult(int request) {
        if (request == NOTIFICATIONS && awaitingNotifications) {
            awaitingNotifications = false;
            explainBatteryAccess(false);
        }
    }

    private void explainBatteryAccess(boolean manual) {
        if (manual) {
            openApplicationSettings();
        }
    }

    void openApplicationSettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            Toast.makeText(activity, "请在系统设置中打开未言诗集的电池与后台运行设置。", Toast.LENGTH_LONG).show();
        }
    }
}
