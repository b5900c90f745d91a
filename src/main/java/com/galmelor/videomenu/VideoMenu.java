/*
 * Puts a swipeable pager of full-width video pages over the activity's window and links it to
 * native code. Page names are staged with addPage and committed with loadMenu, which rebuilds the
 * adapter from them. Work that touches views is posted with runOnUiThread, so it runs after the
 * public method returns. When a page is selected, its video starts and the previous one pauses.
 * Every time a swipe settles, the native OnScrollStop hook is called.
 */
package com.galmelor.videomenu;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class VideoMenu  {

    /**
     * Staging list for loadMenu; addPage and the UI-thread runnable in loadMenu both lock on it.
     */
    private ArrayList<String> videoNames = new ArrayList<String>();
    private CustomViewPager viewPager;
    private CustomPagerAdapter adapter = null;
    private Activity m_activity;
    private double m_videoAspectRatio = 1.7838;
    private boolean m_hasLoadedAdapter = false;
    private int m_currentPageToSet = 0;
    private boolean m_currHideValue = false;


    /**
     * rootObject must be an Activity, or the cast throws ClassCastException.
     */
    public VideoMenu(Object rootObject) {
        super();
        m_activity = (Activity) rootObject;
        viewPager = new CustomViewPager(m_activity);
        adapter = new CustomPagerAdapter(m_activity);
        DisplayMetrics displaymetrics = Resources.getSystem().getDisplayMetrics();
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
                displaymetrics.widthPixels,
                (int) (displaymetrics.widthPixels * m_videoAspectRatio));
        fullScreenParams.leftMargin = 0;
        fullScreenParams.topMargin = 0;
        viewPager.setAdapter(adapter);
        // Keeps up to 20 pages on each side of the current page alive. With 21 or fewer pages, no
        // page is ever destroyed, so every page keeps its player.
        viewPager.setOffscreenPageLimit(20);
        viewPager.setLayoutParams(fullScreenParams);
        viewPager.setEnabled(true);

        // Attach the pager on the UI thread
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acquire the window's root view
                FrameLayout cocosView = (FrameLayout) m_activity.getWindow().getDecorView().getRootView();
                cocosView.addView(viewPager);
            }
        });



        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Starts the selected page's video and pauses the previously selected one.
                adapter.onPageStopped(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The native hook fires once each swipe settles.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    OnScrollStop();
                }
            }

        });

    }

    /**
     * Adds a new page to the array but does not load it in yet
     *
     * @param videoFilename    name of the video to add
     */
    public void addPage(String videoFilename) {
        synchronized (videoNames) {
            // Duplicate names are ignored, so each name gives at most one page.
            if (!videoNames.contains(videoFilename)) {
                videoNames.add(videoFilename);
            }
        }
    }

    /**
     * Loads the menu with any previous addPage() calls
     */
    public void loadMenu() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is emptied before the copy, and the staging list is emptied after
                // it. A second loadMenu with no addPage in between therefore leaves the menu
                // empty.
                adapter.clearVideoList();
                synchronized (videoNames) {
                    for (String videoName : videoNames) {
                        adapter.AddVideo(videoName);
                    }
                    // Setting the adapter again makes the pager rebuild its pages from the new
                    // list.
                    viewPager.setAdapter(adapter);
                    videoNames.clear();
                }
            }
        });
    }

    /**
     * Returns the index of the current open page
     */
    public int getCurrentPage() {
        // Reads the pager directly on the calling thread, so it may not yet reflect a setPage
        // whose runnable is still queued.
        return viewPager.getCurrentItem();
    }

    /**
     * Clears the whole menu
     */
    public void unloadMenu() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clearVideoList();
                // The adapter's getItemPosition returns POSITION_NONE, so this drops every page
                // the pager holds.
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets the page on the menu
     */
    public void setPage(int page) {
        // The runnable reads the field, not the argument, so two quick calls both move to the
        // second page.
        m_currentPageToSet = page;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts the video only if that page is already loaded; setCurrentItem then fires
                // onPageSelected, which also starts it and pauses the previous page.
                adapter.playVideoAtIndex(m_currentPageToSet);
                viewPager.setCurrentItem(m_currentPageToSet);
            }
        });
    }

    /**
     * Hides or shows the menu, if hidden disables swipe.
     * currHideValue false = visible
     * currHideValue true = invisible
     */
    public void hideMenu(boolean currHideValue) {
        m_currHideValue = currHideValue;
        // Swiping is turned off immediately on the calling thread, while the videos are hidden
        // later on the UI thread.
        setSwipeEnabled(!currHideValue);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.hideVideos(m_currHideValue);
            }
        });
    }

    /**
     * @param enabled enables(true) or disables(false) the menu swipe functionality
     */
    public void setSwipeEnabled(final boolean enabled) {
        // CustomViewPager's setEnabled only sets the flag its onTouchEvent checks.
        viewPager.setEnabled(enabled);
    }

    public void OnScrollStop() {
        native_OnScrollStop();
    }

    private static native void native_OnScrollStop();

    /**
     * Unlike setPage, changes the page on the calling thread without posting, and does not call
     * playVideoAtIndex.
     */
    public void SetPage(int index){
        viewPager.setCurrentItem(index);
    }

}
