/*
 * Covers two static helpers. TimeFormatter turns milliseconds into m:ss or h:mm:ss.
 * NetworkChecker, once initialised with the application, reports wifi and active-network state
 * from the ConnectivityManager shadow.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void formatsMinutesAndHours() {
        // Worked numbers: 999 ms truncates to 0 s. 65000 ms is 1 min 5 s. 3665000 ms is 1 h, 1 min
        // and 5 s, with minutes padded to two digits once hours appear.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }

    @Test
    public void networkCheckerReadsConnectivityManager() {
        Context app = RuntimeEnvironment.getApplication();
        // init comes first, so the checker reads the same ConnectivityManager the shadow below
        // configures.
        NetworkChecker.init(app);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        // Wifi is both connected and active, so both checks pass.
        assertTrue(NetworkChecker.isWifiAvailable());
        assertTrue(NetworkChecker.isAvailable());

        // Mobile data only: a network, but no wifi.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED));
        cm.setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkChecker.isWifiAvailable());
        // isNetworkAvailable follows the active network, here mobile, while isWifiAvailable
        // follows the wifi entry.
        assertTrue(NetworkChecker.isNetworkAvailable());

        // With no active network, both isNetworkAvailable and isAvailable report false.
        cm.setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isNetworkAvailable());
        assertFalse(NetworkChecker.isAvailable());
    }

    /**
     * The detailed state mirrors the coarse one; subtype is 0 and the info is marked available.
     */
    private static NetworkInfo info(int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }
}
