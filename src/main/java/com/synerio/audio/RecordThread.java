package com.synerio.audio;

import android.media.AudioRecord;

class RecordThread extends Thread {
	private AudioRecord recorder;

	private int bufferSize;

	final AudioReceiver receiver;

	final AudioReceiver owner;

	public RecordThread(AudioReceiver audioreceiver, AudioRecord audiorecord,
			int i) {
		super();
		owner = audioreceiver;
		receiver = audioreceiver;
		recorder = audiorecord;
		bufferSize = i;

	}

	@Override
	public void run() {
		try {
			RX:
			{
				// Reads into one reused buffer, then copies exactly the samples returned, because
				// the consumer keeps each batch.
				short[] buffer = new short[bufferSize];
				recorder.startRecording();

				do {
					if (!owner.active)
						break RX;
					int i = recorder.read(buffer, 0, bufferSize);
					short bytesPerElement[] = new short[i];
					System.arraycopy(buffer, 0, bytesPerElement, 0, i);
					synchronized (receiver.pendingBatches) {
						receiver.pendingBatches.add(bytesPerElement);
						receiver.pendingBatches.notify();
					}
				} while (true);
			}
		} catch (Throwable throwable) {
			return;
		}
	}
}
