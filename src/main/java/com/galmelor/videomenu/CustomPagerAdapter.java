package com.galmelor.videomenu;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Custom PagerAdapter used for the video menu. Handles the instantiation of video pages
 * for the menus, as well as removal upon page exit.
 */
public class CustomPagerAdapter extends PagerAdapter {
    /**
     * videoNames decides the page count; videoViews holds the views that instantiateItem
     * created and destroyItem has not removed, keyed by page position.
     */
    private ArrayList<String> videoNames = new ArrayList<String>();
    private HashMap<Integer, ItemView> videoViews = new HashMap<Integer, ItemView>();
    private int m_previousPage = 0;
    private double m_videoAspectRatio = 1.7838;

    public CustomPagerAdapter(Context context) {

    }

    @Override public int getCount() {
        return this.videoNames.size();
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
        ItemView videoItem;
        videoItem = new ItemView(container.getContext(), videoNames.get(position));
        container.addView(videoItem);
        videoViews.put(position, videoItem);
        return videoItem;
    }

    @Override public Parcelable saveState() {
        return null;
    }
    @Override public void restoreState(Parcelable state, ClassLoader loader) {

    }
    @Override public void startUpdate(View v) {

    }
    @Override public void finishUpdate(View v) {

    }
    /**
     * POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is needed after
     * clearVideoList.
     */
    @Override public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Starts playing the current video and pauses the last video.
     *
     * @param position index of the new video to start
     */
    public void onPageStopped(int position) {
        // Starts the newly selected page and pauses the previous one, unless the pager has
        // destroyed it; reselecting the same page does nothing.
        if (position != m_previousPage) {
            videoViews.get(position).startVideo();
            if (videoViews.containsKey(m_previousPage)) {
                videoViews.get(m_previousPage).pauseVideo();
            }
            m_previousPage = position;
        }
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ItemView) object);
        videoViews.remove(position);
    }

    /**
     * Adds a new video item
     *
     * @param name the intended name of the page to add
     */
    public void AddVideo(String name) {
        // Duplicate names are ignored, so each name yields one page.
        if (!videoNames.contains(name)) {
            videoNames.add(name);
        }

    }

    /**
     * Clears the entire video list.
     */
    public void clearVideoList() {
        videoViews.clear();
        videoNames.clear();
    }

    /**
     * Clears all loaded video views.
     */
    public void clearVideoViews() {
        videoViews.clear();
    }

    /**
     * Will play the video at the requested index, if its page is loaded.
     */
    public void playVideoAtIndex(int index) {
        // Pages the pager has not created yet are started when it selects them.
        if (videoViews.containsKey(index)) {
            videoViews.get(index).startVideo();
        }
    }

    /**
     * Will hide/set visible all the video views
     */
    public void hideVideos(boolean hideVideos) {
        for (ItemView itemView : videoViews.values()) {
            itemView.hideVideo(hideVideos);
        }
    }
}
