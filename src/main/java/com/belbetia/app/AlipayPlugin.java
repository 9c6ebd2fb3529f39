/*
 * Exposes one JS-callable method, pay, which checks the order string and the host activity, then
 * runs the blocking PayTask.payV2 on a new background thread. It resolves the call with
 * resultStatus, result and memo, or rejects it with the exception message if the SDK throws.
 */
package com.belbetia.app;

import android.app.Activity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * 支付宝 SDK 调用封装，把 PayTask 串进 Capacitor 的 PluginCall。
 *
 * PayTask.payV2 是同步阻塞调用，必须在工作线程执行，否则会卡死
 * 主线程。这里起一个后台 Thread 调用，结果经 PluginCall.resolve / reject 回传到 JS。
 */
@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    @PluginMethod
    public void pay(final PluginCall call) {
        final String orderStr = call.getString("orderStr");
        if (orderStr == null || orderStr.isEmpty()) {
            call.reject("orderStr is required");
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }
        // A missing or null sandbox flag counts as false, so the online environment is the
        // default.
        final boolean isSandbox = Boolean.TRUE.equals(call.getBoolean("sandbox"));
        new Thread(() -> {
            try {
                // 按 sandbox 参数选择沙箱或线上环境
                EnvUtils.setEnv(isSandbox ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
                PayTask payTask = new PayTask(activity);
                // Blocks this worker thread until the payment flow returns its result map, which
                // is why the call sits inside the new Thread rather than on the plugin's calling
                // thread.
                Map<String, String> result = payTask.payV2(orderStr, true);
                JSObject ret = new JSObject();
                // Keys absent from the SDK's map become empty strings, so JS always receives all
                // three fields as strings.
                ret.put("resultStatus", result.get("resultStatus") == null ? "" : result.get("resultStatus"));
                ret.put("result", result.get("result") == null ? "" : result.get("result"));
                ret.put("memo", result.get("memo") == null ? "" : result.get("memo"));
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("支付宝调起失败: " + e.getMessage(), e);
            }
        }).start();
    }
}
