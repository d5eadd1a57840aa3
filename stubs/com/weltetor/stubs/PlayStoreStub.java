package com.weltetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Play Store's install-referrer service, on Robolectric's device. The device has no
 * Play Store until a test or the example calls install; the real installreferrer client then binds
 * to it and reads the referrer and install version given here.
 */
public final class PlayStoreStub {

    private static final String VENDING = "com.android.vending";

    public static void install(Application app, String referrer, String installVersion) {
        PackageInfo store = new PackageInfo();
        store.packageName = VENDING;
        store.setLongVersionCode(80837300);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(store);
        ComponentName service = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new ReferrerService(referrer, installVersion));
    }

    /** Delivers the client's pending callbacks, which arrive on the main looper. */
    public static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final class ReferrerService extends IGetInstallReferrerService.Stub {
        private final String referrer;
        private final String installVersion;

        ReferrerService(String referrer, String installVersion) {
            this.referrer = referrer;
            this.installVersion = installVersion;
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle answer = new Bundle();
            answer.putString("install_referrer", referrer);
            answer.putString("install_version", installVersion);
            return answer;
        }
    }
}
