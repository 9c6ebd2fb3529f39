/*
 * Lets the web layer check and request all-files access, then list book files found under external
 * storage. The permission flow goes from requestAllFilesAccess to the system settings screen and
 * back to allFilesAccessResult. That callback ignores the activity result and re-reads the grant
 * state. scanBooks refuses without the grant. Otherwise it runs a bounded breadth-first walk and
 * returns the matching files with per-file metadata, plus diagnostics about how far the walk got.
 */
package com.belbetia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Enumerate supported book files across the entire external storage root.
 *
 * Scanning requires all-files access, which the user grants in the system
 * settings page; this plugin deep-links to
 * {@link Settings#ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION} for that.
 *
 * The storage root is walked with an explicit BFS queue that:
 *   - is bounded: depth <= MAX_DEPTH, recorded files <= MAX_FILES, and
 *     total entries inspected <= MAX_ENTRIES,
 *   - skips hidden directories,
 *   - skips the `Android/data` and `Android/obb` directories.
 */
@CapacitorPlugin(name = "LocalBookScan")
public class LocalBookScanPlugin extends Plugin {

    private static final String TAG = "QCardScan";
    /** Hard cap on walk depth. */
    private static final int MAX_DEPTH = 12;
    /** Cap on the number of recorded book files. */
    private static final int MAX_FILES = 2000;
    /** Hard bound on the number of directory entries inspected, regardless
     *  of whether supported book files are found. */
    private static final int MAX_ENTRIES = 300_000;

    @PluginMethod
    public void checkAllFilesAccess(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", Environment.isExternalStorageManager());
        call.resolve(out);
    }

    @PluginMethod
    public void requestAllFilesAccess(PluginCall call) {
        // Per-app toggle; fall back to the generic all-files page if the
        // app-specific intent isn't handled by the current Settings app.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName()));
        // A null result means no installed activity handles the per-app intent, so the generic
        // list page is used instead.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        }
        // The string must match the @ActivityCallback method name, because Capacitor routes the
        // returned result to that method by name.
        startActivityForResult(call, intent, "allFilesAccessResult");
    }

    @ActivityCallback
    private void allFilesAccessResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        JSObject out = new JSObject();
        out.put("granted", Environment.isExternalStorageManager());
        call.resolve(out);
    }

    @PluginMethod
    public void scanBooks(PluginCall call) {
        // The grant is checked before any file access, and the fixed code lets callers tell a
        // missing grant apart from a scan failure, whose message carries the exception text.
        if (!Environment.isExternalStorageManager()) {
            call.reject("no_all_files_access");
            return;
        }
        try {
            JSObject result = scanAllStorage();
            call.resolve(result);
        } catch (Exception error) {
            Log.e(TAG, "scanAllStorage failed", error);
            call.reject("扫描失败: " + error);
        }
    }

    /**
     * BFS the external storage root looking for supported book files,
     * bounded by depth, entries inspected and files recorded.
     */
    private JSObject scanAllStorage() {
        File root = Environment.getExternalStorageDirectory();
        String rootPath = root.getAbsolutePath();
        JSArray out = new JSArray();
        // Each element is a pair {File dir, Integer depth}, and the root starts at depth 0.
        // Polling from the head and adding to the tail gives breadth-first order, so shallow
        // folders are listed before the caps cut off deeper ones.
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{root, 0});
        long start = System.currentTimeMillis();
        int visitedDirs = 0;
        int visitedFiles = 0;
        boolean truncated = false;

        while (!queue.isEmpty()) {
            Object[] entry = queue.poll();
            File dir = (File) entry[0];
            int depth = (Integer) entry[1];
            // listFiles returns null for unreadable directories or I/O errors; those are skipped
            // and not counted in dirsVisited.
            File[] entries = dir.listFiles();
            if (entries == null) continue;
            visitedDirs++;
            for (File child : entries) {
                // Both caps are checked before each entry is inspected, so neither count can
                // exceed its cap. visitedFiles counts every entry, directories included, which is
                // what bounds MAX_ENTRIES.
                if (visitedFiles >= MAX_ENTRIES || out.length() >= MAX_FILES) {
                    truncated = true;
                    break;
                }
                visitedFiles++;
                String name = child.getName();
                if (child.isDirectory()) {
                    if (name.startsWith(".")) continue; // skip hidden dirs (e.g. .thumbnails)
                    // A directory at depth 12 is still listed, but its subdirectories would be
                    // depth 13, so they are not queued.
                    if (depth + 1 > MAX_DEPTH) continue;
                    // Skip `Android/data` and `Android/obb`, which can't be read.
                    if (isUnreadableDir(dir, name)) continue;
                    queue.add(new Object[]{child, depth + 1});
                    continue;
                }
                if (!isSupportedBook(name)) continue;
                String path = child.getAbsolutePath();
                JSObject item = new JSObject();
                item.put("path", path);
                item.put("name", name);
                // The root path plus one separator character is stripped. For example, root
                // /storage/emulated/0 and path /storage/emulated/0/Books/a.epub give Books/a.epub.
                item.put("relativePath", path.startsWith(rootPath) ? path.substring(rootPath.length() + 1) : path);
                item.put("size", child.length());
                item.put("lastModified", child.lastModified());
                out.put(item);
            }
            // Once a cap is reached, this stops the outer loop so the remaining queued directories
            // are never listed, and the result says so.
            if (out.length() >= MAX_FILES || visitedFiles >= MAX_ENTRIES) {
                truncated |= !queue.isEmpty();
                break;
            }
        }
        JSObject result = new JSObject();
        result.put("files", out);
        result.put("root", rootPath);
        // Diagnostics showing whether the walker hit its caps.
        result.put("dirsVisited", visitedDirs);
        result.put("filesVisited", visitedFiles);
        result.put("truncated", truncated);
        // The elapsed time is wall-clock time measured from just before the walk started.
        result.put("elapsedMs", System.currentTimeMillis() - start);
        return result;
    }

    private static boolean isSupportedBook(String name) {
        // Locale.ROOT keeps lowercasing independent of the device language. Matching is by suffix
        // only, so notes.TXT matches but book.epub.bak does not.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".epub") || lower.endsWith(".txt") || lower.endsWith(".mobi")
            || lower.endsWith(".azw3") || lower.endsWith(".azw") || lower.endsWith(".pdf");
    }

    /**
     * Returning `true` means "skip this subdir": used for `Android/data`
     * and `Android/obb`.
     */
    private static boolean isUnreadableDir(File parent, String name) {
        // The check only applies when the parent directory's last path segment is exactly Android.
        if (!"Android".equals(parent.getName())) return false;
        return "data".equals(name) || "obb".equals(name);
    }
}
