/*
 * Tests the permission bridge that Cocos2d-x calls, with a Robolectric activity handed to it in
 * setup. A check reads the application's granted permissions, and a request goes to that activity
 * with the given request code. The static result callback passes the request code, the permissions
 * and their results to ShadowAndroidPermissionsManager.lastResult, together with a final flag. The
 * flag is true when a denied permission has no rationale to show, and false when it does.
 */
package org.cocos2dx.lib.AndroidPermissionsManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.galmelor.standin.ShadowAndroidPermissionsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionsManagerTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;

    private Activity activity;
    private AndroidPermissionsManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new AndroidPermissionsManager();
        // The manager gets the activity here, and the request test finds its permission request on
        // this same activity.
        manager.androidPermissionsManagerInitialize(activity);
    }

    @Test
    public void checkFollowsWhatIsGranted() {
        // Nothing is granted at first, and granting on the shadow application makes the same check
        // pass.
        assertFalse(manager.androidPermissionsManagerCheckPermissionGranted(CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(manager.androidPermissionsManagerCheckPermissionGranted(CAMERA));
    }

    @Test
    public void requestAsksTheActivity() {
        // The request code and the order of the permissions reach the activity unchanged.
        manager.androidPermissionsManagerRequestPermissions(new String[] { CAMERA, MICROPHONE }, 42);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(42, request.requestCode);
        assertArrayEquals(new String[] { CAMERA, MICROPHONE }, request.requestedPermissions);
    }

    @Test
    public void aDenialWithNoRationaleMeansNeverAskAgain() {
        // The callback is static and is called directly, as the activity would forward it.
        AndroidPermissionsManager.onRequestPermissionsResult(7, new String[] { CAMERA, MICROPHONE },
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // The results reach the shadow as 0 for granted and 1 for denied, and the denied
        // microphone has no rationale set, so the final flag is true.
        assertEquals("7 [" + CAMERA + ", " + MICROPHONE + "] [0, 1] true", ShadowAndroidPermissionsManager.lastResult);
    }

    @Test
    public void aDenialWithARationaleMayBeAskedAgain() {
        // Setting a rationale for the microphone turns the final flag to false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MICROPHONE, true);
        AndroidPermissionsManager.onRequestPermissionsResult(8, new String[] { MICROPHONE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("8 [" + MICROPHONE + "] [1] false", ShadowAndroidPermissionsManager.lastResult);
    }
}
