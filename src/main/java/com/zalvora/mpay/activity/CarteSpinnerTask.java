/*
 * Timer task that blocks until ready is true. It then reads the gallery's selected position plus
 * one, stores it as the activity's offset and sends it to the activity's handler as message 1
 * under the key "pos". CarteRefreshThread sets ready and notifies, using this object as the lock.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

public class CarteSpinnerTask extends TimerTask{
	
	final CarteActivity activity;

	public CarteSpinnerTask(CarteActivity activity) {
		this.activity = activity;
	}
	
	public volatile boolean ready = true;

	@Override
	public void run() {
		synchronized (this) {
			while (!ready) {
				try {					
					Thread.sleep(100);
					wait();
				} catch (InterruptedException ex) {
					// This clears the interrupt flag and the loop keeps waiting, so an interrupt
					// alone does not end the wait.
					Thread.interrupted();
				}
			}
		}
		try {
			// Example: if item 4 is selected, offset becomes 5 and the handler receives pos=5.
			activity.offset = activity.gallery.getSelectedItemPosition() +1;
			Message msg = new Message();
			Bundle bnd = new Bundle();
			bnd.putInt("pos", activity.offset);
			msg.setData(bnd);
			msg.what = 1;
			activity.handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
