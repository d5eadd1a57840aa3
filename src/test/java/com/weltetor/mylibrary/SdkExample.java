/*
 * Plays one app session on a Robolectric device. It fixes the Android ID and version name,
 * installs an install-referrer service with a referrer and install version, and starts a local
 * report server that checks signatures with the same app id and secret the SDK is given. It then
 * configures the SDK, delivers the referrer callbacks, logs a click, a class and a pay event, and
 * prints each report the server accepted.
 */
package com.weltetor.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.weltetor.mylibrary.http.MySdk;
import com.weltetor.stubs.PlayStoreStub;
import com.weltetor.stubs.ReportServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: plays an app that configures the SDK and logs its events, with the Play
 * Store and the report server played by the stand-ins in stubs/. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.0";
        PlayStoreStub.install(app, "utm_source=spring_sale&utm_medium=banner", "2.3.0");
        ReportServer server = new ReportServer("demo-app", "demo-secret");

        MySdk.configureSDK(app, "demo-app", "demo-secret",
                (code, message) -> System.out.println("configureSDK: " + code + " " + message));
        // The referrer answer waits on the main looper until this call idles it.
        PlayStoreStub.deliver();
        MySdk.logCilckEvent("buy_button", "tapped");
        MySdk.logClassEvent("CheckoutActivity");
        MySdk.logPayEvent("order-1001", 12.5);

        // Returns once five reports are accepted or after two seconds, whichever comes first, with
        // every report accepted so far.
        for (ReportServer.Report report : server.await(5)) {
            System.out.println("accepted " + report.path + ": utm_source=" + report.fields.get("utm_source")
                    + " app_version=" + report.fields.get("app_version")
                    + " event_label=" + report.fields.get("event_label")
                    + " event_name=" + report.fields.get("event_name")
                    + " event_data=" + report.fields.get("event_data"));
        }
        server.stop();
    }
}
