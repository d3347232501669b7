/*
 * Static helpers: one builds a typeface from the app's bundled font asset on each call, the other
 * reports whether the device has an active, connected network.
 */
package am.dyn.mic.util;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    public static Typeface getHelveticaNeueFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue Light.ttf");
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
