// Stand-in for the Jaalee ranging listener.
package com.jaalee.sdk;

import java.util.List;

public interface RangingListener {

    void onBeaconsDiscovered(Region region, List beacons);
}
