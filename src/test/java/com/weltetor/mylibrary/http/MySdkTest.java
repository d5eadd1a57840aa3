/*
 * Robolectric tests drive MySdk's configure and report paths end to end, with PlayStoreStub
 * supplying the install referrer and ReportServer collecting the reports that arrive. setUp resets
 * the SDK's static state and fixes the device inputs, so every test starts from the same
 * ANDROID_ID, app versionName and empty OAID. Each test configures the SDK through the configure
 * helper, then checks the callback strings and the reports the server received.
 */
package com.weltetor.mylibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.weltetor.mylibrary.oaidsystem.DeviceIdentifier;
import com.weltetor.stubs.PlayStoreStub;
import com.weltetor.stubs.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MySdkTest {

    private Application app;
    private ReportServer server;
    /**
     * Holds each configure callback as "code message", in call order.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These SDK and ToolUtil fields are static and outlive a single test, so they are cleared
        // here; otherwise one test's device id, credentials or referrer values would leak into the
        // next.
        MySdk.device_id = null;
        MySdk.appId = null;
        MySdk.secretkey = null;
        ToolUtil.Companion.setUtm_source(null);
        ToolUtil.Companion.setApp_version(null);
        // Clears the cached OAID so that device_id falls back to ANDROID_ID unless a test
        // registers an OAID.
        ReflectionHelpers.setStaticField(DeviceIdentifier.class, "oaid", "");
        // This is the device_id the tests expect whenever no OAID is in use.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // Gives the fallback app_version that a launch report carries when the referrer has no
        // install version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.9";
        // Uses the same app id and secret that configure passes to the SDK.
        server = new ReportServer("app-1", "secret-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The referrer is delivered only after configureSDK, so any PlayStoreStub.install must come
     * before this call.
     */
    private void configure(String appId) {
        MySdk.configureSDK(app, appId, "secret-1", (code, message) -> callbacks.add(code + " " + message));
        PlayStoreStub.deliver();
    }

    /**
     * A missing key prints as "null", so "star  " means that event_name and event_data were sent
     * as empty strings.
     */
    private static String describe(Map<String, String> report) {
        return report.get("event_label") + " " + report.get("event_name") + " " + report.get("event_data");
    }

    @Test
    public void emptyAppIdFailsAndSendsNothing() throws Exception {
        PlayStoreStub.install(app, "utm_source=spring_sale", "2.3.0");
        configure("");
        assertEquals(List.of("-1 Initialization Failure"), callbacks);
        assertTrue(server.await(1).isEmpty());
    }

    @Test
    public void referrerSendsInstallOnceAndLaunchEachTime() throws Exception {
        PlayStoreStub.install(app, "utm_source=spring_sale&utm_medium=banner", "2.3.0");
        configure("app-1");
        assertEquals(List.of("0 Initial Transformation"), callbacks);
        // The first configure with a referrer yields two reports: a device report without
        // event_label and a "star" event.
        List<ReportServer.Report> reports = server.await(2);
        assertEquals(2, reports.size());
        for (ReportServer.Report report : reports) {
            assertEquals("/report/" + (report.fields.containsKey("event_label") ? "event" : "device"), report.path);
            assertEquals("android-1", report.fields.get("device_id"));
            assertEquals("spring_sale", report.fields.get("utm_source"));
            assertEquals("2.3.0", report.fields.get("app_version"));
        }
        assertTrue(reports.stream().anyMatch(report -> "star".equals(report.fields.get("event_label"))));

        // isFirst is now false; without an install version the app's versionName is reported.
        PlayStoreStub.install(app, "utm_source=spring_sale", null);
        configure("app-1");
        // The server keeps every report, so asking for up to four and getting three means the
        // second configure added only the launch event and no second install report.
        reports = server.await(4);
        assertEquals(3, reports.size());
        assertEquals("/report/event", reports.get(2).path);
        assertEquals("star  ", describe(reports.get(2).fields));
        assertEquals("9.9", reports.get(2).fields.get("app_version"));
    }

    @Test
    public void noPlayStoreOrEmptyReferrerSendsNothing() throws Exception {
        // With no referrer installed, and then with an empty one, configure still reports success
        // but nothing is sent.
        configure("app-1");
        PlayStoreStub.install(app, "", "2.3.0");
        configure("app-1");
        assertEquals(List.of("0 Initial Transformation", "0 Initial Transformation"), callbacks);
        assertTrue(server.await(1).isEmpty());
    }

    @Test
    public void clickClassAndPayReports() throws Exception {
        // Quotes, a backslash, a newline, a non-ASCII name and a locale with its own digits all
        // reach the server intact.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        configure("app-1");
        MySdk.logCilckEvent("buy", "{\"item\":\"tea\\cup\"}\n");
        MySdk.logClassEvent("\u00dcbersicht");
        // The amount reaches the server in Java's Double.toString form, "1.0E7".
        MySdk.logPayEvent("order-1", 1e7);
        List<String> seen = new ArrayList<>();
        for (ReportServer.Report report : server.await(3)) {
            seen.add(report.path + " " + describe(report.fields));
            assertTrue(report.fields.get("ts").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        // Reports may arrive in any order, so they are sorted before the comparison.
        seen.sort(null);
        assertEquals(List.of("/report/device pay order-1 1.0E7", "/report/event class_name \u00dcbersicht ",
                "/report/event custom_made buy {\"item\":\"tea\\cup\"}\n"), seen);
    }

    @Test
    public void reportWithoutDeviceIdSendsNothing() throws Exception {
        // setUp cleared MySdk.device_id, so postUrl must return null and leave the server
        // untouched.
        ReportThread report = new ReportThread("\"app_id\":\"app-1\"", "", ReportThread.Log_Click_Event);
        assertNull(report.postUrl(ReportThread.Log_Click_Event));
        assertTrue(server.await(1).isEmpty());
    }

    @Test
    public void registeredOaidBecomesDeviceIdOnLaterConfigure() {
        // With a HUAWEI manufacturer and a pps_oaid setting, the first configure still reports the
        // ANDROID_ID, and the OAID replaces it only on the next configure.
        ShadowBuild.setManufacturer("HUAWEI");
        Settings.Global.putString(app.getContentResolver(), "pps_oaid", "oaid-1");
        configure("app-1");
        assertEquals("android-1", MySdk.getDevice_id());
        configure("app-1");
        assertEquals("oaid-1", MySdk.getDevice_id());
    }
}
