/*
 * Handles the reply to fetchAdServerData: a failure clears loadingAdData and schedules
 * AdDataRetryTask after 100 s with the weights unchanged, while a success hands parsing to
 * AdDataSuccessTask on a new thread.
 */
package jp.obdeTia;

import android.os.Handler;

class AdDataRequest extends NetHelper.ServerRequest {
    final AdController controller;

    AdDataRequest(AdController controller, String path) {
        super(path);
        this.controller = controller;
    }

    @Override
    public void onFailure() {
        AdLog.log(AdController.tag, "アドデータ取得 敗 " + response.text);
        controller.parseAdConfig(null);
        controller.loadingAdData = false;
        new Handler().postDelayed(new AdDataRetryTask(this), 100000);
    }

    @Override
    public void onSuccess() {
        new Thread(new AdDataSuccessTask(this)).start();
    }
}
