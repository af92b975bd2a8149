// Stand-in for the Jaalee beacon manager: it keeps the listeners and the regions asked for,
// but scans nothing, so without a device nothing is ever found. Whoever plays the device (a
// test) can fetch the listeners and call them.
package com.jaalee.sdk;

import android.content.Context;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public class BeaconManager {

    private static BeaconManager latest;

    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private final Set<Region> rangedRegions = new HashSet<>();
    private final Set<Region> monitoredRegions = new HashSet<>();

    public BeaconManager(Context context) {
        latest = this;
    }

    /** The manager made last, so a test can reach the one the app holds. */
    public static BeaconManager latest() {
        return latest;
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public MonitoringListener getMonitoringListener() {
        return monitoringListener;
    }

    public RangingListener getRangingListener() {
        return rangingListener;
    }

    public void connect(ServiceReadyCallback callback) {
        if (callback != null) {
            callback.onServiceReady();
        }
    }

    /** Ends the connection: this manager ranges and monitors nothing more. */
    public void disconnect() {
        rangedRegions.clear();
        monitoredRegions.clear();
    }

    public void startRangingAndDiscoverDevice(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public void startMonitoring(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void stopRanging(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public void stopMonitoring(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public boolean isRanging(Region region) {
        return rangedRegions.contains(region);
    }

    public boolean isMonitoring(Region region) {
        return monitoredRegions.contains(region);
    }
}
