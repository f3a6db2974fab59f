// Stand-in for the media engine's Java layer (network monitor). Reports the connection type that
// Android's ConnectivityManager gives.
package org.qnwebrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity through the CONNECTIVITY_ACTION broadcast and tells its observers the
 * active network's type: once when monitoring starts and again on every broadcast.
 */
public class NetworkMonitor {

    /** Hears the connection type. */
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();

    private final List<NetworkObserver> observers = new ArrayList<>();
    private Context context;
    private BroadcastReceiver receiver;

    private NetworkMonitor() {
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void addObserver(NetworkObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public void removeObserver(NetworkObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /** Registers for connectivity changes and reports the current type; a second call does nothing. */
    @SuppressWarnings("deprecation")
    public synchronized void startMonitoring(Context context) {
        if (receiver != null) {
            return;
        }
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                notifyObservers(currentConnectionType());
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notifyObservers(currentConnectionType());
    }

    /**
     * This stub stops monitoring on the first call, however many startMonitoring calls came before
     * it; the engine's own class counts its start calls and stops only when the last of them is
     * matched by a stop.
     */
    public synchronized void stopMonitoring() {
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
        context = null;
    }

    @SuppressWarnings("deprecation")
    private synchronized NetworkMonitorAutoDetect.ConnectionType currentConnectionType() {
        if (context == null) {
            return NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE;
        }
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN;
        }
        return NetworkMonitorAutoDetect.connectionTypeOf(manager.getActiveNetworkInfo());
    }

    private void notifyObservers(NetworkMonitorAutoDetect.ConnectionType connectionType) {
        List<NetworkObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<>(observers);
        }
        for (NetworkObserver observer : copy) {
            observer.onConnectionTypeChanged(connectionType);
        }
    }
}
