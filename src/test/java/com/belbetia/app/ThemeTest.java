/*
 * Robolectric tests of the app's theme handling. The first test checks that a stored theme is
 * forced onto the Application's and the activity's resources, while the page's JavaScript side
 * still reads the system theme. The second checks that ThemeBridge paints the window background
 * from a six-digit hex colour and rejects a shorter one. The third checks that systemThemeChanged
 * reaches the page on a night flip and not on a rotation. Each test builds its own Page and drives
 * bridge calls through it.
 */
package com.belbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ResourcesManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * uiMode also carries the UI mode type bits, so masking keeps only the night bits, leaving a
     * value that compares directly with UI_MODE_NIGHT_NO or UI_MODE_NIGHT_YES.
     */
    private static int night(Configuration config) {
        return config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    @Config(qualifiers = "night")
    public void storedThemeIsForcedWhileThePageSeesTheSystemTheme() throws Exception {
        // Android applies a configuration to every Resources with its own overrides on top, so the
        // Application keeps the theme it forced; the host's setup overwrote it instead.
        ResourcesManager.getInstance().applyConfigurationToResources(Resources.getSystem().getConfiguration(), null);
        Context host = RuntimeEnvironment.getApplication();
        // The night qualifier is set, yet the host reads not-night: the Application's forced theme
        // wins over the system configuration.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(host.getResources().getConfiguration()));
        Page page = new Page();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(page.activity.getResources().getConfiguration()));
        // The WebView's QCardSystem interface still sees the dark system theme, unlike the forced
        // resources.
        assertTrue(((SystemThemeSync) shadowOf(page.webView()).getJavascriptInterface("QCardSystem")).isDark());
        // The bridge's getSystemTheme answers from the system theme as well, not the forced one.
        assertEquals("dark", page.resolve("ThemeBridge", "getSystemTheme", "{}").getString("theme"));

        // The app starts again with "dark" stored: the Application is attached anew, then the activity.
        host.getSharedPreferences("CapacitorStorage", 0).edit().putString("memo_theme", "dark").commit();
        QCardApplication restarted = new QCardApplication();
        // Attaching to the host's base context makes the new Application read the stored "dark"
        // value.
        restarted.attachBaseContext(((Application) host).getBaseContext());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(restarted.getResources().getConfiguration()));
        // Copying the restarted configuration into the host's resources lets the next Page's
        // activity start from the forced night mode.
        host.getResources().updateConfiguration(restarted.getResources().getConfiguration(), null);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(new Page().activity.getResources().getConfiguration()));
    }

    @Test
    public void windowBackgroundIsPaintedFromAValidColour() throws Exception {
        Page page = new Page();
        page.resolve("ThemeBridge", "setWindowBackground", "{\"color\":\"#112233\"}");
        // A six-digit colour gets full alpha, so #112233 paints as 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) page.activity.getWindow().getDecorView().getBackground()).getColor());
        // The three-digit shorthand is rejected, and its message names the colour.
        assertEquals("invalid color: #FFF", page.reject("ThemeBridge", "setWindowBackground", "{\"color\":\"#FFF\"}").getString("message"));
    }

    @Test
    public void systemThemeChangedReachesThePageOncePerFlip() throws Exception {
        Page page = new Page();
        // post returns the listener's callback id; await then collects the events sent to it.
        String listener = page.post("ThemeBridge", "addListener", "{\"eventName\":\"systemThemeChanged\"}");
        // "+night" is added to the current qualifiers, and configurationChange hands the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+night");
        page.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals("{\"theme\":\"dark\"}", page.await(listener, 1).get(0).getJSONObject("data").toString());

        RuntimeEnvironment.setQualifiers("+land");
        page.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // A rotation leaves the theme unchanged, so still only the single event from the night
        // flip has arrived.
        assertEquals(1, page.await(listener, 1).size());
        // The configuration changes did not replace the activity with a new instance.
        assertTrue(page.activity == page.controller.get());
    }
}
