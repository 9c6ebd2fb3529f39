/*
 * Bridges JS to the app-update flow. download starts AppUpdateService as a foreground service and
 * returns at once; queryProgress then reads the static fields that service writes. install checks
 * the finished APK's SHA-256 before handing it to the system installer through a FileProvider URI.
 * All of these use the same file path, via apkFile and APK_FILENAME. canInstall and
 * openInstallSettings cover the install-unknown-apps permission that install needs, and
 * checkUpdate fetches a URL's body as text on a background thread.
 */
package com.belbetia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * Points at the same directory and file name AppUpdateService renames its verified download
     * to, so reuse and install see the service's result.
     */
    private File apkFile() {
        File downloadsDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsDir, AppUpdateService.APK_FILENAME);
    }

    /** 计算文件 SHA-256（小写十六进制）。 */
    private static String sha256(File file) throws Exception {
        // Streams the file through the digest in 8 KB chunks so a large APK is never read into
        // memory whole; each digest byte becomes two lowercase hex digits, 64 characters in all.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * 启动后台下载（前台服务），立即返回。进度/结果由 Service 写入静态字段，
     * JS 侧轮询 queryProgress 拿。静默重试与最终通知都在 Service 内完成。
     *
     * 前置校验（URL 为空、前台服务启动失败）仍同步 reject，便于 JS 立即识别。
     */
    @PluginMethod
    public void download(PluginCall call) {
        String downUrl = call.getString("url");
        if (downUrl == null) {
            call.reject("URL is required");
            return;
        }

        // A download already under way is joined, not restarted: JS keeps polling queryProgress.
        if (AppUpdateService.status.matches("pending|running|verifying")) {
            call.resolve();
            return;
        }

        // The hash is optional: without it a leftover APK is never reused, and the service skips
        // verification.
        String sha256 = call.getString("sha256");

        File reusableFile = apkFile();
        if (reusableFile.exists() && sha256 != null) {
            boolean alreadyValid = false;
            try {
                // A file left by an earlier run is reused when its hash matches; a hashing error
                // counts as no match and falls through to a fresh download.
                alreadyValid = sha256(reusableFile).equalsIgnoreCase(sha256);
            } catch (Exception ignored) {
            }
            if (alreadyValid) {
                JSObject result = new JSObject();
                result.put("reused", true);
                call.resolve(result);
                return;
            }
        }

        // Both the stale final file and any partial .part file are removed, so the service starts
        // from nothing.
        deleteQuietly(reusableFile);
        deleteQuietly(new File(reusableFile.getPath() + ".part"));

        // Status becomes pending here, on the calling thread and before the service starts. A
        // second download call arriving before the service thread runs therefore already matches
        // the in-progress check and joins instead of restarting.
        AppUpdateService.resetState();
        AppUpdateService.status = "pending";

        Context context = getContext();
        Intent intent = new Intent(context, AppUpdateService.class);
        intent.putExtra(AppUpdateService.EXTRA_URL, downUrl);
        intent.putExtra(AppUpdateService.EXTRA_SHA256, sha256);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            AppUpdateService.status = "failed";
            AppUpdateService.reason = "STORAGE";
            call.reject("START_FAILED: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    /** 返回当前下载进度（JS 在页内轮询调用）。 */
    @PluginMethod
    public void queryProgress(PluginCall call) {
        JSObject ret = new JSObject();
        // Each field is read separately from volatile fields the download thread keeps updating,
        // so bytesDownloaded and totalBytes may come from slightly different moments; totalBytes
        // stays 0 when the server sent no length.
        ret.put("status", AppUpdateService.status);
        ret.put("bytesDownloaded", AppUpdateService.bytes);
        ret.put("totalBytes", AppUpdateService.total);
        // reason is sent only with failed status; its values come from the service or from the
        // start failure above.
        if ("failed".equals(AppUpdateService.status) && AppUpdateService.reason != null) {
            ret.put("reason", AppUpdateService.reason);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject ret = new JSObject();
        // Reports whether the user has allowed this app to install packages; install rejects with
        // NEED_INSTALL_PERMISSION while this is false.
        ret.put("value", getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(ret);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Context context = getContext();
        // Opens the per-app install-unknown-apps settings page for this package; the call resolves
        // without waiting for the user, so JS has to ask canInstall again afterwards.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void install(PluginCall call) {
        Context context = getContext();
        String expectedSha256 = call.getString("sha256");

        File file = apkFile();
        if (!file.exists()) {
            call.reject("FILE_NOT_FOUND");
            return;
        }

        // The checks run in a fixed order: the file exists, permission is granted, the hash
        // matches. A mismatch or hashing error deletes the file so the next download starts over.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            call.reject("NEED_INSTALL_PERMISSION");
            return;
        }

        try {
            // With no sha256 argument the file goes to the installer unchecked.
            if (expectedSha256 != null && !sha256(file).equalsIgnoreCase(expectedSha256)) {
                deleteQuietly(file);
                call.reject("SHA256_MISMATCH");
                return;
            }
        } catch (Exception e) {
            deleteQuietly(file);
            call.reject("SHA256_FAILED: " + e.getMessage());
            return;
        }

        // The authority is the package name plus .fileprovider and has to match a FileProvider
        // declared for this app. The read-permission flag lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        String urlString = call.getString("url");
        if (urlString == null) {
            call.reject("URL is required");
            return;
        }

        // The HTTP request blocks, so it runs on its own thread; the 10 s timeouts bound both the
        // connect and each read.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // 跟随跳转
                conn.setInstanceFollowRedirects(true);

                int responseCode = conn.getResponseCode();
                // Only 200 counts as success; any other status, other 2xx codes included, rejects
                // with "HTTP" and the code.
                if (responseCode == 200) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line terminators, so a multi-line body comes back as
                            // one joined line.
                            response.append(line);
                        }
                    }
                    JSObject ret = new JSObject();
                    ret.put("data", response.toString());
                    call.resolve(ret);
                } else {
                    call.reject("HTTP " + responseCode);
                }
            } catch (Exception e) {
                call.reject(e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Exceptions and a false return from delete are both ignored, so callers never learn whether
     * the file is gone.
     */
    private static void deleteQuietly(File file) {
        try {
            if (file != null && file.exists()) file.delete();
        } catch (Exception ignored) {
        }
    }
}
