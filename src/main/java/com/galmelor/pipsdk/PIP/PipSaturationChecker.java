package com.galmelor.pipsdk.PIP;

/**
 * Reports when sampleCount samples in a row reach the saturation level, so that the DAC gain can
 * step down.
 */
final class PipSaturationChecker {

	private static final int FULL_SCALE = 65535;

	// the ADC's full scale stands for this many millivolts
	private static final int FULL_SCALE_MILLIVOLTS = 4200;

	private final int sampleCount;

	private int saturationLevel = FULL_SCALE;

	// at DAC level 0 there is no lower gain to step to
	private boolean canStepDown = true;

	private int run = 0;

	PipSaturationChecker(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	void setSaturationLevel(int dacLevel, int batteryMillivolts) {
		// The front end cannot rise above the battery voltage.
		int millivolts = Math.min(batteryMillivolts, FULL_SCALE_MILLIVOLTS);
		// The product is computed in double, so it cannot overflow. At 3800 mV: 0.95 x 65535 x
		// 3800 / 4200 = 56328.9, which truncates to 56328. At 4200 mV or more it is 62258.
		saturationLevel = (int) (0.95 * FULL_SCALE * millivolts / FULL_SCALE_MILLIVOLTS);
		// At DAC level 0 every sample resets the run, so update() never fires.
		canStepDown = dacLevel > 0;
	}

	boolean update(int sample) {
		if (!canStepDown || sample < saturationLevel) {
			run = 0;
			return false;
		}
		// A run fires on its sampleCount-th sample and then restarts from zero, so a saturated
		// stream fires once per sampleCount samples.
		if (++run < sampleCount) {
			return false;
		}
		run = 0;
		return true;
	}

	void reset() {
		run = 0;
	}
}
