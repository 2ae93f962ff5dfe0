// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
// A load always prepares; the lifecycle calls have nothing to do here.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.Looper;

abstract class AdfurikunMovieBase {
    boolean prepared = false;

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                onPrepared();
            }
        });
    }

    abstract void onPrepared();

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
