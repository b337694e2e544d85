/*
 * Stateless check: it asks the system connectivity service for the active network and reports
 * false when there is none or it is not connected.
 */
package welvirex.theeasylearn.com.onlineearn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the active network is connected. */
public class NetworkConnetionState {
    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
