/*
 * Acts as the game host under Robolectric. It builds a visible GameActivity, grants
 * BLUETOOTH_CONNECT, installs the key store and the credentials provider, and sets up a
 * PipDeviceStandIn. It then runs the PIP, local credentials, shared credentials, video menu and
 * permission sections in that order, printing each return value and callback. The device object is
 * stopped only after every section has run. Callbacks reach this code through the main looper, so
 * await() idles that looper until a condition on the recorded events holds, and the
 * shared-credentials section drains it before printing the native callbacks the shadow collected.
 */
package com.galmelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import com.galmelor.pipsdk.PIP.Pip;
import com.galmelor.pipsdk.PIP.PipAnalyzerListener;
import com.galmelor.pipsdk.PIP.PipControlListener;
import com.galmelor.pipsdk.PIP.PipInfo;
import com.galmelor.securecredentialsclient.Credentials;
import com.galmelor.securecredentialsclient.LocalCredentialsClient;
import com.galmelor.securecredentialsclient.SharedCredentialsClient;
import com.galmelor.standin.AndroidKeyStoreStandIn;
import com.galmelor.standin.CredentialsProviderStandIn;
import com.galmelor.standin.PipDeviceStandIn;
import com.galmelor.standin.ShadowAndroidPermissionsManager;
import com.galmelor.standin.ShadowSharedCredentialsClient;
import com.galmelor.standin.ShadowVideoMenu;
import com.galmelor.standin.TouchScreenStandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.AndroidPermissionsManager.AndroidPermissionsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the part of the game, which creates these classes from its native code and
 * receives their callbacks, on Robolectric's Android. It prints what each call returns and every
 * callback. Run it with: mvn -B -q test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    /**
     * The device object is built with this address and PipInfo carries the same one, so connect()
     * reaches that device.
     */
    private static final String PIP_ADDRESS = "00:11:22:33:44:55";

    /** The game's Activity, which hands the answer to a permission request on to the manager. */
    public static class GameActivity extends Activity {
        /**
         * The permissions section calls this directly with a made-up answer, and it passes that
         * answer on to the static AndroidPermissionsManager handler.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            AndroidPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Holds the name of every listener method called, in call order, including repeats. The proxy
     * in pip() appends to it, and the await conditions read it, sometimes by count through
     * Collections.frequency.
     */
    private final List<String> pipEvents = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // what a device and the game would have
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().visible().get();
        // Granted before any section runs, because connect() in pip() goes through
        // BluetoothAdapter.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Installed before the credentials sections, because SecretKeyWrapper asks for the
        // "AndroidKeyStore" provider by name.
        AndroidKeyStoreStandIn.install();
        new CredentialsProviderStandIn().register(activity.getApplication());
        PipDeviceStandIn device = new PipDeviceStandIn(PIP_ADDRESS);
        // The PIP section prints these two values in its heading, and the PIP later reports them
        // back through getBatteryPercent() and getVersionString().
        device.batteryMillivolts = 3800;
        device.version = "02.13.07";

        pip(device);
        localCredentials(activity);
        sharedCredentials(activity);
        videoMenu(activity);
        permissions(activity);
        // Runs last, so the device stays up for the whole PIP section, including its disconnect.
        device.stop();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** Runs the main looper, where the events arrive, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds. On timeout this returns quietly, unlike PipTest's await, so
        // the next print shows whatever state has been reached by then.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs the tasks queued on the main looper, which is where listener calls are
            // delivered. The sleep gives the reader and keep-alive threads time to produce more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> pipEvents.contains(event));
    }

    private void pip(PipDeviceStandIn device) throws Exception {
        print("== PIP at " + PIP_ADDRESS + " (stand-in: " + device.batteryMillivolts + " mV, version "
                + device.version + ")");
        PipInfo info = new PipInfo();
        info.btAddress = PIP_ADDRESS;
        info.name = "PIP";
        info.pipID = 1;
        Pip pip = new Pip(info);
        // A single proxy implements both listener interfaces. Every method of both returns void,
        // so returning null is valid.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PipControlListener.class, PipAnalyzerListener.class },
                (proxy, method, args) -> {
                    pipEvents.add(method.getName());
                    // Analyzer output comes once per processed sample, so it is only counted, and
                    // the count is printed after stopStreaming().
                    if (!method.getName().equals("onAnalyzerOutputEvent")) {
                        // args[0] is the pipID (1 here) and args[1] is the status, 0 for
                        // acknowledged.
                        print("  event " + method.getName() + "(pipID " + args[0] + ", status " + args[1] + ")");
                    }
                    return null;
                });
        pip.setControlListener((PipControlListener) listener);
        pip.setAnalyzerListener((PipAnalyzerListener) listener);

        // No battery request is sent. The battery level event follows connect() on its own, as
        // PipTest also expects.
        print("connect() -> " + pip.connect());
        awaitEvent("onPipBatteryLevel");
        print("getBatteryPercent() -> " + pip.getBatteryPercent());
        pip.requestVersion();
        awaitEvent("onPipVersion");
        print("getVersionString() -> " + pip.getVersionString());
        pip.requestName();
        awaitEvent("onPipGetName");
        print("getName() -> " + pip.getName());
        pip.requestLinkStatus();
        awaitEvent("onPipLinkStatus");
        print("getLinkStatus() -> " + pip.getLinkStatus());
        pip.requestPing();
        // The ping is awaited through onPipBatteryEvent, not onPipPing, matching what PipTest
        // expects for the first ping.
        awaitEvent("onPipBatteryEvent");
        print("getPingResponse() -> " + pip.getPingResponse());
        // setName returns at once. The name is read only after onPipSetName, once the PIP has
        // acknowledged it.
        print("setName(\"Lounge\") -> " + pip.setName("Lounge"));
        awaitEvent("onPipSetName");
        print("getName() -> " + pip.getName());

        pip.startStreaming();
        await(pip::isStreaming);
        print("startStreaming(); isStreaming() -> " + pip.isStreaming() + "; stand-in DAC level " + device.dacLevel);
        // PipSignalAnalyzer needs 5 contact samples in a row before it reports activation, which
        // is why this waits for the event.
        device.skinConductanceMicrosiemens = 1;
        print("skin conductance 1 uS (contact)");
        awaitEvent("onPipActivationChanged");
        // Strong contact drives samples to the saturation level, so the wait is for the first DAC
        // step below the maximum of 120.
        device.skinConductanceMicrosiemens = 10;
        print("skin conductance 10 uS (high)");
        await(() -> device.dacLevel < 120);
        // The extra second lets further step-downs happen, so the printed level can be below the
        // first step.
        Thread.sleep(1000);
        print("  stand-in DAC level stepped down to " + device.dacLevel);
        // With contact gone, activation flips back after 5 samples and the low signal lets the DAC
        // climb back toward 120.
        device.skinConductanceMicrosiemens = 0;
        print("skin conductance none (contact lost)");
        // Two activation changes: the first for contact, the second for losing it.
        await(() -> Collections.frequency(pipEvents, "onPipActivationChanged") == 2 && device.dacLevel == 120);
        print("  stand-in DAC level back to " + device.dacLevel);
        pip.stopStreaming();
        await(() -> !pip.isStreaming());
        print("stopStreaming(); isStreaming() -> " + pip.isStreaming() + "; analyzer output events: "
                + Collections.frequency(pipEvents, "onAnalyzerOutputEvent"));
        // disconnect() only interrupts the keep-alive thread, which closes the link later, hence
        // the wait on isConnected().
        pip.disconnect();
        await(() -> !pip.isConnected());
        print("disconnect(); isConnected() -> " + pip.isConnected());
    }

    private static void localCredentials(Activity activity) {
        print("== Local credentials (shared alias)");
        LocalCredentialsClient client = new LocalCredentialsClient(activity);
        client.setIsShared();
        print("storeCredentials(...) -> " + client.storeCredentials("player@example.com", "secret99", "token123"));
        print("savedCredentialsExist() -> " + client.savedCredentialsExist());
        // retrieveCredentials fills the Credentials object passed to it, and its fields are
        // printed next to the return value.
        Credentials credentials = new Credentials();
        print("retrieveCredentials(credentials) -> " + client.retrieveCredentials(credentials) + " (email \""
                + credentials.email + "\", password \"" + credentials.password + "\")");
        print("clearCredentials() -> " + client.clearCredentials());
        print("savedCredentialsExist() -> " + client.savedCredentialsExist());
    }

    /**
     * Idles the main looper first so callbacks queued by the last call are recorded. It then
     * prints and clears them, so each call shows only its own callbacks.
     */
    private static void printNativeCallbacks() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String callback : ShadowSharedCredentialsClient.CALLBACKS) {
            print("  native " + callback);
        }
        ShadowSharedCredentialsClient.CALLBACKS.clear();
    }

    private static void sharedCredentials(Activity activity) throws Exception {
        print("== Shared credentials (through the provider app's service)");
        // The constructor isn't public, so it is reached by reflection with setAccessible.
        Constructor<SharedCredentialsClient> constructor = SharedCredentialsClient.class
                .getDeclaredConstructor(Activity.class);
        constructor.setAccessible(true);
        SharedCredentialsClient client = constructor.newInstance(activity);
        print("initialize() -> " + client.initialize());
        printNativeCallbacks();
        print("storeCredentials(...) -> " + client.storeCredentials("player@example.com", "secret99", "token123"));
        printNativeCallbacks();
        print("retrieveCredentials() -> " + client.retrieveCredentials());
        printNativeCallbacks();
        print("clearCredentials() -> " + client.clearCredentials());
        printNativeCallbacks();
    }

    /**
     * Picks the first method declared on the target's own class that has the given name and the
     * same number of arguments, without checking parameter types. Inherited methods are not
     * searched. A boxed Integer such as the 2 in setPage(2) is unboxed by invoke for an int
     * parameter.
     */
    private static Object call(Object target, String name, Object... arguments) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                return method.invoke(target, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void videoMenu(Activity activity) throws Exception {
        print("== Video menu");
        // VideoMenu is loaded by name, and its constructor takes an Object, here the Activity.
        Constructor<?> constructor = Class.forName("com.galmelor.videomenu.VideoMenu").getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        Object menu = constructor.newInstance(activity);
        for (String name : new String[] { "forest", "rain", "sea" }) {
            call(menu, "addPage", name);
        }
        call(menu, "loadMenu");
        View decor = activity.getWindow().getDecorView();
        // Frames are drawn after loading and after setPage, so the decor view is laid out before
        // its width is read for the swipe.
        TouchScreenStandIn.drawFrames(decor);
        call(menu, "setPage", 2);
        TouchScreenStandIn.drawFrames(decor);
        print("three pages loaded, setPage(2); getCurrentPage() -> " + call(menu, "getCurrentPage"));
        // A snapshot is taken so the printed count covers only the calls made by the first swipe.
        int scrollStops = ShadowVideoMenu.scrollStops;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Drags from 10% to 90% of the decor width at half the display height. For example, a
        // 1080-pixel-wide decor gives a drag from 108 to 972.
        TouchScreenStandIn.swipe(decor, decor.getWidth() * 0.1f, decor.getWidth() * 0.9f, height / 2);
        print("swipe back in the middle of the screen; getCurrentPage() -> " + call(menu, "getCurrentPage")
                + "; native_OnScrollStop calls: " + (ShadowVideoMenu.scrollStops - scrollStops));
        // The same swipe is repeated after hideMenu(true), so the printed page shows whether a
        // hidden menu still reacts.
        call(menu, "hideMenu", true);
        TouchScreenStandIn.swipe(decor, decor.getWidth() * 0.1f, decor.getWidth() * 0.9f, height / 2);
        print("hideMenu(true), swipe again; getCurrentPage() -> " + call(menu, "getCurrentPage"));
    }

    private static void permissions(GameActivity activity) {
        print("== Permissions");
        AndroidPermissionsManager manager = new AndroidPermissionsManager();
        // The manager needs the Activity before its check and request calls.
        manager.androidPermissionsManagerInitialize(activity);
        print("checkPermissionGranted(CAMERA) -> "
                + manager.androidPermissionsManagerCheckPermissionGranted(Manifest.permission.CAMERA));
        manager.androidPermissionsManagerRequestPermissions(
                new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 1);
        // ShadowActivity records the request instead of showing a dialog, so the answer is
        // supplied by calling onRequestPermissionsResult with the recorded code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        print("requestPermissions -> the Activity asks for " + Arrays.toString(request.requestedPermissions)
                + " with code " + request.requestCode);
        // the user grants the camera and denies the microphone for good
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // lastResult holds what the shadow recorded from the native result callback.
        print("  native RequestPermissionsResultCallback " + ShadowAndroidPermissionsManager.lastResult);
    }
}
