/*
 * Hosts the Capacitor WebView and prepares it around the bridge. The stored theme is forced into
 * the Activity's configuration, the native plugins are registered, the WebView is tuned, and a
 * splash screen is held until the first layout settles. Files opened or shared from other apps
 * reach the page through handleFileIntent, which reads the stream and hands it over through
 * injectJs as Base64 chunks followed by one finish call. System bar visibility is driven by static
 * state shared with applyReaderBars and applyImmersive, and it is reapplied whenever the window
 * regains focus. Floating text-selection toolbars are swallowed by returning a no-op ActionMode.
 */
package com.belbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Root-and-Leaf (肉与叶) Android 入口 Activity。
 *
 * 关键能力:
 * <ul>
 *   <li>按 SharedPreferences 中的主题偏好覆盖夜间模式</li>
 *   <li>沉浸式系统栏管理 —— 阅读器进入/退出时切换状态栏/导航栏显隐</li>
 *   <li>支持 VIEW / SEND 两种 Intent,把外部分享或打开的文件以 Base64 分块流式注入 WebView</li>
 *   <li>拦截 ActionMode 的 FLOAT 类型,阻止系统 WebView 默认的浮动工具栏弹出</li>
 *   <li>通过反射访问 overlay 视图组,隐藏文字选择手柄</li>
 * </ul>
 */
public class MainActivity extends BridgeActivity {

    /**
     * Same preference group and key that QCardApplication reads, so the Application and the
     * Activity force the same theme.
     */
    private static final String PREFS_GROUP = "CapacitorStorage";
    private static final String PREF_THEME = "memo_theme";

