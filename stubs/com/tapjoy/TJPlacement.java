// Stand-in for the Tapjoy SDK (not rebuilt here): only the members this library calls.
// A request reports success and then content ready.
package com.tapjoy;

public class TJPlacement {
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.listener = listener;
    }

    public void requestContent() {
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }
}
