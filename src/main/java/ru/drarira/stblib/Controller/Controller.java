/*
 * Decides whether the device has a usable network and which configuration base URL to try next.
 * Both methods are static and log their result through consoleLog with logPlayer.
 */
package ru.drarira.stblib.Controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import static ru.drarira.stblib.Controller.Logs.consoleLog;
import static ru.drarira.stblib.MainActivity.logPlayer;

public class Controller {

    /**
     * Returns true only when an active network exists and it, or any network reported CONNECTED,
     * is connected or connecting. Every check sits inside the null test, so no active network or
     * any thrown exception yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo;

        boolean connection = false;
        boolean connected = false;
        boolean isConnected = false;
        boolean isConnecting = false;

        try {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((activeNetworkInfo = cm.getActiveNetworkInfo()) != null) {
                connected = activeNetworkInfo.isConnectedOrConnecting();

                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                    }
                }
                isConnecting = activeNetworkInfo.isConnectedOrConnecting();
            }
        }
        catch(Exception e) {
            consoleLog(logPlayer, "MainActivity: isNetworkAvailable", "Error: "+e.getMessage()+", connection: "+connection);
        }

        if(connected || isConnected || isConnecting) {
            connection = true;
        }

        consoleLog(logPlayer, "MainActivity: isNetworkAvailable", "connection = "+connection );
        return connection;
    }
    /**
     * Alternates bases: a JSON_url containing reserveUrl yields the update URL, one containing
     * only the update URL yields "Error: " plus err, and any other yields reserveUrl; the reserve
     * test runs first, so a URL holding both gets the update URL.
     */
    public static String checkReserveConfig (String JSON_url, String reserveUrl, String err) {
        String result;
        String updateUrl = "http://update.example/android/app/";
        if(JSON_url.contains(reserveUrl)) {
            result = updateUrl;
        } else {
            if(JSON_url.contains(updateUrl)) {
                result = "Error: "+ err;
            } else{
                result = reserveUrl;
            }
        }
        consoleLog(logPlayer, "MainActivity: checkReserveConfig", "result = "+ result );
        return result;
    }
}
