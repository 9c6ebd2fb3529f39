/*
 * Covers the plugins that work with system state. Fullscreen uses the window's insets controller,
 * Brightness uses window attributes and the system brightness setting, and LocalBookScan uses the
 * all-files-access app op and shared storage. LegacyMigration uses the package manager, and the
 * payment plugin gives its unpaid answer. Each test sets shadow state before the call that reads
 * it, then drives the plugin only through Page. visible() reads the bar types the window last
 * requested, not what a screen would show.
 */
package com.belbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True if any of the given inset types is requested visible; passing a single type tests just
     * that bar.
     */
    private boolean visible(Page page, int types) {
        return (page.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & types) != 0;
    }

    @Test
    public void fullscreenHidesAndShowsTheBarsAndRestoresReaderBarsOnFocus() throws Exception {
        Page page = new Page();
        // Reader bars with the status bar hidden leave neither bar visible, so the navigation bar
        // is hidden as well.
        page.resolve("Fullscreen", "setReaderBars", "{\"statusBarHidden\":true}");
        assertFalse(visible(page, WindowInsets.Type.statusBars()) || visible(page, WindowInsets.Type.navigationBars()));
        // setImmersive with hidden false shows both bars again.
        page.resolve("Fullscreen", "setImmersive", "{\"hidden\":false}");
        assertTrue(visible(page, WindowInsets.Type.statusBars()) && visible(page, WindowInsets.Type.navigationBars()));

        page.resolve("Fullscreen", "setReaderBars", "{\"statusBarHidden\":false}");
        // The bars are shown by hand, then focus is lost and regained. The activity reapplies the
        // reader setting, so the status bar it allows stays visible and the navigation bar is
        // hidden again.
        page.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        page.activity.onWindowFocusChanged(false);
        page.activity.onWindowFocusChanged(true);
        assertTrue(visible(page, WindowInsets.Type.statusBars()));
        assertFalse(visible(page, WindowInsets.Type.navigationBars()));
        // statusBarHidden has no default and must be given.
        assertEquals("statusBarHidden is required", page.reject("Fullscreen", "setReaderBars", "{}").getString("message"));
    }

    @Test
    public void brightnessMapsOntoTheSystemLevel() throws Exception {
        // The system level 128 of 255 is the top of the range the percentage maps onto, so it must
        // be set before the call.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Page page = new Page();
        page.resolve("Brightness", "setBrightness", "{\"brightness\":50}");
        // Maps linearly from 0.03 up to the system level: 50 gives 0.5 × (128/255 − 0.03) + 0.03,
        // about 0.266.
        assertEquals(0.5f * (128 / 255f - 0.03f) + 0.03f, page.activity.getWindow().getAttributes().screenBrightness, 1e-6);
        page.resolve("Brightness", "resetBrightness", "{}");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.activity.getWindow().getAttributes().screenBrightness, 0);
        page.resolve("Brightness", "setBrightness", "{\"brightness\":20}");
        // 100 maps to the system level itself, so the override is cleared, even right after a
        // lower value was set.
        page.resolve("Brightness", "setBrightness", "{\"brightness\":100}");
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.activity.getWindow().getAttributes().screenBrightness, 0);
        // Values above 100 reject, with the number shown as parsed to a double.
        assertEquals("brightness must be 0~100, got: 101.0", page.reject("Brightness", "setBrightness", "{\"brightness\":101}").getString("message"));
    }

    /**
     * Sets the op for the app's own uid and package, the entry the plugin's grant check reads.
     */
    private void grantAllFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void localBooksNeedTheGrantThenListTheSupportedBooks() throws Exception {
        // The op starts errored, so the first checks report no access.
        grantAllFilesAccess(AppOpsManager.MODE_ERRORED);
        Page page = new Page();
        assertFalse(page.resolve("LocalBookScan", "checkAllFilesAccess", "{}").getBoolean("granted"));
        assertEquals("no_all_files_access", page.reject("LocalBookScan", "scanBooks", "{}").getString("message"));

        String request = page.post("LocalBookScan", "requestAllFilesAccess", "{}");
        // The request stays pending while the settings screen is open; until() idles the looper
        // until the activity has recorded that start for result.
        Intent settings = Page.until(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent;
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        grantAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The grant changes before a cancelled result comes back, yet the call resolves granted,
        // so the op is read again on return rather than the result code being trusted.
        shadowOf(page.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(page.await(request, 1).get(0).getJSONObject("data").getBoolean("granted"));

        // Root of the shared storage volume that Page adds for each test.
        File root = Environment.getExternalStorageDirectory();
        // Two supported books, one with an upper-case extension, plus an image, a file in a hidden
        // folder and one under Android/data; only the two books must be listed.
        for (String path : new String[]{"Books/a.epub", "Books/deep/notes.TXT", "Books/cover.jpg", ".hidden/b.pdf", "Android/data/c.pdf"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }
        JSONArray files = page.resolve("LocalBookScan", "scanBooks", "{}").getJSONArray("files");
        // Paths are relative to the storage root, and size is the byte count, here the length of
        // the path written as content.
        assertEquals(2, files.length());
        assertEquals("Books/a.epub", files.getJSONObject(0).getString("relativePath"));
        assertEquals("Books/deep/notes.TXT", files.getJSONObject(1).getString("relativePath"));
        assertEquals("Books/deep/notes.TXT".length(), files.getJSONObject(1).getLong("size"));
    }

    @Test
    public void legacyAppIsFoundAndOpenedOnlyWhenInstalled() throws Exception {
        Page page = new Page();
        // With no matching package installed, the check answers false and opening rejects.
        assertFalse(page.resolve("LegacyMigration", "isLegacyInstalled", "{}").getBoolean("installed"));
        page.reject("LegacyMigration", "openLegacyApp", "{}");

        ComponentName legacy = new ComponentName("com.qcard.app.beta", "com.qcard.app.beta.MainActivity");
        // Registers the legacy activity with a MAIN/LAUNCHER filter, so the package has a launcher
        // entry to find and start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(legacy);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(legacy, launcher);
        assertTrue(page.resolve("LegacyMigration", "isLegacyInstalled", "{}").getBoolean("installed"));
        page.resolve("LegacyMigration", "openLegacyApp", "{}");
        // Opening starts exactly that component.
        assertEquals(legacy, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void alipayAnswersUnpaidAndNeedsAnOrder() throws Exception {
        Page page = new Page();
        // In this environment the call resolves as unpaid, carrying resultStatus 6001 along with
        // result and memo fields.
        JSONObject paid = page.resolve("Alipay", "pay", "{\"orderStr\":\"app_id=1&biz_content=x\",\"sandbox\":true}");
        assertEquals("6001", paid.getString("resultStatus"));
        assertTrue(paid.has("result") && paid.has("memo"));
        // An empty orderStr counts as missing.
        assertEquals("orderStr is required", page.reject("Alipay", "pay", "{\"orderStr\":\"\"}").getString("message"));
    }
}
