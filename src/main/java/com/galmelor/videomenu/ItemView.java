/*
 * Shows one looping video for a single menu page, sized to the full screen width. The constructor
 * picks the file: it uses the "level" copy under the app's files directory when that file exists,
 * and the "menu" path otherwise. Once the player is prepared it is left paused near the start with
 * looping on. startVideo and pauseVideo then only resume or pause it, and hideVideo toggles its
 * visibility.
 */
package com.galmelor.videomenu;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

public class ItemView extends RelativeLayout {

    private Context m_context;
    private VideoView m_videoView;
    private boolean m_hasStarted = false;
    /**
     * Height-to-width ratio. A 1080-pixel-wide display gives a view 1080 × 1926 pixels, since 1080
     * × 1.7838 = 1926.5 and the cast truncates it.
     */
    private double m_videoAspectRatio = 1.7838;
    private final String m_soundscapesDir;
    private final String m_videoExtension;

    public ItemView(Context context, String vidName) {
        super(context);
        m_soundscapesDir = "/soundscapes/";
        m_videoExtension = ".mp4";
        this.m_context = context;
        this.init(vidName);
    }

    /**
     * Performs initialisation and loading of the menu page with the specified video filename.
     *
     * @param vidName name of the video file to load (without extension)
     */
    public void init(String vidName) {

        // Takes the width from the display rather than from the parent, so the view is as wide as
        // the screen whatever its container is.
        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
                displaymetrics.widthPixels,
                (int) (displaymetrics.widthPixels * m_videoAspectRatio));
        fullScreenParams.leftMargin = 0;
        fullScreenParams.topMargin = 0;

        String videoFilename = vidName + m_videoExtension;

        // Determine if we are in the menu or playing level path
        Uri vidUri = null;
        // Checks filesDir + "/soundscapes/" + name + "/level/" + name + ".mp4"; for example "rain"
        // becomes .../soundscapes/rain/level/rain.mp4.
        boolean fileExists = new File(m_context.getFilesDir().toString() +
                m_soundscapesDir + vidName + "/level/" + videoFilename).isFile();
        if (fileExists) {
            vidUri = Uri.parse(m_context.getFilesDir().toString() +
                    m_soundscapesDir + vidName + "/level/" + videoFilename);
        } else {
            // This fallback path is used without checking that the file exists.
            vidUri = Uri.parse(m_context.getFilesDir().toString() +
                    m_soundscapesDir + vidName + "/menu/" + videoFilename);
        }

        m_videoView = new VideoView(m_context);
        m_videoView.setVideoURI(vidUri);
        m_videoView.setLayoutParams(fullScreenParams);
        this.addView(m_videoView);

        //===Set Listener===
        m_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                m_hasStarted = true;
                // Starting and then pausing at 1 ms leaves the player loaded and positioned, so a
                // later startVideo resumes from there and loops.
                mp.start();
                mp.setLooping(true);
                mp.pause();
                mp.seekTo(1);
            }
        });

        m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false marks the error as unhandled, so VideoView's default error
                // handling applies.
                return false;
            }
        });
    }

    /**
     * Starts playing this video
     */
    public void startVideo() {
        m_videoView.start();
    }

    /**
     * Pauses this video
     */
    public void pauseVideo() {
        m_videoView.pause();
    }

    /**
     * Hides/Shows this video
     */
    public void hideVideo(boolean shouldHide) {
        // GONE also removes the view from layout, not just from sight.
        m_videoView.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
    }
}
