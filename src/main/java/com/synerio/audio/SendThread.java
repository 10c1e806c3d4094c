/*
 * Drains AudioSender.pending: each polled payload is framed by FrameEncoder, played, and reported
 * to MiniPosSDKJni with code 7. The loop polls without waiting until release() sets running to 0.
 */
package com.synerio.audio;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

class SendThread extends Thread {
	private short[] frame;
	public volatile int running;
	final AudioSender owner;
	private FrameEncoder encoder;

	public SendThread(AudioSender audiosender, short[] data) {
		super();
		running = 1;
		owner = audiosender;
		frame = data;
		encoder = new FrameEncoder();
	}

	@Override
	public void run() {
		do {
			if (running != 1)
				break;

			if (owner.pending != null)
				frame = (short[]) owner.pending.poll();
			else
				frame = null;
			if (frame != null) {
				
				owner.track.setStereoVolume(10.0F, 10.0F);
				short[] encoded = encoder.encodeFrame(frame);
				owner.playFrame(encoded);
				MiniPosSDKJni.MiniPosSDKDriverError(7);
			}
		} while (true);
		// Clearing this reference lets the next enqueue() start a new thread.
		owner.sendThread = null;
	}
}
