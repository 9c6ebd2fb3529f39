/*
 * Smoke test of app start: launches MainActivity through Page and checks the application class,
 * WebView settings, a splash colour resource and that each listed plugin is registered with the
 * bridge. A call only has to come back under its own pluginId without the bridge's unknown-plugin
 * message. Whether it resolves or rejects does not matter, which is why empty options suffice.
 */
package com.belbetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndEveryPluginAnswersThroughTheBridge() throws Exception {
        Page page = new Page();
        assertTrue(RuntimeEnvironment.getApplication() instanceof QCardApplication);
        // The activity clears the WebView cache, including disk files, when it starts.
        assertTrue(shadowOf(page.webView()).didClearCacheIncludeDiskFiles());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView().getSettings().getMixedContentMode());
        // Compared as an ARGB int against the resolved colour resource.
        assertEquals(0xFFF7F1E3, ContextCompat.getColor(page.activity, R.color.splash_background));
        assertEquals("{\"theme\":\"light\"}", page.call("ThemeBridge", "getSystemTheme", "{}").getJSONObject("data").toString());
        String[][] calls = {{"AppUpdate", "queryProgress"}, {"Brightness", "resetBrightness"},
            {"Fullscreen", "setImmersive"}, {"LocalBookScan", "checkAllFilesAccess"},
            {"LegacyMigration", "isLegacyInstalled"}, {"Alipay", "pay"}, {"LocalTts", "status"}};
        for (String[] call : calls) {
            JSONObject answer = page.call(call[0], call[1], "{}");
            assertEquals(call[0], answer.getString("pluginId"));
            // An answer without an error yields an empty message, so resolving calls pass as well
            // as rejecting ones.
            assertNotEquals("unable to find plugin : " + call[0], answer.optJSONObject("error") == null ? "" : answer.getJSONObject("error").getString("message"));
        }
    }
}
