package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.pelmezo.mksludo.MainActivity;

/**
 * Follows the network: its return brings the site back, its loss is noted.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    private final MainActivity activity;

    public NetworkStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        MainActivity.onNetworkRestored(activity);
    }

    @Override
    public void onLost(Network network) {
        activity.networkAvailable = false;
    }
}
