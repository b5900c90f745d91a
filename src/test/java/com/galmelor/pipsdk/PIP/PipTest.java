/*
 * Tests Pip against a PipDeviceStandIn over Robolectric's Bluetooth, plus the three checkers on
 * their own. Each test builds a fresh device and a Pip with ID 7, whose single proxy listener
 * records every callback name. tearDown disconnects and stops the device. Asynchronous replies are
 * awaited by idling the main looper until an event name or a condition appears, failing after ten
 * seconds with the events seen so far.
 */
package com.galmelor.pipsdk.PIP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.galmelor.standin.PipDeviceStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PipTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private final List<String> events = new ArrayList<>();

	private PipDeviceStandIn device;

	private Pip pip;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = new PipDeviceStandIn(ADDRESS);
		PipInfo info = new PipInfo();
		info.btAddress = ADDRESS;
		info.name = "PIP";
		// pipID 7 lets the proxy check that every callback carries this Pip's ID.
		info.pipID = 7;
		pip = new Pip(info);
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PipControlListener.class, PipAnalyzerListener.class },
				(proxy, method, args) -> {
					assertEquals(7, args[0]);
					// A status other than 0 is recorded with " failed" appended, so a test can
					// wait for a refusal by name, as in "onPipVersion failed".
					events.add(method.getName() + ((Integer) args[1] == 0 ? "" : " failed"));
					return null;
				});
		pip.setControlListener((PipControlListener) listener);
		pip.setAnalyzerListener((PipAnalyzerListener) listener);
	}

	@After
	public void tearDown() {
		// disconnect() is safe to call twice here, because it only interrupts the keep-alive
		// thread when one exists.
		pip.disconnect();
		device.stop();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The assert fails the test on timeout and lists the events seen, for example
			// "[onPipBatteryLevel]".
			assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private void await(String event) throws InterruptedException {
		await(() -> events.contains(event));
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	@Test
	public void connectReadsTheBatteryAndDisconnectCloses() throws Exception {
		assertTrue(pip.connect());
		assertTrue(pip.isConnected());
		await("onPipBatteryLevel");
		assertEquals(50, pip.getBatteryPercent());

		pip.disconnect();
		await(() -> !pip.isConnected());
	}

	@Test
	public void requestsAreAnswered() throws Exception {
		device.version = "02.13.07";
		device.linkStatus = 4;
		pip.connect();

		pip.requestVersion();
		await("onPipVersion");
		assertEquals("02.13.07", pip.getVersionString());

		pip.requestLinkStatus();
		await("onPipLinkStatus");
		assertEquals(4, pip.getLinkStatus());

		// the first ping is answered with 1, which travels escaped; as wired, it arrives as a
		// battery event
		pip.requestPing();
		await("onPipBatteryEvent");
		assertEquals(1, pip.getPingResponse());
	}

	@Test
	public void settingsAreAcknowledged() throws Exception {
		pip.connect();

		assertTrue(pip.setName("Lounge"));
		await("onPipSetName");
		assertEquals("Lounge", pip.getName());
		// The device object's field shows that the PIP itself stored the name.
		assertEquals("Lounge", device.name);

		// the name the PIP reports replaces it once the PIP is known from setName
		device.name = "Hall";
		pip.requestName();
		await("onPipGetName");
		assertEquals("Hall", pip.getName());

		assertTrue(pip.setPin("1234"));
		await("onPipSetPin");
		assertEquals("1234", device.pin);

		// as wired, the enable acknowledgement arrives as a ping
		pip.setEnabled(false);
		await("onPipPing");
		assertFalse(device.enabled);
	}

	@Test
	public void streamingDetectsContactAndStepsTheDac() throws Exception {
		pip.connect();
		device.skinConductanceMicrosiemens = 1;
		pip.startStreaming();
		await(pip::isStreaming);
		await("onPipActivationChanged");
		await("onAnalyzerOutputEvent");

		device.skinConductanceMicrosiemens = 10;
		await(() -> device.dacLevel < 120);

		device.skinConductanceMicrosiemens = 0;
		await(() -> count("onPipActivationChanged") == 2 && device.dacLevel == 120);

		pip.stopStreaming();
		await(() -> !pip.isStreaming());
	}

	@Test
	public void escapedBytesInARepliedValueAreRestored() throws Exception {
		// 3586 mV is 0x0E02: its low byte travels escaped
		device.batteryMillivolts = 3586;
		pip.connect();
		await("onPipBatteryLevel");
		assertEquals(23, pip.getBatteryPercent());
	}

	@Test
	public void aMalformedVersionFrameKeepsNoVersion() throws Exception {
		pip.connect();
		// These bytes go straight onto the link. The test expects them to be rejected as a version
		// reply, which leaves the version at its default of "00.00.00".
		device.sendRaw(new byte[] { 1, 6, 5, '1', '2', 2 });
		await("onPipVersion failed");
		assertEquals("00.00.00", pip.getVersionString());
	}

	@Test
	public void signalAnalyzerNeedsFiveSamplesInARow() {
		PipSignalAnalyzer analyzer = new PipSignalAnalyzer();
		for (int i = 0; i < 4; i++) {
			analyzer.process(500);
		}
		// 499 is below the contact level, so it resets the run at 4. The following 500 starts
		// again at 1, and four more bring the run to 5, which activates.
		analyzer.process(499);
		analyzer.process(500);
		assertFalse(analyzer.isActivated());
		for (int i = 0; i < 4; i++) {
			analyzer.process(500);
		}
		assertTrue(analyzer.isActivated());
		for (int i = 0; i < 4; i++) {
			analyzer.process(0);
		}
		assertTrue(analyzer.isActivated());
		// The fifth 0 in a row deactivates. Five 1000s then activate again, and reset() must clear
		// that.
		analyzer.process(0);
		assertFalse(analyzer.isActivated());
		for (int i = 0; i < 5; i++) {
			analyzer.process(1000);
		}
		analyzer.reset();
		assertFalse(analyzer.isActivated());
	}

	/**
	 * Feeds the same sample the given number of times and returns only the last update's result.
	 */
	private static boolean feed(PipSaturationChecker checker, int sample, int times) {
		boolean result = false;
		for (int i = 0; i < times; i++) {
			result = checker.update(sample);
		}
		return result;
	}

	@Test
	public void saturationNeedsARunAtTheBatteryBoundLevel() {
		PipSaturationChecker checker = new PipSaturationChecker(10);
		// 95% of 65535 x 3800 / 4200
		checker.setSaturationLevel(120, 3800);
		// The level is 56328. Nine samples at that level leave the run at 9, and 56327 resets it.
		// After nine more, 65535 makes the tenth and reports, then restarts at 1.
		assertFalse(feed(checker, 56328, 9));
		assertFalse(checker.update(56327));
		assertFalse(feed(checker, 56328, 9));
		assertTrue(checker.update(65535));
		assertFalse(checker.update(65535));
		checker.reset();
		assertFalse(feed(checker, 65535, 9));

		// above 4200 mV the level stays at 95% of full scale
		checker.setSaturationLevel(120, 5000);
		// Above 4200 mV the level is (int)(0.95 × 65535) = 62258, so 62257 never counts.
		assertFalse(feed(checker, 62257, 20));
		assertTrue(feed(checker, 62258, 10));

		// At DAC level 0 there is no lower gain, so no run is ever reported.
		checker.setSaturationLevel(0, 3800);
		assertFalse(feed(checker, 65535, 20));
	}

	@Test
	public void sensitivityStepsUpBelowTheMaximumDac() {
		PipSensitivityChecker checker = new PipSensitivityChecker(10);
		// The checker starts at the maximum DAC level of 120, so it never reports however low the
		// samples are.
		for (int i = 0; i < 20; i++) {
			assertFalse(checker.update(0));
		}
		checker.setCurrentDacLevel(64);
		for (int i = 0; i < 9; i++) {
			assertFalse(checker.update(16383));
		}
		// 16384 is not below the low-signal level, so it resets the run of nine.
		assertFalse(checker.update(16384));
		for (int i = 0; i < 9; i++) {
			assertFalse(checker.update(0));
		}
		assertTrue(checker.update(0));
		// 64 + 8 = 72. The run restarts afterwards, so the next update is false.
		assertEquals(72, checker.getTargetDacLevel());
		assertFalse(checker.update(0));

		checker.setCurrentDacLevel(116);
		for (int i = 0; i < 10; i++) {
			checker.update(0);
		}
		// 116 + 8 = 124, which is capped at 120.
		assertEquals(120, checker.getTargetDacLevel());
	}
}
