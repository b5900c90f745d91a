/*
 * Connects an RFCOMM socket to the given address and, on success, starts a daemon reader thread
 * that passes every read to the StreamCommunicator. If socket setup fails, the socket is closed
 * and connect returns false. Writes go through sendByteArray, and a failed read or write closes
 * the socket, which ends isConnected().
 */
package com.galmelor.pipsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An RFCOMM link to a device. A reader thread hands each read to the communicator; the link is
 * connected until it is closed or a read fails.
 */
public final class BluetoothChannel implements Runnable {

	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final StreamCommunicator communicator;

	private BluetoothSocket socket = null;

	private InputStream input = null;

	private OutputStream output = null;

	BluetoothChannel(StreamCommunicator communicator) {
		this.communicator = communicator;
	}

	boolean connect(String btAddress, boolean secure) {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(btAddress);
			// Both secure and insecure sockets look up the same service record. StreamCommunicator
			// chooses which one is used.
			socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException | RuntimeException exception) {
			close();
			return false;
		}
		Thread reader = new Thread(this);
		// As a daemon, the reader never keeps the process alive.
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[256];
		try {
			int numberOfBytes = input.read(buffer);
			// A read of -1 (end of stream) or a closed socket ends the loop, and the socket is
			// then closed.
			while (numberOfBytes >= 0 && isConnected()) {
				communicator.onBytesReceived(buffer, numberOfBytes);
				numberOfBytes = input.read(buffer);
			}
		} catch (IOException exception) {
			// a failed read ends the link
		}
		close();
	}

	public synchronized void sendByteArray(byte[] buffer, int length) {
		try {
			output.write(buffer, 0, length);
			output.flush();
		} catch (IOException exception) {
			close();
		}
	}

	void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException exception) {
				// closed already
			}
		}
	}
}
