/*
 * Background loop that runs every 1.5 seconds until the activity is destroyed. Whenever the
 * activity's running flag is false, it wakes the waiting CarteSpinnerTask, and after each pass it
 * sets running back to true.
 */
package com.zalvora.mpay.activity;

class CarteRefreshThread extends Thread {
	
	final CarteActivity activity;
	
	CarteRefreshThread(CarteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		while (!activity.destroyed) {
			// An interrupt only prints a trace and the loop goes on, so the thread ends only when
			// destroyed becomes true.
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The lock must be the same scrollTask object that CarteSpinnerTask waits on, or
			// notifyAll would throw; ready is set first so the woken task leaves its wait loop.
			synchronized (activity.scrollTask) {
				if (!activity.running) {
					activity.scrollTask.ready = true;
					activity.scrollTask.notifyAll();
				}
			}
			activity.running = true;
		}
	}

}
