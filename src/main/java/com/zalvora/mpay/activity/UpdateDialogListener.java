package com.zalvora.mpay.activity;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Confirming the update dialog opens UpdateActivity. The download address travels as the Intent
 * action, so UpdateActivity must read it from getAction().
 */
class UpdateDialogListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;

    UpdateDialogListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.setAction(activity.updateUrl);
        activity.startActivity(intent);
    }
}
