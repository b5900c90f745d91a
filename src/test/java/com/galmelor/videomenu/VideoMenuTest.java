/*
 * Tests the menu that shows one full-screen video page per soundscape name. loadMenu attaches a
 * CustomViewPager as the last child of the activity's decor view, and each page is an ItemView
 * whose first child is a VideoView. The first test shows that a repeated name adds no page, and
 * that a page plays soundscapes/<name>/level/<name>.mp4 when that file exists and
 * soundscapes/<name>/menu/<name>.mp4 otherwise. It then drives paging through setPage and
 * simulated swipes, counting finished scrolls with ShadowVideoMenu.scrollStops, and ends with
 * hiding and unloading. The second test jumps far enough that the pager drops and later rebuilds
 * pages, and it checks that each rebuilt page plays its own video.
 */
package com.galmelor.videomenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galmelor.standin.ShadowVideoMenu;
import com.galmelor.standin.TouchScreenStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoMenuTest {

    @Test
    public void menuPagesSwipesHidesAndUnloads() throws Exception {
        // visible() attaches the window's decor view, so it gets a width and can receive the
        // simulated touches.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        File levelVideo = new File(activity.getFilesDir(), "soundscapes/rain/level/rain.mp4");
        // Only rain gets a level video, so the other pages must use their menu path.
        assertTrue(levelVideo.getParentFile().mkdirs() && levelVideo.createNewFile());

        VideoMenu menu = new VideoMenu(activity);
        menu.addPage("forest");
        menu.addPage("rain");
        // This repeated name does not make a fourth page, as the count of 3 below shows.
        menu.addPage("forest");
        menu.addPage("sea");
        menu.loadMenu();
        // loadMenu's results are checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // loadMenu adds the pager as the decor view's last child.
        CustomViewPager pager = (CustomViewPager) decor.getChildAt(decor.getChildCount() - 1);
        String files = activity.getFilesDir() + "/soundscapes/";
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(files + "forest/menu/forest.mp4", video(pager, 0).getVideoURIString());
        assertEquals(files + "rain/level/rain.mp4", video(pager, 1).getVideoURIString());
        assertEquals(files + "sea/menu/sea.mp4", video(pager, 2).getVideoURIString());

        // drawFrames lets the pager settle on page 2, after which that page's video is started.
        menu.setPage(2);
        TouchScreenStandIn.drawFrames(decor);
        assertEquals(2, menu.getCurrentPage());
        assertEquals(ShadowVideoView.START, video(pager, 2).getCurrentVideoState());
        // The counter is static and shared, so the test compares against this snapshot rather than
        // against zero.
        int scrollStops = ShadowVideoMenu.scrollStops;

        // a swipe back above the middle third of the screen's height is ignored
        int width = decor.getWidth();
        // The height comes from the system display metrics; height / 10 puts the swipe in the top
        // tenth.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Dragging from 10% to 90% of the width is a rightward swipe, which would go back one page
        // if it were accepted.
        TouchScreenStandIn.swipe(decor, width * 0.1f, width * 0.9f, height / 10);
        assertEquals(2, menu.getCurrentPage());
        assertEquals(scrollStops, ShadowVideoMenu.scrollStops);

        // The same swipe at mid-height is accepted: page 2 becomes page 1, its video starts, and
        // one scroll stop is counted.
        TouchScreenStandIn.swipe(decor, width * 0.1f, width * 0.9f, height / 2);
        assertEquals(1, menu.getCurrentPage());
        assertEquals(ShadowVideoView.START, video(pager, 1).getCurrentVideoState());
        assertEquals(scrollStops + 1, ShadowVideoMenu.scrollStops);

        // Hiding sets every page's video to GONE, and a swipe afterwards leaves the page at 1.
        menu.hideMenu(true);
        for (int page = 0; page < 3; page++) {
            assertEquals(View.GONE, ((ItemView) pager.getChildAt(page)).getChildAt(0).getVisibility());
        }
        TouchScreenStandIn.swipe(decor, width * 0.1f, width * 0.9f, height / 2);
        assertEquals(1, menu.getCurrentPage());

        // Unloading empties the adapter and, once the looper has run, removes every page view from
        // the pager.
        menu.unloadMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(0, pager.getChildCount());
    }

    @Test
    public void pagesMadeAgainAfterAFarJumpPlayTheirOwnVideos() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        VideoMenu menu = new VideoMenu(activity);
        for (int page = 0; page < 23; page++) {
            menu.addPage("video" + page);
        }
        menu.loadMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        CustomViewPager pager = (CustomViewPager) decor.getChildAt(decor.getChildCount() - 1);
        TouchScreenStandIn.drawFrames(decor);

        // the pager keeps 20 pages on each side, so this jump drops pages 0 and 1
        menu.setPage(22);
        TouchScreenStandIn.drawFrames(decor);
        assertEquals(ShadowVideoView.START, video(pager, "video22").getCurrentVideoState());
        // Only the current page plays; its neighbour at 21 is loaded but not started.
        assertNotEquals(ShadowVideoView.START, video(pager, "video21").getCurrentVideoState());

        menu.setPage(0);
        TouchScreenStandIn.drawFrames(decor);
        // Page 0 was rebuilt, and it must start video0 rather than a video left over from a reused
        // page.
        assertEquals(ShadowVideoView.START, video(pager, "video0").getCurrentVideoState());
    }

    /**
     * Scans the loaded pages for the one whose video URI ends in "/name.mp4"; the slash makes it
     * match a whole file name, so a name such as "rain" would not match "grain.mp4".
     */
    private static ShadowVideoView video(CustomViewPager pager, String name) {
        for (int child = 0; child < pager.getChildCount(); child++) {
            ShadowVideoView video = video(pager, child);
            if (video.getVideoURIString().endsWith("/" + name + ".mp4")) {
                return video;
            }
        }
        // A page that is not loaded fails the test with its name, instead of returning null.
        throw new AssertionError(name + " is not loaded");
    }

    /** The pager holds its pages in the order they were made, which is the page order here. */
    private static ShadowVideoView video(CustomViewPager pager, int page) {
        // Reads the child at this index, which is a page, and takes its first child, the
        // VideoView.
        return shadowOf((VideoView) ((ItemView) pager.getChildAt(page)).getChildAt(0));
    }
}
