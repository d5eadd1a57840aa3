/*
 * Checks that getAndroidID turns an unset ANDROID_ID into "" and that register stores the OAID
 * only when the manufacturer check passes.
 */
package com.weltetor.mylibrary.oaidsystem;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void registerKeepsTheVendorOaid() {
        Context context = RuntimeEnvironment.getApplication();
        // oaid is static and outlives other tests in the run, so it is reset by reflection first.
        ReflectionHelpers.setStaticField(DeviceIdentifier.class, "oaid", "");
        assertEquals("", DeviceIdentifier.getAndroidID(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", DeviceIdentifier.getAndroidID(context));

        Settings.Global.putString(context.getContentResolver(), "pps_oaid", "oaid-1");
        // The default manufacturer fails supported(), so register leaves oaid at "". Once the
        // manufacturer matches, doGet calls back synchronously and the value can be read at once.
        DeviceIdentifier.register(context);
        assertEquals("", DeviceIdentifier.getOAID(context));
        ShadowBuild.setManufacturer("HUAWEI");
        DeviceIdentifier.register(context);
        assertEquals("oaid-1", DeviceIdentifier.getOAID(context));
    }
}
