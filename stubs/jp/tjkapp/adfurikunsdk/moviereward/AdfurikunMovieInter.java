// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
// play() reports start, finished and close, after which a new load is needed.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieInter extends AdfurikunMovieBase {
    private AdfurikunMovieInterListener listener;

    public AdfurikunMovieInter(String appId, Activity activity) {
    }

    public void setAdfurikunMovieInterListener(AdfurikunMovieInterListener listener) {
        this.listener = listener;
    }

    @Override
    void onPrepared() {
        if (listener != null) listener.onPrepareSuccess();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void play() {
        if (!prepared) return;
        prepared = false;
        MovieInterData data = new MovieInterData();
        if (listener == null) return;
        listener.onStartPlaying(data);
        listener.onFinishedPlaying(data);
        listener.onAdClose(data);
    }
}
