// Stand-in for the Tapjoy SDK (not rebuilt here): only the members this library calls.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
