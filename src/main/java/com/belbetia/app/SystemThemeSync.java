/*
 * Lets page script read the cached system night-mode flag synchronously through one boolean call.
 */
package com.belbetia.app;

import android.webkit.JavascriptInterface;

/**
 * 暴露给 WebView 的系统深浅主题探测接口。
 *
 * 通过 {@link android.webkit.WebView#addJavascriptInterface} 以名称 {@code QCardSystem} 注入,
 * 前端可通过 {@code window.QCardSystem.isDark()} 同步获取系统主题。
 */
public class SystemThemeSync {
    @JavascriptInterface
    public boolean isDark() {
        return QCardApplication.isSystemDark();
    }
}
