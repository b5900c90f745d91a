package com.galmelor.pipsdk.PIP;

/**
 * One PIP as an app holds it: its identity, its Bluetooth link and the commands it takes. Replies
 * arrive through the listeners on the main looper.
 */
public class Pip {

	/**
	 * The caller's PipInfo is kept, not copied, so getName() shows any later change to info.name,
	 * including the one setName makes.
	 */
	PipInfo pipInfo;

	private final PipCommunicator communicator;

	private Thread keepAliveThread = null;

	public Pip(PipInfo info) {
		initialize(info);
		// Only the pipID is passed on, as an int, so changing info.pipID later does not change the
		// ID the events carry.
		communicator = new PipCommunicator(info.pipID);
	}

	void initialize(PipInfo info) {
		pipInfo = info;
	}

	public String getBTAddress() {
		return pipInfo.btAddress;
	}

	public int getPipID() {
		return pipInfo.pipID;
	}

	public String getName() {
		return pipInfo.name;
	}

	/**
	 * Opens the link and runs the keep-alive loop on a thread of its own.
	 */
	public boolean connect() {
		// No keep-alive thread is started when the link fails to open.
		if (!communicator.openCommunicator(pipInfo.btAddress)) {
			return false;
		}
		keepAliveThread = new Thread(communicator);
		keepAliveThread.start();
		return true;
	}

	/**
	 * Interrupts the keep-alive thread, which then closes the link.
	 */
	public void disconnect() {
		// Does nothing before a successful connect().
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
		}
	}

	public boolean isConnected() {
		return communicator.isChannelConnected();
	}

	public void setControlListener(PipControlListener listener) {
		communicator.setControlListener(listener);
	}

	public void setAnalyzerListener(PipAnalyzerListener listener) {
		communicator.setAnalyzerListener(listener);
	}

	/**
	 * The Pip itself is passed so that an acknowledged name can replace the one in pipInfo.
	 */
	public boolean setName(String name) {
		return communicator.setName(name, this);
	}

	public boolean setPin(String pin) {
		return communicator.setPin(pin);
	}

	public void setEnabled(boolean enable) {
		communicator.setEnabled(enable);
	}

	public void requestName() {
		communicator.requestName();
	}

	public void requestBatteryLevel() {
		communicator.requestBatteryLevel();
	}

	public void requestVersion() {
		communicator.requestVersion();
	}

	public void requestLinkStatus() {
		communicator.requestLinkStatus();
	}

	public void requestPing() {
		communicator.requestPing();
	}

	public void requestStatus() {
		communicator.requestStatus();
	}

	public void startStreaming() {
		communicator.startStreaming();
	}

	public void stopStreaming() {
		communicator.stopStreaming();
	}

	public boolean isStreaming() {
		return communicator.isStreaming();
	}

	public String getVersionString() {
		return communicator.getVersionString();
	}

	public int getBatteryPercent() {
		return communicator.getBatteryPercent();
	}

	public int getPingResponse() {
		return communicator.getPingResponse();
	}

	public int getLinkStatus() {
		return communicator.getLinkStatus();
	}
}
