/*
 * Runs an APK download in a foreground service on its own worker thread, independent of whether
 * the web page is alive. onStartCommand reads the URL and optional hash and promotes the service
 * with a placeholder progress notification. runDownload then makes up to two attempts, each
 * streaming into a .part file while hashing, and renames the file only once the hash check passes.
 * Progress and outcome live in public static volatile fields that AppUpdatePlugin sets before the
 * start and reads while polling. The worker always removes the foreground notification and stops
 * the service at the end, leaving at most one finished or failed notification.
 */
package com.belbetia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 后台下载新版 APK 的前台服务。
 *
 * 设计要点：
 *  - 与 JS WebView 生命周期解耦：由这个 Service 跑下载，不依赖前端是否存活。
 *  - 流式下载到 Downloads/QCard-update.apk.part，SHA-256 校验通过后 rename 为 QCard-update.apk。
 *  - 运行时把进度写入静态字段，由 JS 端通过 AppUpdatePlugin.queryProgress 主动轮询；
 *    进度通知按约 500ms 节流更新，完成/失败时另发 1 条系统通知。
 *  - 静默重试 1 次（总共最多 2 次尝试）；最终失败才发 1 条错误通知。
 *  - 启动后立即 startForeground，作为前台服务运行。
 *  - 若未授权"安装未知应用"，完成通知点开后回到应用。
 */
public class AppUpdateService extends Service {

    private static final String TAG = "AppUpdateService";
    /**
     * Intent extra keys that AppUpdatePlugin.download fills in.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_SHA256 = "sha256";

    /** 最终安装包文件名。 */
    public static final String APK_FILENAME = "QCard-update.apk";

    private static final String CHANNEL_ID = "qcard_update";
    /**
     * The progress and final notifications use different ids. stopForeground with
     * STOP_FOREGROUND_REMOVE then takes away only the progress one, and the done or failed
     * notification stays.
     */
    private static final int PROGRESS_NOTIFICATION_ID = 29090;
    private static final int DONE_NOTIFICATION_ID = 29091;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** 总共最多尝试次数（含首次）。静默重试 1 次 = 总共 2 次。 */
    private static final int MAX_ATTEMPTS = 2;

    // ===== 查询点（Plugin 与 Service 同进程，静态字段共享） =====
    /** 当前下载状态：idle / pending / running / verifying / successful / failed。 */
    public static volatile String status = "idle";
    /**
     * bytes counts what the current attempt has written; total holds the Content-Length, or 0 when
     * it is unknown. runDownload resets both at the start of every attempt.
     */
    public static volatile long bytes = 0L;
    public static volatile long total = 0L;
    /** 失败原因：NETWORK / CHECKSUM / STORAGE。 */
    public static volatile String reason = null;

    /**
     * Called by the plugin right before it sets pending and starts a new download.
     */
    public static void resetState() {
        status = "idle";
        bytes = 0L;
        total = 0L;
        reason = null;
    }

