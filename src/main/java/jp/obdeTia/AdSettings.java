/*
 * Plain settings object the game fills before building AdHost; debug is static, so it is shared by
 * every instance.
 */
package jp.obdeTia;

/**
 * The game's ad and purchase settings. An empty id turns its network off.
 */
public class AdSettings {
    public static boolean debug = false;
    public String admobAppId = "";
    public String admobAdUnit = "";
    public String admobInterstitialId = "";
    public String admobRewardedId = "";
    /**
     * Four id slots; an empty slot means that id is off.
     */
    public String[] adfuriAppIds = {"", "", "", ""};
    public String[] adfuri250Ids = {""};
    public String adfuriInterId = "";
    public String adfuriWallId = "";
    public String adfuriIconKey = "";
    public boolean adfuriEndAdDisabled = false;
    public String movieRewardId = "";
    public String movieInterId = "";
    public String tapjoyKey = "";
    public String appName = "";
    public String defaultAppName = "";
    public String iconTitle = "";
    public boolean hideAds = false;
    // 購入チェックの鍵（空ならサーバーチェックなし）
    public String key = "";
    /**
     * Prefix that each ServerRequest path is appended to.
     */
    public String serverUrl = "https://ads.example/php/newApp/";
    public boolean retryEnabled = true;
}
