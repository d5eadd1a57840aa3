package com.weltetor.mylibrary.oaidsystem;

import android.content.Context;
import android.provider.Settings;

/**
 * Device ids: the Android ID, and the OAID that this device's vendor source reports.
 */
public class DeviceIdentifier {

    private static volatile String oaid = "";

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Asks the vendor source of the running device for its OAID and keeps the answer.
     */
    public static void register(Context context) {
        IOAID source = new HuaweiImpl(context);
        if (!source.supported()) {
            return;
        }
        source.doGet(new IGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                oaid = result;
            }

            @Override
            public void onOAIDGetError(Exception error) {
            }
        });
    }

    /**
     * The OAID kept by register, "" while there is none.
     */
    public static String getOAID(Context context) {
        return oaid;
    }
}
