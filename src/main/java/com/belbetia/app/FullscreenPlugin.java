/*
 * Two JS methods that each validate a required boolean and pass it to a static helper on
 * MainActivity, run on the activity's UI thread. Each call resolves as soon as the work is posted,
 * not when it finishes.
 */
package com.belbetia.app;

import android.app.Activity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 切换沉浸/阅读栏模式；实际处理交给 MainActivity。 */
@CapacitorPlugin(name = "Fullscreen")
public class FullscreenPlugin extends Plugin {

    @PluginMethod
    public void setReaderBars(PluginCall call) {
        Boolean statusBarHidden = call.getBoolean("statusBarHidden");
        if (statusBarHidden == null) {
            call.reject("statusBarHidden is required");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }
        // The flag is captured after its null check, so the helper never receives null; a missing
        // activity rejects instead of posting.
        activity.runOnUiThread(() -> MainActivity.applyReaderBars(activity, statusBarHidden));
        call.resolve();
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        Boolean hidden = call.getBoolean("hidden");
        if (hidden == null) {
            call.reject("hidden is required");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("activity not available");
            return;
        }
        activity.runOnUiThread(() -> MainActivity.applyImmersive(activity, hidden));
        call.resolve();
    }
}
