/*
 * Consumer loop for AudioReceiver: it waits on pendingBatches, takes every queued batch at once
 * and decodes them outside the lock.
 */
package com.synerio.audio;

import java.util.ArrayList;

class ProcessThread extends Thread {
	private ArrayList batch;

	final AudioReceiver receiver;

	ProcessThread(AudioReceiver audioreceiver) {
		super();
		receiver = audioreceiver;
	}

	@Override
	public void run() {
		do {
			// Exits only when it is woken while active is false; stop() notifies to wake it.
			if (!receiver.active)
				break;
			synchronized (receiver.pendingBatches) {
				if (receiver.pendingBatches.size() != 0) {
					// Copying and then clearing inside the lock lets RecordThread keep adding
					// batches while this one is decoded.
					batch = (ArrayList) receiver.pendingBatches.clone();
					receiver.pendingBatches.clear();
				} else {
					try {
						receiver.pendingBatches.wait();
					} catch (InterruptedException interruptedexception) {
						interruptedexception.printStackTrace();
					}
					continue;
				}
			}
			receiver.feedBatches(batch);
		} while (true);
	}
}
