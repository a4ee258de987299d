package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.ids.AppContextHolder;

/** Whether the device has a network. */
public class NetworkUtils {

    private static NetworkCapabilities capabilities() {
        Context context = AppContextHolder.get();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    /** A network link is up (Wi-Fi, mobile, ethernet ...), reachable or not. */
    public static boolean isNetWorkAvailableInPhysical() {
        return capabilities() != null;
    }

    /** A network link is up that offers the internet. */
    public static boolean isNetWorkAvailable() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
