// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk;

public interface OnAdfurikunIntersAdFinishListener {
    void onAdfurikunIntersAdClose(int adType);

    void onAdfurikunIntersAdCustomClose(int adType);

    void onAdfurikunIntersAdError(int adType, int status);

    void onAdfurikunIntersAdMaxEnd(int adType);

    void onAdfurikunIntersAdSkip(int adType);
}
