/*
 * Stand-in for Chaquopy's Python class. The real runtime needs the assets and native libraries that
 * Chaquopy's Gradle plugin builds into the app, so here the modules under src/main/python run in this
 * machine's python3 instead (see PyObject). Only the members that the app calls.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

public final class Python {
    private static Python instance;

    private Python() {}

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python is already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(name);
    }
}
