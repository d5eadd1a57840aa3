/*
 * Robolectric tests for two ToolUtil.Companion helpers: the network check, which must follow the
 * VALIDATED capability of the active network, and the referrer parser.
 */
package com.weltetor.mylibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilTest {

    @Test
    public void netIsUsableOnlyWhenValidated() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object has no VALIDATED flag, so a connected network alone must not
        // count as usable.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertFalse(ToolUtil.Companion.isNetSystemUsable(context));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertTrue(ToolUtil.Companion.isNetSystemUsable(context));
    }

    @Test
    public void parseKeepsValuesWithEqualsAndLastRepeat() {
        // Only the first "=" splits a pair, so "x=y" stays whole; a repeated key keeps its last
        // value, the empty segment between "&&" is dropped, and empty input yields an empty map.
        assertEquals(Map.of("utm_source", "b", "utm_content", "x=y", "utm_medium", "banner"),
                ToolUtil.Companion.parse("utm_source=a&utm_source=b&utm_content=x=y&&utm_medium=banner"));
        assertTrue(ToolUtil.Companion.parse("").isEmpty());
    }
}
