/*
 * Builds the whole guide in its constructor, with fixed English text, so a caller only has to show
 * it. Its one OK button dismisses it and does nothing else.
 */
package com.sylanix.apps.tamil.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Last step of the first-time reader tour: how to turn pages and show the menu.
 */
public class ReaderPageGuideDialog extends AlertDialog {

    public ReaderPageGuideDialog(Context context) {
        super(context);

        setTitle("Reading");
        setMessage("Swipe left or tap the right side of the page to go to the next page.\n\n"
                + "Swipe right or tap the left side of the page to go to the previous page.\n\n"
                + "Tap the middle of the page to show the menu.");
        setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