    // 下载结束后自己 stopSelf，故无需系统重启接力；START_NOT_STICKY。
    private volatile long lastNotifyAt = 0L;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or a URL there is nothing to download, so the service stops at once
        // and asks not to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra(EXTRA_URL);
        String sha256 = intent.getStringExtra(EXTRA_SHA256);
        if (url == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The channel has to exist before startForeground posts to it; registering the same id
        // again on a later start is harmless.
        createChannel();
        // startForegroundService 之后须尽快 startForeground，这里同步立即 promote 到前台（带进度通知占位）。
        startForeground(PROGRESS_NOTIFICATION_ID, buildProgressNotification(0, 0));
        // The download runs off the main thread. The finally block stops foreground mode and the
        // service whether runDownload returns or throws.
        new Thread(() -> {
            try {
                runDownload(url, sha256);
            } finally {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }, "qcard-update-download").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ===== 下载主流程（含 1 次静默重试） =====

    private void runDownload(String urlString, String expectedSha256) {
        // Missing or uncreatable storage fails right away with STORAGE and is not retried.
        File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            fail("STORAGE");
            return;
        }
        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            fail("STORAGE");
            return;
        }
        File partFile = new File(downloadsDir, APK_FILENAME + ".part");
        File finalFile = new File(downloadsDir, APK_FILENAME);

        // Each pass deletes any partial file and zeroes progress, so a retry restarts from byte
        // zero; there is no resume.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            deleteQuietly(partFile);
            status = "running";
            bytes = 0L;
            total = 0L;
            reason = null;
            try {
                String actualHash = downloadOnce(urlString, partFile);
                // A null expected hash accepts any download. The comparison ignores case, so an
                // uppercase hash from JS still matches the lowercase one computed here.
                if (expectedSha256 == null || actualHash.equalsIgnoreCase(expectedSha256)) {
                    status = "verifying";
                    // An existing APK is deleted first because renameTo may fail when the target
                    // exists.
                    if (finalFile.exists() && !finalFile.delete()) {
                        throw new IOException("cannot replace existing apk");
                    }
                    // Throwing here lands in the catch below, so a failed delete or rename is
                    // retried and reported as NETWORK.
                    if (!partFile.renameTo(finalFile)) {
                        throw new IOException("rename .part failed");
                    }
                    // After the rename both fields equal the file size, so a poll sees completion
                    // even when the server sent no length.
                    bytes = total = finalFile.length();
                    status = "successful";
                    notifyComplete();
                    return;
                }
                Log.w(TAG, "sha256 mismatch: expected=" + expectedSha256 + " actual=" + actualHash);
                deleteQuietly(partFile);
                // Between attempts status reads failed, and the next pass sets it back to running,
                // so a poll can briefly see failed before the retry.
                status = "failed";
                reason = "CHECKSUM";
                // Trace: if attempt 1 mismatches, the loop continues. If attempt 2 also
                // mismatches, 2 >= MAX_ATTEMPTS, so the checksum notification is posted and the
                // method ends.
                if (attempt >= MAX_ATTEMPTS) {
                    notifyFailed("安装包校验未通过，请重试或改用浏览器下载");
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "download attempt " + attempt + " failed", e);
                deleteQuietly(partFile);
                status = "failed";
                reason = "NETWORK";
                if (attempt >= MAX_ATTEMPTS) {
                    notifyFailed("下载失败，请检查网络后重试");
                    return;
                }
            }
        }
    }

    /** 单次尝试；进度回调聚合到静态字段，按 ~500ms 节流更新通知。返回下载文件 SHA-256 小写 hex。 */
    private String downloadOnce(String urlString, File partFile) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            // 强制 identity，让 Content-Length 与实际字节数一致
            conn.setRequestProperty("Accept-Encoding", "identity");

            int code = conn.getResponseCode();
            // Any status but 200 throws, which runDownload treats as a network failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            long length = conn.getContentLengthLong();
            // getContentLengthLong returns -1 when the length is unknown; stored as 0, this makes
            // the notification show indeterminate text.
            total = length > 0 ? length : 0L;

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(partFile)) {
                // Each 64 KB chunk is written, hashed and counted in the same pass, so the hash
                // covers exactly the bytes on disk without a second read.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sha.update(buffer, 0, read);
                    bytes += read;
                    maybeUpdateNotification();
                }
            }
            // try-with-resources has already closed the output stream, so the .part file is
            // complete when runDownload renames it.
            return hex(sha.digest());
        } finally {
            conn.disconnect();
        }
    }

    // ===== 通知 =====

    private void maybeUpdateNotification() {
        long now = System.currentTimeMillis();
        // Allows at most one update per 500 ms although this runs once per chunk; lastNotifyAt
        // starts at 0, so the first chunk always updates.
        if (now - lastNotifyAt < 500) return;
        lastNotifyAt = now;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(PROGRESS_NOTIFICATION_ID, buildProgressNotification(bytes, total));
        }
    }

    /**
     * The total parameter shadows the static field; callers pass either the 0, 0 placeholder or
     * the current static values.
     */
    private Notification buildProgressNotification(long current, long total) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Qcard 更新")
            .setContentText(total > 0 ? progressText(current, total) : "正在下载新版本…")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW);
        if (total > 0) {
            // Integer percentage capped at 100, so a body longer than the declared length cannot
            // push the bar past full.
            builder.setProgress(100, (int) Math.min(100L, current * 100 / total), false);
        }
        return builder.build();
    }

    private static String progressText(long current, long total) {
        // Example: current 5,242,880 and total 20,971,520 give "25% · 5.0 / 20.0 MB". Callers use
        // this only when total > 0, which keeps the division defined.
        long percent = Math.min(100L, current * 100 / total);
        double cur = current / 1024.0 / 1024.0;
        double tot = total / 1024.0 / 1024.0;
        return percent + "% · " + String.format(Locale.US, "%.1f", cur) + " / "
            + String.format(Locale.US, "%.1f", tot) + " MB";
    }

    /** 完成：发 1 条系统通知，点开触发安装（未授权时回到应用）。 */
    private void notifyComplete() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The tap action is fixed when this notification is built, so granting permission later
        // does not change what the tap does.
        PendingIntent action = buildInstallPendingIntent();
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("更新已下载")
            .setContentText("点按安装 Qcard 新版本")
            .setAutoCancel(true)
            .setContentIntent(action)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();
        manager.notify(DONE_NOTIFICATION_ID, n);
    }

    private void notifyFailed(String message) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // A failure tap only reopens the app. Request code 0 keeps this PendingIntent separate
        // from the install one, which uses code 1.
        PendingIntent launch = PendingIntent.getActivity(this, 0, buildLaunchIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("更新未完成")
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(launch)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build();
        manager.notify(DONE_NOTIFICATION_ID, n);
    }

    /** 完成通知的点击动作：已授权则直接起安装 Intent；未授权则打开应用主界面。 */
    private PendingIntent buildInstallPendingIntent() {
        Intent intent;
        // With permission granted, the tap opens the installer on the final APK through the same
        // FileProvider authority AppUpdatePlugin.install uses.
        if (getPackageManager().canRequestPackageInstalls()) {
            File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILENAME);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = buildLaunchIntent();
        }
        return PendingIntent.getActivity(this, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent buildLaunchIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service; CLEAR_TOP reuses an existing
        // MainActivity in that task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void createChannel() {
        // Low importance keeps the ongoing progress notification quiet; the completion and failure
        // notifications post to this same channel.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "应用更新",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Used only for storage problems before any attempt; unlike per-attempt failures these are not
     * retried.
     */
    private void fail(String code) {
        status = "failed";
        reason = code;
        notifyFailed("下载失败，请稍后重试");
    }

    // ===== 工具 =====

    private static void deleteQuietly(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignored) {
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits; Formatter treats a negative byte as
        // unsigned, so -1 prints as ff.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
