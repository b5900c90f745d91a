/*
 * Runs on the looper given by PipCommunicator, which is the main one, and turns each posted Bundle
 * into a callback on the owner's current listeners. The listener fields are read when the message
 * is handled, not when it is posted. So a listener replaced in the meantime receives the event,
 * and one cleared in the meantime causes the event to be dropped.
 */
package com.galmelor.pipsdk.PIP;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class PipEventHandler extends Handler {

	private PipCommunicator owner;
	
	PipEventHandler(PipCommunicator owner, Looper loop) {
		super(loop);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message inputMessage) {
		
		Bundle bundle = inputMessage.getData();
		int command = PipCommunicator.PipCommand.values()[bundle.getInt("control")];
		int status = bundle.getInt("status");
		int pipId = bundle.getInt("pipID");
		
		switch(command) {
		case PipCommunicator.PipCommand.pingCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipBatteryEvent(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.batteryCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipBatteryLevel(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.versionCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipVersion(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.pinCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipSetPin(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.nameCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipSetName(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.linkStatusCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipLinkStatus(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.activationCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipPing(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.nameUpdateCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipGetName(pipId, status);
			}
			break;
			
		case PipCommunicator.PipCommand.analyzerOutputCode:
			if (owner.analyzerListener != null) {
				owner.analyzerListener.onAnalyzerOutputEvent(pipId, status);
			}
			break;
		case PipCommunicator.PipCommand.activationChangedCode:
			if (owner.controlListener != null) {
				owner.controlListener.onPipActivationChanged(pipId, status);
			}
			break;
			
		default:
			break;	
		}
	}

}
