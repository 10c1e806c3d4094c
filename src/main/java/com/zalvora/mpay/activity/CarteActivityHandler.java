/*
 * Handles messages for a CarteActivity: message 1 selects the gallery item at the index stored in
 * the message bundle under "pos", and message 2 and any other code change nothing.
 */
package com.zalvora.mpay.activity;

import android.os.Handler;
import android.os.Message;

class CarteActivityHandler extends Handler {


    final CarteActivity activity;

    CarteActivityHandler(CarteActivity activity) {

        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            activity.gallery.setSelection(msg.getData().getInt("pos"));
        }
        switch (msg.what) {
            case 2:
                break;

        }
    }

}
