package com.galmelor.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native side of VideoMenu: counts the calls of native_OnScrollStop.
 */
@Implements(className = "com.galmelor.videomenu.VideoMenu")
public class ShadowVideoMenu {

    public static int scrollStops = 0;

    @Implementation
    protected static void native_OnScrollStop() {
        scrollStops++;
    }

    @Resetter
    public static void reset() {
        scrollStops = 0;
    }
}
