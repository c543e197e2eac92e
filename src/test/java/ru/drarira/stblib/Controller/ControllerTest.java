/*
 * Checks Controller's static helpers and the Logs switch on Robolectric. One test walks
 * checkReserveConfig through its three answers, one flips the emulated connection to show
 * isNetworkAvailable follows it, and one shows consoleLog writes only while the flag passed in is
 * true.
 */
package ru.drarira.stblib.Controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.drarira.stblib.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    public void checkReserveConfigAlternatesBetweenTheSources() {
        // The answers follow a chain: a config URL on the reserve host leads to this update base,
        // the update base's config leads to "Error: " plus the error text, and any other config
        // URL leads to the reserve host.
        String update = "http://update.example/android/app/";
        assertEquals(update, Controller.checkReserveConfig("http://reserve.example/config.json", "reserve.example", "down"));
        assertEquals("Error: down", Controller.checkReserveConfig(update + "config.json", "reserve.example", "down"));
        assertEquals("reserve.example", Controller.checkReserveConfig("http://main.example/config.json", "reserve.example", "down"));
    }

    @Test
    public void isNetworkAvailableFollowsTheConnection() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default active network reports itself connected.
        assertTrue(Controller.isNetworkAvailable(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the shadow's state changes here; the same Context then reports no network.
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(Controller.isNetworkAvailable(context));
    }

    @Test
    public void consoleLogWritesOnlyWhileLogPlayerIsOn() {
        // The static flag is shared with every other test, so it is restored in finally even if a
        // call throws.
        boolean was = MainActivity.logPlayer;
        try {
            MainActivity.logPlayer = true;
            // A null message still produces one entry, with the text "null".
            Logs.consoleLog(MainActivity.logPlayer, "LogsTest", null);
            MainActivity.logPlayer = false;
            Logs.consoleLog(MainActivity.logPlayer, "LogsTest", "hidden");
        } finally {
            MainActivity.logPlayer = was;
        }
        // Only the first call, made with the flag on, reaches the log.
        assertEquals(1, ShadowLog.getLogsForTag("LogsTest").size());
        assertEquals("null", ShadowLog.getLogsForTag("LogsTest").get(0).msg);
    }
}
