package net.dalviren.android_enchantedforest.custom;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The small progress dialog shown while a picture is published.
 */
public class CustomDialogUtil {
    /** The text of the last dialog made, so the caller can change it (e.g. "Published!"). */
    public static TextView mTextView;

    /** Shows a dialog saying "Publishing..." that the user cannot cancel. */
    public static Dialog createUploadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        mTextView = new TextView(context);
        mTextView.setText("Publishing...");
        mTextView.setTextSize(18);
        mTextView.setPadding(48, 48, 48, 48);
        dialog.setContentView(mTextView);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        dialog.dismiss();
    }
}
