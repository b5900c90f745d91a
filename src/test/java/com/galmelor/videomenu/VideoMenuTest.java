package com.galmelor.videomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galmelor.standin.ShadowVideoMenu;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoMenuTest {

    @Test
    public void menuPagesSwipesHidesAndUnloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        File levelVideo = new File(activity.getFilesDir(), "soundscapes/rain/level/rain.mp4");
        assertTrue(levelVideo.getParentFile().mkdirs() && levelVideo.createNewFile());

        VideoMenu menu = new VideoMenu(activity);
        menu.addPage("forest");
        menu.addPage("rain");
        menu.addPage("forest");
        menu.addPage("sea");
        menu.loadMenu();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        CustomViewPager pager = (CustomViewPager) decor.getChildAt(decor.getChildCount() - 1);
        String files = activity.getFilesDir() + "/soundscapes/";
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(files + "forest/menu/forest.mp4", video(pager, 0).getVideoURIString());
        assertEquals(files + "rain/level/rain.mp4", video(pager, 1).getVideoURIString());
        assertEquals(files + "sea/menu/sea.mp4", video(pager, 2).getVideoURIString());

        menu.setPage(2);
        settle(pager);
        assertEquals(2, menu.getCurrentPage());
        assertEquals(ShadowVideoView.START, video(pager, 2).getCurrentVideoState());
        int scrollStops = ShadowVideoMenu.scrollStops;

        // a swipe back above the middle third of the screen's height is ignored
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        swipe(pager, height / 10);
        assertEquals(2, menu.getCurrentPage());
        assertEquals(scrollStops, ShadowVideoMenu.scrollStops);

        swipe(pager, height / 2);
        assertEquals(1, menu.getCurrentPage());
        assertEquals(ShadowVideoView.START, video(pager, 1).getCurrentVideoState());
        assertEquals(scrollStops + 1, ShadowVideoMenu.scrollStops);

        menu.hideMenu(true);
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, ((ItemView) pager.getChildAt(page)).getChildAt(0).getVisibility());
        }
        swipe(pager, height / 2);
        assertEquals(1, menu.getCurrentPage());

        menu.unloadMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(0, pager.getChildCount());
    }

    /** The pager holds its pages in the order they were made, which is the page order here. */
    private static ShadowVideoView video(CustomViewPager pager, int page) {
        return shadowOf((VideoView) ((ItemView) pager.getChildAt(page)).getChildAt(0));
    }

    /** Robolectric draws no frames: each frame here lets the pager's scroll go on, as a draw does. */
    private static void settle(CustomViewPager pager) {
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** Drags from left to right across most of the screen at the height y, then lets the scroll settle. */
    private static void swipe(CustomViewPager pager, int y) {
        View decor = pager.getRootView();
        int width = decor.getWidth();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.1f, y, 0));
        for (int step = 1; step <= 10; step++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    width * (0.1f + step * 0.08f), y, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, width * 0.9f, y, 0));
        settle(pager);
    }
}
