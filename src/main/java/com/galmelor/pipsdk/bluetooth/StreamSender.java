package com.galmelor.pipsdk.bluetooth;

/**
 * Writes bytes to the other end of a stream link.
 */
public interface StreamSender {
	void sendByteArray(byte[] buffer, int length);
}
