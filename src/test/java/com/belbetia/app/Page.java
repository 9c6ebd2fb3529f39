package com.belbetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Android's launch of MainActivity and the web page's part: posts plugin calls to Capacitor's
 * androidBridge as native-bridge.js does, and reads what the bridge evaluates back in the WebView.
 */
public class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler bridge;
    private int lastCallbackId;

    Page(Intent intent) {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A device has a shared storage volume; the host starts with none.
        ShadowEnvironment.addExternalDir("shared");
        // FileProvider keeps its roots for the JVM's life, while each test gets other app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts one plugin call and answers its callbackId. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Posts one plugin call and answers the first result that comes back for it. */
    JSONObject call(String plugin, String method, String options) {
        return await(post(plugin, method, options), 1).get(0);
    }

    /** Posts one plugin call that must resolve and answers its data. */
    JSONObject resolve(String plugin, String method, String options) throws JSONException {
        JSONObject answer = call(plugin, method, options);
        if (!answer.getBoolean("success")) throw new AssertionError("rejected: " + answer);
        return answer.has("data") ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Posts one plugin call that must reject and answers its error ({message, code}). */
    JSONObject reject(String plugin, String method, String options) throws JSONException {
        JSONObject answer = call(plugin, method, options);
        if (answer.getBoolean("success")) throw new AssertionError("resolved: " + answer);
        return answer.getJSONObject("error");
    }

    /** Idles the main looper until count results for the callbackId came back. */
    List<JSONObject> await(String callbackId, int count) {
        return until(() -> {
            List<JSONObject> found = results(callbackId);
            return found.size() >= count ? found : null;
        });
    }

    /** Idles the main looper until the condition answers non-null (at most 20 s). */
    static <T> T until(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until a file's last script, the finishFile call, reached the page. */
    static void awaitFile() {
        until(() -> scripts().stream().anyMatch(s -> s.startsWith("window.__qcard_finishFile(")) ? true : null);
    }

    /** The window.Capacitor.fromNative(...) results sent so far for the callbackId. */
    static List<JSONObject> results(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject result = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(result.getString("callbackId"))) found.add(result);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /** Keeps every script evaluated in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The host has no WebView provider, so the bridge's service worker routing gets a no-op controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
