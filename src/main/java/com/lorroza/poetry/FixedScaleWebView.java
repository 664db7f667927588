/*
 * WebView that consumes multi-finger touches to block pinch gestures while passing single-finger
 * touches through.
 */
package com.lorroza.poetry;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class FixedScaleWebView extends WebView {
    private boolean suppressGesture;

    FixedScaleWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) suppressGesture = false;
        // When a second finger lands, the WebView gets one cancelled copy of the event to end its
        // current gesture; every later event is then consumed.
        if (event.getPointerCount() > 1) {
            if (!suppressGesture) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            suppressGesture = true;
            return true;
        }
        // Single-pointer events left over from a multi-touch gesture are swallowed until up or
        // cancel arrives; a new down also clears the flag.
        if (suppressGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) suppressGesture = false;
            return true;
        }
        return super.onTouchEvent(event);
    }
}
