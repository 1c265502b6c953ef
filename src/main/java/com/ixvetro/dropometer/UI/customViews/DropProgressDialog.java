package com.ixvetro.dropometer.UI.customViews;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixvetro.dropometer.tilted.R;

/**
 * A ProgressDialog with a processing title and a calculating message
 */
public class DropProgressDialog extends ProgressDialog {
    public DropProgressDialog(Context c) {
        super(c);
        setTitle(c.getString(R.string.processing));
        setProgress(0);
        setMessage(c.getString(R.string.calculating));

        // Touches outside the dialog do not dismiss it, so it stays up while the calculation runs.
        setCanceledOnTouchOutside(false);
    }
}
