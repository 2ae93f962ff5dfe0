// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {
    private final String adnetworkName;

    public MovieRewardData(String adnetworkName) {
        this.adnetworkName = adnetworkName;
    }

    public String getAdnetworkName() {
        return adnetworkName;
    }
}
