/*
 * Applies a fetched config on a background thread: parses it, resets each banner's failure count
 * and restarts it, then restores one retry and clears loadingAdData for the next fetch.
 */
package jp.obdeTia;

class AdDataSuccessTask implements Runnable {
    final AdDataRequest request;

    AdDataSuccessTask(AdDataRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        AdLog.log(AdController.tag, "アドデータ取得 成功 " + request.response.text);
        request.controller.parseAdConfig(request.response.text);
        for (AdBanner ad : request.controller.banners.values()) {
            ad.failCount = 0;
            ad.startAds();
        }
        request.controller.loadRetries = 1;
        request.controller.loadingAdData = false;
    }
}
