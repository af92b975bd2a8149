// Stand-in for the Jaalee "service connected" callback.
package com.jaalee.sdk;

public interface ServiceReadyCallback {

    void onServiceReady();
}
