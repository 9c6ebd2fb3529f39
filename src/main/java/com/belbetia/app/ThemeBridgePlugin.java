/*
 * Exposes two calls and one event to the page. setWindowBackground paints the Activity window, and
 * getSystemTheme reports the cached system theme. Configuration changes update that cache and emit
 * systemThemeChanged only when night mode actually flips. The cache lives in QCardApplication and
 * is shared with SystemThemeSync.
 */
package com.belbetia.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * WebView 主题与系统环境桥接插件。
 *
 * 提供两条主线:
 * <ol>
 *   <li>窗口背景色同步:由前端设置 Activity 窗口背景色</li>
 *   <li>系统深浅主题通知:监听 <code>Configuration</code> 变化,向 JS 层推送 <code>systemThemeChanged</code></li>
 * </ol>
 */
@CapacitorPlugin(name = "ThemeBridge")
public class ThemeBridgePlugin extends Plugin {

    @PluginMethod
    public void setWindowBackground(PluginCall call) {
        String colorStr = call.getString("color");
        if (colorStr == null) {
            call.reject("color is required");
            return;
        }
        int color;
        try {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" or a colour name. Anything else, such as
            // "#FFF", throws, and the call is rejected.
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            call.reject("invalid color: " + colorStr);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }

        // Posted to the UI thread because plugin methods need not run there. The call resolves
        // right after posting, before the background has actually changed.
        activity.runOnUiThread(() -> {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        });

        call.resolve();
    }

    @PluginMethod
    public void getSystemTheme(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("theme", QCardApplication.isSystemDark() ? "dark" : "light");
        call.resolve(ret);
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        boolean nowDark = QCardApplication.isSystemNight(newConfig);
        // Compared before the cache is updated. With the flag false and newConfig at night,
        // changed is true and "dark" is sent; a rotation that leaves the night bits unchanged
        // sends nothing.
        boolean changed = nowDark != QCardApplication.isSystemDark();
        QCardApplication.setSystemDark(nowDark);
        if (changed) {
            JSObject payload = new JSObject();
            payload.put("theme", nowDark ? "dark" : "light");
            notifyListeners("systemThemeChanged", payload);
        }
    }
}
