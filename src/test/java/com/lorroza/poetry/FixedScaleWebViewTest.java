/*
 * Checks under Robolectric how FixedScaleWebView handles touches. Events from a single finger pass
 * through to the WebView. Once a second pointer goes down, that event and every later one in the
 * same gesture are swallowed, until the gesture ends with ACTION_UP.
 */
package com.lorroza.poetry;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FixedScaleWebViewTest {
    private final FixedScaleWebView web = new FixedScaleWebView(RuntimeEnvironment.getApplication());

    // An event that reaches the WebView returns what it returns, false here; a swallowed one, true.
    private boolean swallowed(int action, int pointers) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) coords[i] = new MotionEvent.PointerCoords();
        // The id array always holds two ids, and obtain reads only the first pointerCount of them,
        // so one- and two-finger events can share it. All coordinates stay zero because only the
        // action and the pointer count are tested.
        return web.onTouchEvent(MotionEvent.obtain(0, 0, action, pointers, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void pinchAndTheRestOfItsGestureAreSwallowed() {
        assertEquals(false, swallowed(ACTION_DOWN, 1));
        assertEquals(false, swallowed(ACTION_MOVE, 1));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits means a second
        // finger goes down while the first is held. This is where swallowing starts.
        assertEquals(true, swallowed(ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2));
        assertEquals(true, swallowed(ACTION_MOVE, 2));
        // Lifting back to one finger does not end the swallowing. The next ACTION_DOWN, which
        // begins a new gesture, reaches the WebView again.
        assertEquals(true, swallowed(ACTION_MOVE, 1));
        assertEquals(true, swallowed(ACTION_UP, 1));
        assertEquals(false, swallowed(ACTION_DOWN, 1));
    }
}
