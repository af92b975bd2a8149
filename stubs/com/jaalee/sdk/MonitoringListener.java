// Stand-in for the Jaalee region monitoring listener.
package com.jaalee.sdk;

public interface MonitoringListener {

    void onEnteredRegion(Region region);

    void onExitedRegion(Region region);
}
