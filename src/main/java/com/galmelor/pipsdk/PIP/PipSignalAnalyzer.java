package com.galmelor.pipsdk.PIP;

/**
 * Detects skin contact in the raw samples: activated after CHANGE_SAMPLES contact samples in a
 * row, deactivated after as many without.
 */
final class PipSignalAnalyzer {

	private static final int CONTACT_LEVEL = 500;

	private static final int CHANGE_SAMPLES = 5;

	private boolean activated = false;

	private int changeRun = 0;

	void process(int sample) {
		boolean contact = sample >= CONTACT_LEVEL;
		// A sample that agrees with the current state breaks the run. For example, four contact
		// samples, then 499, then one at 500 leaves the run at 1.
		if (contact == activated) {
			changeRun = 0;
		} else if (++changeRun >= CHANGE_SAMPLES) {
			activated = contact;
			changeRun = 0;
		}
	}

	void reset() {
		activated = false;
		changeRun = 0;
	}

	boolean isActivated() {
		return activated;
	}
}
