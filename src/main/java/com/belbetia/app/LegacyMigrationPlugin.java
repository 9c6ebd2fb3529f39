/*
 * Lets the web layer check whether one fixed older package is installed and launch it.
 * isLegacyInstalled always resolves, and it always includes the package name along with an
 * installed flag and a label. openLegacyApp resolves only after the launch intent has been
 * started, and rejects otherwise.
 */
package com.belbetia.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LegacyMigration")
public class LegacyMigrationPlugin extends Plugin {
    private static final String LEGACY_PACKAGE = "com.qcard.app.beta";

    @PluginMethod
    public void isLegacyInstalled(PluginCall call) {
        JSObject out = new JSObject();
        out.put("packageName", LEGACY_PACKAGE);
        try {
            PackageManager pm = getContext().getPackageManager();
            // Flags 0 asks for no extra package detail, because only whether this throws matters:
            // a missing package lands in the catch and yields installed false with an empty label.
            pm.getPackageInfo(LEGACY_PACKAGE, 0);
            out.put("installed", true);
            out.put("label", "Belbetia 旧版");
        } catch (PackageManager.NameNotFoundException e) {
            out.put("installed", false);
            out.put("label", "");
        }
        call.resolve(out);
    }

    @PluginMethod
    public void openLegacyApp(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(LEGACY_PACKAGE);
            // A null intent covers both an absent package and one with no launcher entry, so both
            // reject with the same message.
            if (intent == null) {
                call.reject("旧版未安装或没有启动入口");
                return;
            }
            // getContext() need not be an Activity, and starting an activity from outside one
            // requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("拉起旧版失败: " + e.getMessage());
        }
    }
}
