// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieReward extends AdfurikunMovieBase {
    private AdfurikunMovieRewardListener listener;

    public AdfurikunMovieReward(String appId, Activity activity) {
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    @Override
    void onPrepared() {
        if (listener != null) listener.onPrepareSuccess();
    }
}
