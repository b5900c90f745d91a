package com.galmelor.videomenu;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

/**
 * Custom viewpager needed to make our own key adjustments to swipe functionality
 */
public class CustomViewPager  extends ViewPager {

    private boolean m_enabled = true;

    private boolean m_heardLastEvent = false;


    public CustomViewPager(Context context) {
        super(context);
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handledTouch = false;

        // When disabled, every touch is consumed as unhandled, so no swipe happens.
        if (m_enabled) {
            // Get display metrics
            DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();

            float x = event.getX();
            float y = event.getY();

            // Define swipe boundaries: only the middle third of the screen height
            double yBoundaryLower = 0.33 * displaymetrics.heightPixels;
            // Swipes only count in the middle band; on a 1920 px screen that is about 633.6 to
            // 1267.2.
            double yBoundaryUpper = 0.66 * displaymetrics.heightPixels;

            // Check to see if in swipable region
            if (y > yBoundaryLower && y < yBoundaryUpper) {
                // Send swipe event
                m_heardLastEvent = true;
                handledTouch = super.onTouchEvent(event);
            } else {
                // When a drag leaves the band, a synthetic ACTION_UP ends the scroll once instead
                // of leaving it half-dragged.
                if (m_heardLastEvent) {
                    // Send 'up' event to ensure scroll stops
                    m_heardLastEvent = false;
                    MotionEvent newEv = MotionEvent.obtain(event);
                    newEv.setAction(MotionEvent.ACTION_UP);
                    handledTouch = super.onTouchEvent(newEv);
                    newEv.recycle();
                }
            }
        }

        return handledTouch;
    }
}
