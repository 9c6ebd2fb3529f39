package com.belbetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLConnection;
import java.time.Duration;

/**
 * The start command (README): Android launches the app under Robolectric, then this plays the page.
 * -Dcall="Plugin method {options}" posts that plugin call and prints the answer sent back to the
 * WebView; -Dfile=PATH delivers the file as an ACTION_VIEW intent and prints the JavaScript that
 * reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String file = System.getProperty("file");
        if (file != null) {
            String mime = URLConnection.guessContentTypeFromName(file);
            new Page(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)),
                mime == null ? "application/octet-stream" : mime));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Page.awaitFile();
            for (String script : Page.scripts()) {
                System.out.println(script.length() > 200 ? script.substring(0, 200) + "... (" + script.length() + " characters)" : script);
            }
            return;
        }
        String[] call = System.getProperty("call", "ThemeBridge getSystemTheme {}").split(" ", 3);
        Page page = new Page();
        System.out.println("window.Capacitor.fromNative(" + page.call(call[0], call[1], call.length > 2 ? call[2] : "{}") + ")");
    }
}
