/*
 * Sets or clears a brightness override on the current activity's window, leaving the system
 * brightness setting untouched. setBrightness validates a 0 to 100 value and converts it through
 * brightnessToOverride, which uses the system brightness from Settings as the ceiling. It then
 * applies the override on the UI thread; resetBrightness puts back BRIGHTNESS_OVERRIDE_NONE the
 * same way.
 */
package com.belbetia.app;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 窗口级亮度覆盖。Activity 级亮度不改系统屏幕亮度/亮度模式。
 * brightness=0~100：0~99 线性映射到 [0.03, 系统亮度]，下限 0.03 防止黑屏；
 * 100 → -1（跟随系统）。
 */
@CapacitorPlugin(name = "Brightness")
public class BrightnessPlugin extends Plugin {

    @PluginMethod
    public void setBrightness(PluginCall call) {
        Double brightness = call.getDouble("brightness");
        if (brightness == null) {
            call.reject("brightness is required");
            return;
        }
        // The range is inclusive; 100 hands control back to the system rather than mapping to the
        // ceiling.
        if (brightness < 0 || brightness > 100) {
            call.reject("brightness must be 0~100, got: " + brightness);
            return;
        }
        final float override = brightnessToOverride(brightness);
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }
        // Window attributes are changed on the UI thread; the call resolves right after posting,
        // before the change has run.
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = override;
            activity.getWindow().setAttributes(lp);
        });
        call.resolve();
    }

    private float brightnessToOverride(double brightness) {
        // 100 交还系统接管
        if (brightness >= 100) return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // 上限锚定系统亮度；读不到系统亮度时按最大亮度处理，下限钳到 0.03 防黑屏。
        float systemFraction = getSystemBrightness();
        // A failed read returns -1, and a system level of 0 also lands here; both are treated as
        // full brightness, 1.0.
        if (systemFraction <= 0f) systemFraction = 1.0f;
        float ceiling = Math.max(systemFraction, 0.03F);
        float span = ceiling - 0.03F;
        // Example: input 50 with system level 128 gives 128/255 ≈ 0.502, span ≈ 0.472, result ≈
        // 0.266. Input 0 always gives the 0.03 floor.
        return (float)(brightness / 100.0) * span + 0.03F;
    }

    private float getSystemBrightness() {
        Context context = getContext();
        if (context == null) return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        try {
            int level = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
            // SCREEN_BRIGHTNESS uses a 0 to 255 scale, so dividing by 255 yields a 0 to 1
            // fraction, the same scale as the window override.
            return level / 255f;
        } catch (Settings.SettingNotFoundException e) {
            return WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
    }

    @PluginMethod
    public void resetBrightness(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness =
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(lp);
        });
        call.resolve();
    }
}
