/*
 * Pairs one AudioReceiver with one AudioSender, for either the wired headset path or Bluetooth
 * SCO, as chosen by the flag passed to start(). start() must run before write() does anything: it
 * restarts SCO when needed, replaces any earlier receiver and sender, and starts capture. write()
 * passes outgoing samples to the sender's queue only while SessionFlags reports the link for the
 * chosen mode. stop() turns off SCO routing and releases both objects.
 */
package com.synerio.audio;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

public class AudioChannel {
	private AudioReceiver receiver;
	private AudioSender sender;
	private boolean bluetooth = false;

	public AudioChannel() {

	}

	public int write(short[] samples) {
		// A return of -1 means the flag for the current mode is off; if the flag is set but no
		// sender exists yet, the samples are dropped and 0 is still returned.
		if (SessionFlags.headsetConnected && !bluetooth) {
			if (sender != null)
				sender.enqueue(samples);
		} else if (SessionFlags.bluetoothConnected && bluetooth) {
			if (sender != null)
				sender.enqueue(samples);
		} else {
			return -1;
		}
		return 0;
	}

	public Boolean start(boolean flag) {
		bluetooth = flag;
		if (bluetooth && MiniPosSDKJni.audioManager != null) {
			MiniPosSDKJni.audioManager.stopBluetoothSco();
			MiniPosSDKJni.audioManager.startBluetoothSco();
			MiniPosSDKJni.audioManager.setBluetoothScoOn(true);
		}
		// A channel started again without stop() first lets go of the recorder and track it had.
		if (receiver != null)
			receiver.stop();
		if (sender != null)
			sender.release();
		receiver = new AudioReceiver(bluetooth);
		sender = new AudioSender(bluetooth);
		Boolean ready;
		if (receiver != null && sender != null) {
			ready = true;
			receiver.start();
			if (SessionFlags.headsetConnected && !bluetooth)
				MiniPosSDKJni.MiniPosSDKDriverError(2);
			else if (SessionFlags.bluetoothConnected && bluetooth)
				MiniPosSDKJni.MiniPosSDKDriverError(2);
		} else {
			ready = false;
		}
		return ready;
	}

	public void stop() {
		if (bluetooth && MiniPosSDKJni.audioManager != null) {
			MiniPosSDKJni.audioManager.setBluetoothScoOn(false);
			MiniPosSDKJni.audioManager.stopBluetoothSco();
		}

		if (receiver != null) {
			receiver.stop();
			receiver = null;
		}
		if (sender != null) {
			sender.release();
			sender = null;
		}
	}

	public Boolean isReady() {
		return bluetooth ? Boolean.valueOf(SessionFlags.bluetoothConnected) : Boolean.valueOf(SessionFlags.headsetConnected);
	}
}
