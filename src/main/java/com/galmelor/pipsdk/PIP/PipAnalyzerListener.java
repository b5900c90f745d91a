package com.galmelor.pipsdk.PIP;

/**
 * Receives an event for each streamed sample that the signal analyzer has processed.
 */
public interface PipAnalyzerListener {
	/**
	 * Fires once for every sample, so a handler here runs at the streaming rate.
	 */
	void onAnalyzerOutputEvent(int pipID, int status);
}
