/*
 * Applies the stored theme preference to the whole application's configuration at process start.
 * It also keeps a process-wide flag holding the system's own night mode, which SystemThemeSync and
 * ThemeBridgePlugin read. The flag is captured before the override, so it reflects the device
 * setting rather than the forced theme, and ThemeBridgePlugin updates it later through
 * setSystemDark.
 */
package com.belbetia.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * 全局自定义 Application。
 *
 * 记录进程启动时的系统深浅模式,并按 SharedPreferences 中缓存的主题偏好
 * 覆盖 Configuration 的夜间模式。
 */
public class QCardApplication extends Application {
    private static final String PREFS_GROUP = "CapacitorStorage";
    private static final String PREF_THEME = "memo_theme";

    /**
     * volatile because it is written on the main thread and read on the WebView's JavaScript
     * bridge thread through SystemThemeSync.
     */
    private static volatile boolean sSystemDark = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Read from the untouched base configuration, before any override below.
        sSystemDark = isSystemNight(base.getResources().getConfiguration());

        SharedPreferences prefs = base.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        String theme = prefs.getString(PREF_THEME, "light");
        if ("dark".equals(theme)) {
            Configuration originalConfig = base.getResources().getConfiguration();
            Configuration config = new Configuration(originalConfig);
            config.uiMode = (originalConfig.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
            base = base.createConfigurationContext(config);
        } else if ("light".equals(theme)) {
            Configuration originalConfig = base.getResources().getConfiguration();
            Configuration config = new Configuration(originalConfig);
            config.uiMode = (originalConfig.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
            base = base.createConfigurationContext(config);
        }
        // One super call covers all three cases; any stored value other than "dark" or "light"
        // passes the base context through unchanged.
        super.attachBaseContext(base);
    }

    static boolean isSystemNight(Configuration config) {
        // Compares only the night bits, so 0x21 gives true, while 0x11 or an undefined night value
        // such as 0x01 gives false.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static void setSystemDark(boolean dark) {
        sSystemDark = dark;
    }

    public static boolean isSystemDark() {
        return sSystemDark;
    }
}
