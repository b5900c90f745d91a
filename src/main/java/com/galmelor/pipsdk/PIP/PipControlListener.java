package com.galmelor.pipsdk.PIP;

/**
 * Receives the control events of a PIP on the main looper, as PipEventHandler delivers them. A
 * status is 0 when the PIP acknowledged the request and 1 when it refused it or replied malformed.
 */
public interface PipControlListener {
	void onPipBatteryEvent(int pipID, int status);

	void onPipBatteryLevel(int pipID, int status);

	void onPipVersion(int pipID, int status);

	void onPipSetPin(int pipID, int status);

	void onPipSetName(int pipID, int status);

	void onPipLinkStatus(int pipID, int status);

	void onPipPing(int pipID, int status);

	void onPipGetName(int pipID, int status);

	/**
	 * Fires once when skin contact starts and again when it ends.
	 */
	void onPipActivationChanged(int pipID, int status);
}
