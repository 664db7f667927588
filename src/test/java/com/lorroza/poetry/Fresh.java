package com.lorroza.poetry;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Robolectric keeps one class loader for every test, so the app's statics are cleared before each. */
final class Fresh {
    static void process() throws Exception {
        set(ClientRuntime.class, "url", null);
        set(MessageNotifications.class, "application", null);
        set(MessageNotifications.class, "lastAlert", -1L);
        set(MessageNotifications.class, "unread", 0);
        Field notified = MessageNotifications.class.getDeclaredField("notified");
        notified.setAccessible(true);
        ((Set<?>) notified.get(null)).clear();
        MainActivity.isForeground = false;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper, for ten seconds at most, until the start on its own thread is done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the activity's WebView has loaded a URL, and returns it. */
    static String loaded(MainActivity activity) throws InterruptedException {
        await(() -> shadowOf(web(activity)).getLastLoadedUrl() != null);
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        if (url == null) throw new AssertionError("no URL loaded");
        return url;
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(activity);
        return activity;
    }
}