    /**
     * Applied to the base context so that resources resolved from it pick up the forced night
     * qualifier. A missing preference defaults to "light", so only a stored value other than
     * "dark" or "light" leaves the system night mode untouched.
     */
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences prefs = base.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        String theme = prefs.getString(PREF_THEME, "light");
        if ("dark".equals(theme)) {
            Configuration originalConfig = base.getResources().getConfiguration();
            Configuration config = new Configuration(originalConfig);
            // Only the night bits are replaced and the UI-mode type bits stay. Example: uiMode
            // 0x11 (normal, not night) becomes (0x11 & ~0x30) | 0x20 = 0x21.
            config.uiMode = (originalConfig.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
            super.attachBaseContext(base.createConfigurationContext(config));
        } else if ("light".equals(theme)) {
            Configuration originalConfig = base.getResources().getConfiguration();
            Configuration config = new Configuration(originalConfig);
            config.uiMode = (originalConfig.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
            super.attachBaseContext(base.createConfigurationContext(config));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void load() {
        // The interface is added after super.load so it is attached to the WebView the bridge has
        // just set up; the page reaches it as window.QCardSystem.
        super.load();
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(new SystemThemeSync(), "QCardSystem");
        }
    }

    // 启动时调用,延迟处理启动 Intent 携带的文件
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // The splash stays while this returns true; splashSettled is set only in the layout
        // callback further down.
        splash.setKeepOnScreenCondition(() -> !splashSettled);

        // Added before super.onCreate, which builds the bridge from this list.
        this.initialPlugins.add(AppUpdatePlugin.class);
        this.initialPlugins.add(ThemeBridgePlugin.class);
        this.initialPlugins.add(BrightnessPlugin.class);
        this.initialPlugins.add(FullscreenPlugin.class);
        this.initialPlugins.add(LocalBookScanPlugin.class);
        this.initialPlugins.add(LegacyMigrationPlugin.class);
        this.initialPlugins.add(AlipayPlugin.class);
        this.initialPlugins.add(LocalTtsPlugin.class);

        // 在 super.onCreate 之前将 window 背景设为开屏背景色
        int splashBgColor = ContextCompat.getColor(this, R.color.splash_background);
        // The WebView background is made transparent below, so this window colour shows behind the
        // page until the page paints or ThemeBridge.setWindowBackground replaces it.
        getWindow().setBackgroundDrawable(new ColorDrawable(splashBgColor));

        super.onCreate(savedInstanceState);

        // 内容延伸到系统栏下方(edge-to-edge)
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideOverlayHandles(getWindow().getDecorView());

        // The page is served over https, so plain-http resources stay blocked
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setHapticFeedbackEnabled(false);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // The system is not allowed to recolour the page, so dark styling comes only from the
            // page itself and the configuration forced in attachBaseContext.
            webView.setForceDarkAllowed(false);
        }

        // 每次启动清理 WebView 缓存
        clearWebViewCache();

        // 根视图只保留左右系统栏 padding,顶部和底部不留白;首次布局完成 500ms 后结束开屏
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            // Only left and right insets become padding. Top and bottom stay zero so content runs
            // under the status and navigation bars, and the insets are returned unconsumed so
            // child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // 保留左右 padding,顶部和底部不 padding
                v.setPadding(systemBars.left, 0, systemBars.right, 0);
                return insets;
            });

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes this run once, on the first layout pass
                    // only.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    rootView.postDelayed(() -> {
                        splashSettled = true;
                        // Invalidating forces another draw, so the splash condition is read again
                        // after the flag flips.
                        rootView.invalidate();
                    }, 500);
                }
            });
        }

        Intent launchIntent = getIntent();
        Log.d("QCard", "onCreate: launchIntent action=" + (launchIntent != null ? launchIntent.getAction() : "null"));
        // The intent is captured now, so a later setIntent from onNewIntent does not change what
        // this delayed call handles 2500 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            handleFileIntent(launchIntent);
        }, 2500);
    }

    /**
     * Static, so the reader bar state outlives this Activity instance and is shared by the static
     * helpers; onWindowFocusChanged reads it to restore the bars.
     */
    private static boolean readerBarsActive = false;
    private static boolean readerStatusHidden = false;
    /**
     * Stays false until 500 ms after the first global layout.
     */
    private boolean splashSettled = false;

    /** 阅读器打开时调用:隐藏导航栏,按参数决定是否隐藏状态栏 */
    static void applyReaderBars(Activity activity, boolean statusHidden) {
        // The navigation bar is always hidden here; only the status bar depends on the argument.
        readerBarsActive = true;
        readerStatusHidden = statusHidden;
        applyBars(activity, statusHidden, true);
    }

    /** 同时隐藏或显示状态栏和导航栏 */
    static void applyImmersive(Activity activity, boolean hidden) {
        // Passing false also clears readerBarsActive, so focus changes stop reapplying bars.
        // Passing true means a later focus regain goes through applyReaderBars(true) and hides
        // both bars again.
        readerBarsActive = hidden;
        readerStatusHidden = hidden;
        applyBars(activity, hidden, hidden);
    }

    private static void applyBars(Activity activity, boolean statusHidden, boolean navHidden) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // With this behaviour a swipe reveals hidden bars only temporarily, and they hide again by
        // themselves.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (statusHidden) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }
        if (navHidden) {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 阅读器打开时,重新获得焦点后重新应用阅读器的系统栏配置
        if (hasFocus && readerBarsActive) {
            applyReaderBars(this, readerStatusHidden);
        }
    }

    /**
     * 禁止系统 WebView 的 FLOAT 类型 ActionMode(即长按文字时弹出的复制/粘贴/全选浮动气泡)。
     *
     * 仅拦截 TYPE_FLOATING,其他类型交给系统处理。
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Only floating mode is suppressed; primary-mode action modes still reach super.
        if (type == ActionMode.TYPE_FLOATING) {
            // 返回 no-op ActionMode,避免弹出浮动气泡
            return DUMMY_ACTION_MODE;
        }
        return super.onWindowStartingActionMode(callback, type);
    }

    /**
     * Every method does nothing or returns null, and the callback passed in is never invoked, so
     * no menu is built or shown.
     */
    private static final ActionMode DUMMY_ACTION_MODE = new ActionMode() {
        @Override public void setTitle(CharSequence title) {}
        @Override public void setTitle(int resId) {}
        @Override public void setSubtitle(CharSequence subtitle) {}
        @Override public void setSubtitle(int resId) {}
        @Override public void setCustomView(View view) {}
        @Override public void invalidate() {}
        @Override public void finish() {}
        @Override public Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public View getCustomView() { return null; }
        @Override public MenuInflater getMenuInflater() { return null; }
    };

    // 运行中收到新 Intent(VIEW/SEND)
    @Override
    protected void onNewIntent(Intent intent) {
        // BridgeActivity.load passes the launch intent through here too; onCreate's delayed call
        // handles that one, so the page gets the file once.
        boolean isLaunchIntent = intent == getIntent();
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        Log.d("QCard", "onNewIntent: action=" + intent.getAction());
        // Unlike the launch intent, this one is handled at once, without a delay.
        if (!isLaunchIntent) handleFileIntent(intent);
    }

    /**
     * 解析 VIEW / SEND Intent,将携带的文件以 Base64 分块推送到 WebView:
     * 连续 push 分块内容,最后调用 __qcard_finishFile 传入文件名和 MIME 类型完成组装,
     * 避免一次性大内存占用。
     */
    private void handleFileIntent(Intent intent) {
        if (intent == null) {
            Log.d("QCard", "handleFileIntent: intent is null");
            return;
        }

        String action = intent.getAction();
        Uri data = intent.getData();
        String type = intent.getType();
        Log.d("QCard", "handleFileIntent: action=" + action + ", data=" + data + ", type=" + type);

        // For SEND the shared file comes from EXTRA_STREAM and replaces any data URI; when the
        // extra is absent, the intent's own data is used if present.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri sendUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d("QCard", "handleFileIntent: ACTION_SEND, EXTRA_STREAM=" + sendUri);
            if (sendUri != null) {
                data = sendUri;
            }
        }

        if (data == null) {
            Log.d("QCard", "handleFileIntent: no data URI, skipping");
            return;
        }

        // The action is checked after the URI. An unsupported action with a URI returns here, and
        // one without a URI already returned at the null check above.
        boolean isView = Intent.ACTION_VIEW.equals(action);
        boolean isSend = Intent.ACTION_SEND.equals(action);
        if (!isView && !isSend) {
            Log.d("QCard", "handleFileIntent: unsupported action: " + action);
            return;
        }

        String fileName = null;
        try {
            // If the query fails, the error is only logged and the path fallback below is tried.
            Cursor cursor = getContentResolver().query(data, null, null, null, null);
            if (cursor != null) {
                int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (cursor.moveToFirst() && nameIdx >= 0) {
                    fileName = cursor.getString(nameIdx);
                    Log.d("QCard", "handleFileIntent: resolved DISPLAY_NAME=" + fileName);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.w("QCard", "handleFileIntent: failed to query DISPLAY_NAME", e);
        }

        // Falls back to the last path segment: "/books/a.epub" gives "a.epub". A path ending in
        // "/" leaves the name null, which reaches the page as a JS null.
        if (fileName == null && data.getPath() != null) {
            String path = data.getPath();
            int idx = path.lastIndexOf('/');
            if (idx >= 0 && idx < path.length() - 1) {
                fileName = path.substring(idx + 1);
            }
        }

        Log.d("QCard", "handleFileIntent: fileName=" + fileName + ", mimeType=" + type);
        final String finalFileName = fileName;
        final Uri finalData = data;

        // Read and encoded on a background thread so a large file doesn't block the UI;
        // injectJs hands each script back to the main thread in order.
        new Thread(() -> {
            try {
                InputStream is = getContentResolver().openInputStream(finalData);
                if (is != null) {
                    // Stream file in chunks to avoid OOM with large files
                    ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024); // 1MB initial capacity
                    byte[] buf = new byte[8192]; // 8KB read buffer
                    int n;
                    int chunkSize = 1024 * 1024; // flush every 1MB to JS

                    // Reads of up to 8192 bytes accumulate until at least 1,048,576 bytes are
                    // buffered. Because that is a multiple of 8192, full reads flush at exactly 1 MB,
                    // while short reads can make a chunk slightly larger. A 2.5 MB file goes out as 1
                    // MB, 1 MB, then 0.5 MB after the loop.
                    while ((n = is.read(buf)) != -1) {
                        out.write(buf, 0, n);

                        // Flush every chunkSize bytes as base64
                        if (out.size() >= chunkSize) {
                            byte[] chunk = out.toByteArray();
                            out.reset();
                            // Each chunk is Base64-encoded on its own, and 1,048,576 is not a multiple
                            // of 3, so a chunk's text ends in padding. The receiver must decode chunks
                            // separately rather than join the strings.
                            sendFileChunk(chunk);
                        }
                    }

                    // Send remaining data
                    byte[] remaining = out.toByteArray();
                    // An empty stream sends no chunk, yet finishFile is still called below.
                    if (remaining.length > 0) {
                        sendFileChunk(remaining);
                    }

                    is.close();

                    // Signal file complete
                    injectJs("window.__qcard_finishFile(" + escapeJs(finalFileName) + "," + escapeJs(type) + ");");

                    Log.d("QCard", "handleFileIntent: streamed file to WebView in chunks (fileName=" + finalFileName + ")");
                } else {
                    Log.e("QCard", "handleFileIntent: openInputStream returned null for " + finalData);
                }
            } catch (Exception e) {
                Log.e("QCard", "handleFileIntent: error streaming file", e);
            }
        }, "qcard-file-intent").start();
    }

    private void sendFileChunk(byte[] data) {
        // NO_WRAP keeps line breaks out of the string literal. The Base64 alphabet contains no
        // quote or backslash, so the chunk is inserted without escaping.
        String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        String js = "window.__qcard_pushChunk('" + base64 + "');";
        injectJs(js);
    }

    private void injectJs(String js) {
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            Log.d("QCard", "injectJs: WebView ready, injecting JS");
            // WebView methods belong to the main thread. evaluateJavascript runs the script
            // asynchronously, and the null callback discards its result.
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
        } else {
            Log.d("QCard", "injectJs: WebView not ready, will retry...");
            // With no WebView, the script is handed to retryInjectJs instead of being run now.
            retryInjectJs(js, 0);
        }
    }

    /**
     * Polls every 500 ms for at most 10 attempts, about 5 s, and then drops the script. Each
     * attempt schedules the next one on the main looper.
     */
    private void retryInjectJs(String js, int attempt) {
        if (attempt >= 10) {
            Log.e("QCard", "retryInjectJs: giving up after 10 attempts");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                Log.d("QCard", "retryInjectJs: WebView ready on attempt " + (attempt + 1));
                webView.evaluateJavascript(js, null);
            } else {
                Log.d("QCard", "retryInjectJs: WebView still not ready, attempt " + (attempt + 1));
                retryInjectJs(js, attempt + 1);
            }
        }, 500);
    }

    private String escapeJs(String value) {
        if (value == null) return "null";
        // Backslashes are doubled first so the escapes added for quotes and newlines are not
        // doubled again: it's becomes 'it\'s'. The result is wrapped in single quotes because it
        // is spliced straight into a call's argument list.
        String escaped = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
        return "'" + escaped + "'";
    }

    private void clearWebViewCache() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // true also removes the cache files on disk, not just the in-memory cache.
                webView.clearCache(true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static final AtomicBoolean HANDLE_REFLECTION_FAILED = new AtomicBoolean(false);

    private void hideOverlayHandles(View root) {
        if (HANDLE_REFLECTION_FAILED.get()) return;
        try {
            ViewGroup overlayGroup = getOverlayGroup(root);
            if (overlayGroup != null) {
                overlayGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        hideHandle(child);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) { }
                });

                // 立即隐藏当前已存在的 handle
                for (int i = 0; i < overlayGroup.getChildCount(); i++) {
                    hideHandle(overlayGroup.getChildAt(i));
                }
            }
        } catch (Throwable e) {
            HANDLE_REFLECTION_FAILED.set(true);
            Log.w("QCard", "hideOverlayHandles: reflection failed", e);
        }
    }

    private ViewGroup getOverlayGroup(View root) throws Exception {
        Method getOverlay = View.class.getDeclaredMethod("getOverlay");
        getOverlay.setAccessible(true);
        Object overlay = getOverlay.invoke(root);
        if (overlay == null) return null;

        Method getOverlayView = ViewOverlay.class.getDeclaredMethod("getOverlayView");
        getOverlayView.setAccessible(true);
        Object group = getOverlayView.invoke(overlay);
        return (group instanceof ViewGroup) ? (ViewGroup) group : null;
    }

    private void hideHandle(View child) {
        if (child == null) return;

        // 跳过 WebView 本身
        if (child instanceof WebView) return;

        String className = child.getClass().getName().toLowerCase();
        if (!className.contains("handle")) return;

        // 用 post 确保 view 已完成 measure,再按尺寸判断是否为手柄
        child.post(() -> {
            float density = getResources().getDisplayMetrics().density;
            int w = child.getWidth();
            int h = child.getHeight();

            // 只隐藏宽高都小于 140dp 的 handle,跳过工具栏等大块组件
            if (w > 0 && h > 0) {
                int maxDim = (int)(140 * density); // 140dp 换算为 px
                if (w < maxDim && h < maxDim) {
                    child.setVisibility(View.GONE);
                }
            }
        });
    }

}
