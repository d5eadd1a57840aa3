/*
 * Reports the OAID stored in the global setting "pps_oaid", but only when Build.MANUFACTURER
 * matches ignoring case; doGet calls the listener at once, on the caller's thread.
 */
package com.weltetor.mylibrary.oaidsystem;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Huawei devices keep the OAID in Settings.Global under "pps_oaid".
 */
class HuaweiImpl implements IOAID {

    private final Context context;

    HuaweiImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean supported() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public void doGet(IGetter listener) {
        String oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        // A null or empty value goes to onOAIDGetError, so onOAIDGetComplete never receives an
        // empty OAID.
        if (TextUtils.isEmpty(oaid)) {
            listener.onOAIDGetError(new IllegalStateException("no OAID on this device"));
        } else {
            listener.onOAIDGetComplete(oaid);
        }
    }
}
