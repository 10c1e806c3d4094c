/*
 * Dialog button handler that dismisses the dialog and then ends the whole app process with
 * System.exit(0), whichever button index was pressed.
 */
package com.zalvora.mpay.activity;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;

    ExitDialogListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        System.exit(0);
    }

}
