// Stand-in for Alipay's app-payment SDK class com.alipay.sdk.app.PayTask (not the real SDK, which no
// registry serves). There is no Alipay here to pay through, so every payment answers unpaid: a
// result whose resultStatus is the failure code "4000". It never reports a payment as made.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call; answers resultStatus "4000" (payment failed) for any order. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Alipay is not available");
        return result;
    }
}
