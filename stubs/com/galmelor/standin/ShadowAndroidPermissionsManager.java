package com.galmelor.standin;

import java.util.Arrays;

import org.cocos2dx.lib.AndroidPermissionsManager.AndroidPermissionsManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native side of AndroidPermissionsManager: records the last result
 * callback as "code [permissions] [results] neverAskAgain".
 */
@Implements(AndroidPermissionsManager.class)
public class ShadowAndroidPermissionsManager {

    public static String lastResult = null;

    @Implementation
    protected static void native_RequestPermissionsResultCallback(int requestCode, String[] permissions,
            int[] grantResults, boolean didPressNeverAskAgain) {
        lastResult = requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults)
                + " " + didPressNeverAskAgain;
    }

    @Resetter
    public static void reset() {
        lastResult = null;
    }
}
