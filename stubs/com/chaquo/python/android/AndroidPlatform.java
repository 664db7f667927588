/*
 * Stand-in for Chaquopy's AndroidPlatform, which unpacks the Python runtime that Chaquopy's Gradle
 * plugin builds. The stand-in Python runs this machine's python3 and needs nothing from the context.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {}
}
