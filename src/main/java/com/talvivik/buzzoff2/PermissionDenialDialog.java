/*
 * Shows an alert titled "Permission denied" with the given message and a single OK button.
 */
package com.talvivik.buzzoff2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PermissionDenialDialog {

    public static void showErrorDialog(Context context, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permission denied");

        builder.setIconAttribute(android.R.attr.alertDialogIcon);

        // The OK label comes from string resources, and its listener only dismisses the dialog, so
        // closing it has no other effect.
        builder.setMessage(message).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog errorDialog = builder.create();
        errorDialog.show();
    }
}
