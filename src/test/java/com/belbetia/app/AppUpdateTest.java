/*
 * Exercises the AppUpdate plugin end to end: Page posts calls through the bridge, and Server
 * supplies the package and version description over local HTTP. Robolectric records started
 * services without running them, so the test runs AppUpdateService itself. download() is the
 * shared path. It posts twice and checks that only one service start was recorded. It then runs
 * that service and polls its static status until it reads successful or failed, and only after
 * that asks for progress. Install checks read the install permission flag and the file at the
 * fixed downloads path, so each one follows a download or writes that file itself.
 */
package com.belbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A 22-character pattern repeated 5000 times gives a 110,000-byte body; its SHA-256 is what
     * the passing tests send as the expected checksum.
     */
    private final byte[] apk = "PK\3\4 an update package".repeat(5000).getBytes();

    /**
     * A null sha256 makes JSONObject.put drop the key, so such a call carries only the url.
     */
    private static String downloadOptions(String url, String sha256) throws Exception {
        return new JSONObject().put("url", url).put("sha256", sha256).toString();
    }

    /** Posts download, runs the service that it started as Android would, and answers the final progress. */
    private JSONObject download(Page page, String url, String sha256) throws Exception {
        page.resolve("AppUpdate", "download", downloadOptions(url, sha256));
        // A second tap before the service runs joins the pending download.
        page.resolve("AppUpdate", "download", downloadOptions(url, sha256));
        // Exactly one start must be recorded; the null on the next read proves the second post did
        // not start another service.
        Intent started = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        // The recorded intent is handed to a built service; startCommand(0, 1) means no flags and
        // the first start id.
        Robolectric.buildService(AppUpdateService.class, started).create().startCommand(0, 1);
        // until() idles the main looper and polls until the whole status string is a terminal
        // state, failing after 20 seconds.
        Page.until(() -> AppUpdateService.status.matches("successful|failed") ? true : null);
        return page.resolve("AppUpdate", "queryProgress", "{}");
    }

    @Test
    public void downloadsChecksAndHandsTheApkToTheInstaller() throws Exception {
        try (Server server = new Server()) {
            server.files.put("/app.apk", apk);
            Page page = new Page();
            JSONObject progress = download(page, server.url("/app.apk"), Server.sha256(apk));
            assertEquals("successful", progress.getString("status"));
            assertEquals(apk.length, progress.getLong("bytesDownloaded"));
            assertEquals(apk.length, progress.getLong("totalBytes"));

            // Install is refused without permission to request package installs, so the flag is
            // set before install is posted.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            page.resolve("AppUpdate", "install", "{\"sha256\":\"" + Server.sha256(apk) + "\"}");
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // The package is handed over as a content URI from the app's FileProvider downloads
            // root, not as a file path.
            assertEquals("content://com.belbetia.app.fileprovider/downloads/QCard-update.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // After a successful download, the same url and checksum are answered by reusing the
            // file instead of downloading again.
            assertTrue(page.resolve("AppUpdate", "download", downloadOptions(server.url("/app.apk"), Server.sha256(apk))).getBoolean("reused"));
        }
    }

    @Test
    public void failedDownloadsAreRetriedOnceAndReportTheirReason() throws Exception {
        try (Server server = new Server()) {
            server.files.put("/app.apk", apk);
            Page page = new Page();
            // A checksum of other bytes makes verification fail; the server counting 2 requests
            // shows one retry before the failure is reported.
            JSONObject progress = download(page, server.url("/app.apk"), Server.sha256("other".getBytes()));
            assertEquals("failed CHECKSUM", progress.getString("status") + " " + progress.getString("reason"));
            assertEquals(2, server.requests.get());
            // An unknown path gets 404 and is reported as a NETWORK failure; the null checksum
            // leaves sha256 out of the options.
            progress = download(page, server.url("/missing.apk"), null);
            assertEquals("failed NETWORK", progress.getString("status") + " " + progress.getString("reason"));
        }
    }

    @Test
    public void installRejectsAMissingUnpermittedOrAlteredFile() throws Exception {
        // The rejections come in a fixed order: missing file, then missing permission, then
        // checksum. Each step sets up only what the next rejection needs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Page page = new Page();
        assertEquals("FILE_NOT_FOUND", page.reject("AppUpdate", "install", "{}").getString("message"));
        File apkFile = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "QCard-update.apk");
        Files.write(apkFile.toPath(), apk);
        assertEquals("NEED_INSTALL_PERMISSION", page.reject("AppUpdate", "install", "{}").getString("message"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("SHA256_MISMATCH", page.reject("AppUpdate", "install", "{\"sha256\":\"00\"}").getString("message"));
        // A checksum mismatch also deletes the file, so it cannot be installed later.
        assertTrue(!apkFile.exists());
    }

    @Test
    public void checkUpdateAnswersTheServedDescription() throws Exception {
        try (Server server = new Server()) {
            server.files.put("/version.json", "{\"version\":\"2.0\"}".getBytes());
            Page page = new Page();
            // The served body comes back unparsed, as a string under data.
            assertEquals("{\"version\":\"2.0\"}", page.resolve("AppUpdate", "checkUpdate", "{\"url\":\"" + server.url("/version.json") + "\"}").getString("data"));
            // A non-2xx status rejects with that status code in the message.
            assertEquals("HTTP 404", page.reject("AppUpdate", "checkUpdate", "{\"url\":\"" + server.url("/none") + "\"}").getString("message"));
            // A missing url rejects before any request is made.
            assertEquals("URL is required", page.reject("AppUpdate", "checkUpdate", "{}").getString("message"));
        }
    }
}
