/*
 * Retries a failed config fetch unless retries are turned off; loadRetries drops by one each run,
 * so the value 1 allows one retry.
 */
package jp.obdeTia;

class AdDataRetryTask implements Runnable {
    final AdDataRequest request;

    AdDataRetryTask(AdDataRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        if (!request.config.retryEnabled) return;
        request.controller.loadRetries--;
        if (request.controller.loadRetries < 0) return;
        request.controller.fetchAdServerData();
    }
}
