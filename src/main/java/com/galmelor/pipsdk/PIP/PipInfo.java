package com.galmelor.pipsdk.PIP;

/**
 * Identifies one PIP: its Bluetooth address, its name and the ID the app gives it.
 */
public class PipInfo {
	public String btAddress;
	public String name;
	/**
	 * Copied into the communicator when Pip is built; later changes go unseen.
	 */
	public int pipID;
}
