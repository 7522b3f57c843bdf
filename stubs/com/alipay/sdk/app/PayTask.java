// Stand-in for the Alipay SDK's PayTask: no payment is made, so every order answers unpaid
// (resultStatus 6001, cancelled).
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> reply = new HashMap<>();
        if (orderInfo == null || orderInfo.isEmpty()) {
            reply.put("resultStatus", "4001");
            reply.put("memo", "order info missing");
        } else {
            reply.put("resultStatus", "6001");
            reply.put("memo", "payment not completed");
        }
        return reply;
    }
}
