/*
 * Timer task that, each time it fires on the Timer's background thread, posts a
 * PasswdCountdownRunnable to the PasswdActivity's UI thread.
 */
package com.zalvora.mpay.activity;

import java.util.TimerTask;

class PasswdTimerTask extends TimerTask {


    final PasswdActivity activity;

    PasswdTimerTask(PasswdActivity activity) {

        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new PasswdCountdownRunnable(this));
    }
}
