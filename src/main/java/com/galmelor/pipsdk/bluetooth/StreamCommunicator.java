package com.galmelor.pipsdk.bluetooth;

/**
 * Base of a communicator that talks to a device over a Bluetooth stream: it opens and closes the
 * channel, and the channel hands every read to onBytesReceived.
 */
public abstract class StreamCommunicator {

	private final boolean secure;

	protected BluetoothChannel channel = null;

	protected StreamCommunicator(boolean secure) {
		this.secure = secure;
	}

	public boolean openCommunicator(String btAddress) {
		// Any earlier link is closed first, so one communicator never holds two open channels.
		closeCommunicator();
		channel = new BluetoothChannel(this);
		return channel.connect(btAddress, secure);
	}

	public boolean isChannelConnected() {
		// False before the first open.
		return channel != null && channel.isConnected();
	}

	public void closeCommunicator() {
		if (channel != null) {
			channel.close();
		}
	}

	protected abstract void onBytesReceived(byte[] buffer, int numberOfBytes);

	public abstract void startStreaming();

	public abstract void stopStreaming();
}
