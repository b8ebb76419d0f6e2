package com.selrivio.trackingm.engine.ui.fragment;

import android.os.Build;
import android.support.v4.app.DialogFragment;

/**
 * Base of the date and time picker dialogs.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Samsung devices on Android 5.0 and 5.1 crash on the material picker dialogs, so the pickers
     * use a Holo theme there.
     */
    protected boolean isBrokenSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
