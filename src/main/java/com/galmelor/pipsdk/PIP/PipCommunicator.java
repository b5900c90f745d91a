/*
 * Links the app to one PIP device over a byte stream: commands go out as framed, escaped packets,
 * and replies are unframed byte by byte and decoded by their first byte. Acknowledgements update
 * cached state such as version, battery, name, link status and stream state. Each result is posted
 * as a Bundle to a main-looper handler, which calls the listeners. While streaming, each sample is
 * calibrated and checked for saturation or low sensitivity, which may send a new DAC level. The
 * sample then goes to the signal analyzer, whose activation changes are reported as events.
 */
package com.galmelor.pipsdk.PIP;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmelor.pipsdk.bluetooth.StreamCommunicator;

final class PipCommunicator extends StreamCommunicator implements
		Runnable {

	/**
	 * Copied into every posted event so listeners can tell devices apart.
	 */
	private int pipId = 0;

	public PipSignalAnalyzer signalAnalyzer = null;

	// 1 = off, 2 = stopping, 3 = streaming, 4 = starting
	private byte streamState = 1;

	/**
	 * Confirmed DAC level, kept within 0..120 by applyDacLevel; it also enters the calibration
	 * formula for stream samples.
	 */
	private short dacLevel = 120;

	/**
	 * Outgoing frame scratch buffer, reused by every sendCommand call under its lock.
	 */
	private byte[] frameBuffer = new byte[103];

	private byte[] valueBuffer = new byte[1];

	private double calibratedReading;

	/**
	 * Two single-value slots used alternately for incoming samples, selected by sampleIndex.
	 */
	private int[][] samples = new int[2][1];

	private int sampleIndex = 0;

	/**
	 * Set after an escape byte so the next received byte is un-escaped, even across separate
	 * onBytesReceived calls.
	 */
	private boolean escapeNext = false;

	/**
	 * DAC level last sent to the device; it becomes dacLevel only when the device acknowledges it.
	 */
	private short requestedDacLevel = 120;

	/**
	 * Name sent by setName and applied to the Pip only when the device acknowledges it.
	 */
	private String pendingName = null;

	private String pendingPin = null;

	/**
	 * Set by setName; name acknowledgements and name updates write into it.
	 */
	private Pip pip = null;
	
	PipControlListener controlListener = null;
	
	PipAnalyzerListener analyzerListener = null;
	

	// current version
	private int versionMajor = 0;
	private int versionMinor = 0;
	private int versionPatch = 0;

	// battery
	private int batteryMillivolts = 3400;

	// ping
	private int pingResponse = 0;

	// link status
	private int linkStatus = 0;

	/**
	 * Payload of the frame being received, starting at its command byte; a start byte clears it.
	 */
	private StringBuffer receiveBuffer = new StringBuffer(32);

	private PipSaturationChecker saturationChecker = new PipSaturationChecker(10);

	private PipSensitivityChecker sensitivityChecker = new PipSensitivityChecker(
			10);

	/**
	 * Activation result of the previous updateStreamingState call, used to detect changes.
	 */
	private boolean streamingActive = false;
	
	private Handler handler;
	
	public PipCommunicator(int pipId) {
		super(true);
		
		this.pipId = pipId;
		
		signalAnalyzer = new PipSignalAnalyzer();
		
		// Limits start at 120 and the 3400 mV battery default until the device reports real
		// values.
		saturationChecker.setSaturationLevel(dacLevel, batteryMillivolts);
		sensitivityChecker.setCurrentDacLevel(120);

		// Bound to the main looper, so listener callbacks run on the UI thread whatever thread
		// receives the bytes.
		handler = new PipEventHandler(this, Looper.getMainLooper());
	}

	@Override
	public final void run() {
		// Requests the battery level every 10 seconds while connected; an interrupted sleep closes
		// the communicator.
		while (this.isChannelConnected()) {
			this.sendCommand(16, null);
			try {
				Thread.sleep(10000);
			} catch (Exception exception) {
				this.closeCommunicator();
			}
		}
	}
	
	static final class PipCommand {
		public static final int pingCode = 1;
		public static final int batteryCode = 2;
		public static final int versionCode = 3;
		public static final int pinCode = 4;
		public static final int nameCode = 5;
		public static final int linkStatusCode = 6;
		public static final int activationCode = 7;
		public static final int nameUpdateCode = 8;
		
		public static final int analyzerOutputCode = 9;
		public static final int activationChangedCode = 10;

		/**
		 * Kept in ascending order so that index code - 1 yields the code again; postEvent and
		 * PipEventHandler rely on this.
		 */
		private static final int[] codes = { pingCode, batteryCode,
				versionCode, pinCode, nameCode, linkStatusCode,
				activationCode, nameUpdateCode, analyzerOutputCode,
				activationChangedCode };

		public static int[] values() {
			return codes.clone();
		}
		
		protected PipCommand() {
		    // util classes in java have private or protected constructor
		}
	}
	
	private void postEvent(int command, int id, boolean success) {
	    Bundle bundle = new Bundle();
	    // For example, analyzerOutputCode 9 is stored as 8, and codes[8] is 9 again.
	    bundle.putInt("control", command - 1);	// map command code to enum
	    // Status is 0 on success and 1 on failure.
	    bundle.putInt("status", success ? 0 : 1);
	    bundle.putInt("pipID", id);
		Message msg = handler.obtainMessage();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	protected final void setControlListener(PipControlListener controlListener) {
		this.controlListener = controlListener;
	}
	protected final void setAnalyzerListener(PipAnalyzerListener analyzerListener) {
		this.analyzerListener = analyzerListener;
	}
	
	
	/**
	 * Builds a frame of start byte 1, command, the escaped payload (at most 100 source bytes) and
	 * end byte 2, then sends it. For example, payload byte 2 goes out as 3 followed by 0xFD.
	 */
	private synchronized void sendCommand(int command, byte[] payload) {

		int index = 0;

		// frame start
		frameBuffer[index++] = 1;
		frameBuffer[index++] = (byte) command;

		if (payload != null) {
			for (int i = 0; i < payload.length && i < 100; i++) {
				// frame start, frame end and escape bytes are escaped
				if (payload[i] == 1
						|| payload[i] == 2
						|| payload[i] == 3) {
					frameBuffer[index++] = 3;
					frameBuffer[index++] = (byte) (payload[i] ^ 0xFF);
				} else {
					frameBuffer[index++] = payload[i];
				}
			}
		}

		// frame end
		frameBuffer[index++] = 2;

		channel.sendByteArray(frameBuffer, index);
	}

	@Override
	protected final void onBytesReceived(byte[] buffer, int numberOfBytes) {

		for (int bufferIndex = 0; bufferIndex < numberOfBytes; bufferIndex++) {

			// Negative bytes widen to chars in the 0xFF80 range; combineBytes later folds them
			// back to 128..255.
			char byteReceived = (char) buffer[bufferIndex];

			if (!escapeNext) {

				switch (byteReceived) {
				case 1: {
					// start of transaction
					receiveBuffer.delete(0, receiveBuffer.length());
					break;
				}
				case 2: {
					// end of transaction
					decodeFrame(receiveBuffer);
					break;
				}
				case 3: {
					// escape
					escapeNext = true;
					break;
				}
				default: {
					receiveBuffer.append(byteReceived);
					break;
				}
				}

			} else {

				escapeNext = false;
				// Reverses the sender's escaping: XOR with 0xFF turns 0xFD back into 2.
				receiveBuffer.append((char) (byte) (((byte) byteReceived) ^ 0xFF));
			}

		}
	}

	/**
	 * A value of 5 in the second position means the device acknowledged the request. An empty
	 * frame or a malformed digit throws, and the outer catch drops the frame silently.
	 */
	private void decodeFrame(StringBuffer frame) {

		try {

			switch (frame.charAt(0)) {

			case 6: {
				// version

				int major = 0;
				int minor = 0;
				int patch = 0;

				// The three fields each take two ASCII digits at positions 2-3, 5-6 and 8-9; the
				// characters between them are not checked.
				if (frame.length() == 11) {

					major = Integer.parseInt("" + frame.charAt(2)) * 10
							+ Integer.parseInt("" + frame.charAt(3));

					minor = Integer.parseInt("" + frame.charAt(5)) * 10
							+ Integer.parseInt("" + frame.charAt(6));

					patch = Integer.parseInt("" + frame.charAt(8)) * 10
							+ Integer.parseInt("" + frame.charAt(9));
					versionMajor = major;
					versionMinor = minor;
					versionPatch = patch;
					notifyListener(6, true);
				} else {
					notifyListener(6, false);
				}

				break;
			}
			case 8: {
				// name change acknowledge
				if (frame.length() == 2) {
					boolean success = frame.charAt(1) == 5;

					if (success) {

						if (pip != null) {

							PipInfo info = new PipInfo();

							info.btAddress = pip.getBTAddress();
							info.name = pendingName;
							info.pipID = pip.getPipID();

							pip.initialize(info);

						}
					}
					notifyListener(8, success);
				} else {
					notifyListener(8, false);
				}

				break;
			}
			case 7: {
				// pin change acknowledge
				if (frame.length() == 2) {
					notifyListener(7,
							frame.charAt(1) == 5);
				} else {
					notifyListener(7, false);
				}

				break;
			}
			case 16: {
				// battery level

				if (frame.length() == 4) {

					char acknowledge = frame.charAt(1);

					if (acknowledge == 5) {

						short lowByte = (short) frame.charAt(2);

						// The high byte comes second; for example, 0x0E and 0x74 give 3700 mV.
						batteryMillivolts = combineBytes((short) frame.charAt(3), lowByte);

						// Recomputes the saturation limit, which depends on battery voltage.
						applyDacLevel();
					}
					notifyListener(16,
							acknowledge == 5);
				}

				break;
			}
			case 13: {
				// stop stream acknowledge

				if (streamState == 2) {
					// These start and stop acknowledgements count only in the matching
					// transitional state; a refusal returns to the previous steady state.
					if (frame.length() == 2) {

						if (frame.charAt(1) == 5)
							streamState = 1;
						else
							streamState = 3;
					}
				}

				break;
			}
			case 12: {
				// start stream acknowledge

				if (streamState == 4) {
					if (frame.length() == 2) {
						if (frame.charAt(1) == 5)
							streamState = 3;
						else
							streamState = 1;
					}
				}

				break;
			}
			case 10: {
				// DAC level acknowledge

				if (frame.length() == 2) {
					// The device confirmed the request, so the requested level becomes current and
					// both checkers learn it.
					if (frame.charAt(1) == 5) {
						dacLevel = requestedDacLevel;
						applyDacLevel();
						sensitivityChecker.setCurrentDacLevel(dacLevel);
					}
				}

				break;
			}
			case 15: {
				// ping
				if (frame.length() == 2) {
					pingResponse = frame.charAt(1);
					notifyListener(15, true);
				} else {
					notifyListener(15, false);
				}
				break;
			}
			case 22: {
				// activation acknowledge
				if (frame.length() == 2) {
					notifyListener(22,
							frame.charAt(1) == 5);
				} else {
					notifyListener(22, false);
				}
				break;
			}
			case 23: {
				// link status
				boolean success = frame.length() == 3;
				if (success) {
					success = frame.charAt(1) == 5;
					if (success) {
						linkStatus = frame.charAt(2);
					}
					notifyListener(23, success);
				}

				break;
			}
			case 21: {
				// name update
				boolean success = frame.charAt(1) == 5;
				// Removes the command and ack characters; the rest of the frame becomes the Pip's
				// name.
				int nameLength = frame.length() - 2; // account for control- and
														// ack byte
				if (success && nameLength >= 0) {

					if (pip != null) {
						frame.delete(0, 2);
						this.pip.pipInfo.name = frame.toString();
					}
					notifyListener(21, true);
				} else {
					notifyListener(21, false);
				}

				break;
			}
			case 14: {
				// stream sample
				if (streamState == 3
						&& frame.length() == 3) {

					short lowByte = (short) frame.charAt(1);

					int sampleValue = combineBytes((short) frame.charAt(2), lowByte);

					// Converts the raw count to a reading scaled by the current DAC level and
					// battery voltage.
					calibratedReading = 1e6 * sampleValue
							/ (dacLevel / 8.0 * 5.586519645498E08 + batteryMillivolts / 1000.0 * 1.504813336814E08);

					samples[sampleIndex][0] = sampleValue;

					try {
						int sample = samples[sampleIndex][0];

						// Saturation has priority: it lowers the DAC by 8, floored at 0. Only when
						// there is no saturation may the sensitivity checker move the DAC to its
						// target.
						if (saturationChecker.update(sample)) {
							short newDac = (short) (dacLevel - 8);
							if (newDac < 0)
								newDac = 0;
							setDacLevel(newDac);

						} else if (sensitivityChecker.update(sample)) {

							setDacLevel((short) sensitivityChecker
									.getTargetDacLevel());
						}

						signalAnalyzer.process(sample);
						updateStreamingState();
						
						if (analyzerListener != null) {
							postEvent(PipCommand.analyzerOutputCode, pipId, true);
						}
						
					} catch (Exception e) {
					}

					// Alternates even when processing threw, because the inner catch swallows the
					// error.
					sampleIndex = sampleIndex == 1 ? 0 : 1;

				}

				break;
			}
			}
		} catch (Exception exception) {
		}
	}

	
	/**
	 * Converts wire command codes to PipCommand codes. DAC, stream and sample codes are not listed
	 * and post no event, and nothing is posted without a control listener.
	 */
	private void notifyListener(int command, boolean status) {
		if (controlListener != null) {
			switch(command) {
			
			case 15:
				postEvent(PipCommand.pingCode, pipId, status);
				break;
			case 6:
				postEvent(PipCommand.versionCode, pipId, status);
				break;
			case 16:
				postEvent(PipCommand.batteryCode, pipId, status);
				break;
			case 7:
				postEvent(PipCommand.pinCode, pipId, status);
				break;
			case 8:
				postEvent(PipCommand.nameCode, pipId, status);
				break;
			case 21:
				postEvent(PipCommand.nameUpdateCode, pipId, status);
				break;
			case 22:
				postEvent(PipCommand.activationCode, pipId, status);
				break;
			case 23:
				postEvent(PipCommand.linkStatusCode, pipId, status);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public final void startStreaming() {

		// Clears both sample slots and sets the starting state before the start command, so
		// samples are ignored until the acknowledgement sets streaming.
		samples[0][0] = 0;
		samples[1][0] = 0;

		streamState = 4;

		sendCommand(12, null);

		setDacLevel((short) 120);

		saturationChecker.reset();

		signalAnalyzer.reset();
	}

	@Override
	public final void stopStreaming() {
		streamState = 2;
		sendCommand(13, null);
	}

	protected final boolean isStreaming() {
		return streamState == 3;
	}

	private void applyDacLevel() {

		if (dacLevel > 120)
			dacLevel = 120;
		if (dacLevel < 0)
			dacLevel = 0;

		saturationChecker.setSaturationLevel(dacLevel, batteryMillivolts);
	}

	protected final boolean setName(String name, Pip pip) {

		boolean result = false;

		if (name != null && pip != null) {

			this.pip = pip;

			// Longer names are cut to 15 characters before sending.
			if (name.length() > 15)
				name = name.substring(0, 15);

			// The terminating NUL goes on the wire only, so pendingName is the name without it.
			pendingName = name;

			sendCommand(8,
					(pendingName + (char) 0).getBytes());

			result = true;
		}

		return result;
	}
	
	protected final void requestName() {

		sendCommand(21, null);
	}
	
	protected final void requestBatteryLevel() {

		sendCommand(16, null);
	}

	protected final void requestVersion() {
		sendCommand(6, null);
	}

	protected final void requestLinkStatus() {

		sendCommand(23, null);
	}

	/**
	 * Sends 1 to enable and 0 to disable.
	 */
	protected final synchronized void setEnabled(boolean enable) {
		// valueBuffer is shared with setDacLevel; both fill and send it under this object's lock.
		valueBuffer[0] = 0;
		if (enable) {
			valueBuffer[0] = 1;
		}

		sendCommand(22, valueBuffer);
	}

	protected final void requestPing() {
		sendCommand(19, null);
	}

	protected final void requestStatus() {
		sendCommand(17, null);
	}

	protected final boolean setPin(String pin) {

		boolean result = false;

		if (pin != null) {


			pendingPin = pin;

			sendCommand(7, pendingPin.getBytes());

			result = true;
		}

		return result;
	}

	protected final String getVersionString() {
		return String.format("%02d", versionMajor) + "."
				+ String.format("%02d", versionMinor) + "."
				+ String.format("%02d", versionPatch);
	}

	/**
	 * Linear between 3400 and 4200 mV; for example, 3800 mV gives 100 * 400 / 800 = 50 percent.
	 */
	protected final int getBatteryPercent() {
		if (batteryMillivolts > 4200) {
			return 100;
		} else if (batteryMillivolts < 3400) {
			return 0;
		} else {
			return (int) (100 * (float) (batteryMillivolts - 3400) / 800);
		}
	}

	protected final int getPingResponse() {
		return pingResponse;
	}

	protected final int getLinkStatus() {
		return linkStatus;
	}

	/**
	 * Caps only at 120. The new level is just requested; dacLevel changes when the device
	 * acknowledges it.
	 */
	private synchronized void setDacLevel(short level) {
		if (level > 120)
			level = 120;

		requestedDacLevel = level;
		valueBuffer[0] = (byte) level;
		sendCommand(10, valueBuffer);
	}

	/**
	 * Adds 256 to sign-extended bytes, so -127 and 16 give 129 * 256 + 16 = 33040.
	 */
	private static int combineBytes(int topByte, int bottomByte) {
		if (topByte < 0) {
			topByte += 256;
		}
		if (bottomByte < 0) {
			bottomByte += 256;
		}
		return (topByte << 8) + bottomByte;
	}

	/**
	 * Active means streaming and the analyzer reports activation. On the drop from active to
	 * inactive the DAC is reset to 120. Any change, in either direction, posts one
	 * activation-changed event.
	 */
	protected final boolean updateStreamingState() {

		boolean streaming = streamState == 3
				&& signalAnalyzer.isActivated();

		if (streamingActive && !streaming) {
			setDacLevel((short) 120);
		}

		if (streamingActive != streaming) {
			postEvent(PipCommand.activationChangedCode, pipId, true);
		}
		
		streamingActive = streaming;

		return streaming;
	}

}
