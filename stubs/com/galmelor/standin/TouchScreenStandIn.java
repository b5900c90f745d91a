package com.galmelor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

/**
 * Stand-in for the device's touch screen and display, which Robolectric lacks: it sends a
 * finger's drag to a window's root view, and draws frames of that view, as the display does, so
 * that scrolls and their animations go on.
 */
public final class TouchScreenStandIn {

    private TouchScreenStandIn() {
    }

    /**
     * Drags a finger at the height y from fromX to toX in a tenth of a second, then draws frames.
     */
    public static void swipe(View root, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10;
            // Event times are made up, 10 ms apart, and the clock stands still; fling speed
            // follows them.
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, y, 0));
        drawFrames(root);
    }

    /**
     * Draws a second and a half of frames, sixty a second, running the main looper between them.
     */
    public static void drawFrames(View root) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 90; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }
}
