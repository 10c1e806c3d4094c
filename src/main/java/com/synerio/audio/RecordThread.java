/*
 * Producer loop for AudioReceiver: it starts recording, then repeatedly reads into a buffer,
 * copies exactly the samples read into a new array, queues it on pendingBatches and wakes
 * ProcessThread.
 */
package com.synerio.audio;

import android.media.AudioRecord;

class RecordThread extends Thread {
	private AudioRecord recorder;

	private int bufferSize;

	final AudioReceiver receiver;

	public RecordThread(AudioReceiver audioreceiver, AudioRecord audiorecord,
			int bufferSize) {
		super();
		receiver = audioreceiver;
		recorder = audiorecord;
		this.bufferSize = bufferSize;

	}

	@Override
	public void run() {
		try {
			RX:
			{
				short[] buffer = new short[bufferSize];
				recorder.startRecording();

				do {
					if (!receiver.active)
						break RX;
					int read = recorder.read(buffer, 0, bufferSize);
					short batch[] = new short[read];
					System.arraycopy(buffer, 0, batch, 0, read);
					synchronized (receiver.pendingBatches) {
						receiver.pendingBatches.add(batch);
						receiver.pendingBatches.notify();
					}
				} while (true);
			}
		} catch (Throwable throwable) {
			// Any error from the recorder ends the thread without any report.
			return;
		}
	}
}
