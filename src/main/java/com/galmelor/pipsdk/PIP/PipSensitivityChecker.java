package com.galmelor.pipsdk.PIP;

/**
 * Reports when sampleCount samples in a row stay under a quarter of full scale while the DAC is
 * below its maximum, so that the gain can step up.
 */
final class PipSensitivityChecker {

	private static final int MAX_DAC_LEVEL = 120;

	private static final int DAC_STEP = 8;

	private static final int LOW_SIGNAL_LEVEL = 16384;

	private final int sampleCount;

	/**
	 * Starts at the maximum, so nothing fires until setCurrentDacLevel lowers the level.
	 */
	private int currentDacLevel = MAX_DAC_LEVEL;

	private int targetDacLevel = MAX_DAC_LEVEL;

	private int run = 0;

	PipSensitivityChecker(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	void setCurrentDacLevel(int dacLevel) {
		currentDacLevel = dacLevel;
	}

	boolean update(int sample) {
		if (currentDacLevel >= MAX_DAC_LEVEL || sample >= LOW_SIGNAL_LEVEL) {
			run = 0;
			return false;
		}
		if (++run < sampleCount) {
			return false;
		}
		run = 0;
		// Capped at the maximum: from 64 the target is 72, and from 116 it is 120, not 124.
		targetDacLevel = Math.min(currentDacLevel + DAC_STEP, MAX_DAC_LEVEL);
		return true;
	}

	int getTargetDacLevel() {
		return targetDacLevel;
	}
}
