/*
 * Handles Android runtime permissions for native code through one Activity kept in a static field.
 * androidPermissionsManagerInitialize must run before any check or request on API 23 (M) and
 * later, since a null activity would throw there. Below M, checks report granted and requests do
 * nothing. Results are mapped to this class's codes and forwarded to a native callback, with a
 * flag for denials the user blocked from re-prompting.
 */
package org.cocos2dx.lib.AndroidPermissionsManager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class AndroidPermissionsManager {
    /**
     * Codes sent to native code, separate from PackageManager's values.
     */
    private static final int PERMISSION_GRANTED = 0;
    private static final int PERMISSION_DENIED = 1;

    /**
     * Static so the static result callback reaches the same activity.
     */
    private static Activity currentActivity = null;

    public void androidPermissionsManagerInitialize(Object activity){
        currentActivity = (Activity)activity;
    }

    public boolean androidPermissionsManagerCheckPermissionGranted(String permissionId){
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkSelfResult = currentActivity.checkSelfPermission(permissionId);
            if( checkSelfResult == PackageManager.PERMISSION_GRANTED ){
                result =  true;
            }
        } else {
            result =  true;
        }
        return result;
    }

    public synchronized void androidPermissionsManagerRequestPermissions(String[] permissions, int requestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentActivity.requestPermissions(permissions, requestCode);
        }
    }


    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean didPressNeverAskAgain = false;
        int[] resGrantResults = new int[grantResults.length];
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // A denied permission with no rationale to show counts as "never ask again", and
                // one such permission sets the flag for the whole result.
                boolean showRationale = currentActivity.shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
                    didPressNeverAskAgain = true;
                }
            }
            // Any code other than granted becomes PERMISSION_DENIED.
            resGrantResults[i] = (grantResults[i])==PackageManager.PERMISSION_GRANTED?PERMISSION_GRANTED:PERMISSION_DENIED;
        }
        native_RequestPermissionsResultCallback(requestCode, permissions, resGrantResults, didPressNeverAskAgain);
    }

    private static native void native_RequestPermissionsResultCallback(int requestCode, String[] permissions, int[] grantResults, boolean didPressNeverAskAgain);

    
}
