package jp.obdeTia;

/**
 * Applies fetched weights, then reloads every banner with its load count reset.
 */
class AdDataSuccessTask implements Runnable {
    final AdDataRequest request;

    AdDataSuccessTask(AdDataRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        AdLog.print(AdController.tag, "アドデータ取得 成功 " + request.result.body);
        request.controller.parseAdConfig(request.result.body);
        for (AdBanner ad : request.controller.banners.values()) {
            ad.loadCount = 0;
            ad.load();
        }
        // Restores the single retry allowed after the next failure. loadingAdData is cleared last
        // so a new fetch cannot start while parsing is still under way.
        request.controller.loadRetries = 1;
        request.controller.loadingAdData = false;
    }
}
