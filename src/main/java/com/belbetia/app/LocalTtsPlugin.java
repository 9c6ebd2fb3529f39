/*
 * Exposes an on-device text-to-speech engine to the Capacitor web layer. JavaScript calls install
 * model files over HTTP, load one model into a single sherpa-onnx OfflineTts engine, check English
 * text against a word lexicon, and synthesize speech into cached WAV files. Work that touches the
 * engine, lexicon or directories runs on one single-thread executor, so those steps run one at a
 * time in submission order and the fields are written only from that thread. A model needs
 * non-empty model.onnx and voices.bin before init can load it, and synthesize rejects until init
 * has succeeded.
 */
package com.belbetia.app;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKittenModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsMatchaModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Model files live under the app files directory and synthesized audio under the cache directory,
 * each in a local-tts folder.
 */
@CapacitorPlugin(name = "LocalTts")
public class LocalTtsPlugin extends Plugin {
    private static final String TAG = "LocalTts";
    /**
     * Upper bound on utt-*.wav files kept in the cache directory; pruneOldWavs deletes the oldest
     * beyond this after each synthesis.
     */
    private static final int MAX_CACHED_WAVS = 12;

    /**
     * Serializes loading, downloading, synthesis and deletion, so a long download delays any
     * synthesize call queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null when nothing is loaded; replaced by ensureLoaded and released by deleteModel and
     * release. Volatile, like loadedModel, because status reads both on the plugin thread.
     */
    private volatile OfflineTts tts;
    /**
     * Kept in step with tts so ensureLoaded can skip rebuilding the engine for the model already
     * loaded.
     */
    private volatile String loadedModel;
    /**
     * Set together with cacheRoot, lazily, by ensureDirs; null until its first call.
     */
    private File modelRoot;
    private File cacheRoot;
    /**
     * Lowercase words parsed once from the shared lexicon file; null until ensureLexicon succeeds,
     * and never cleared afterwards.
     */
    private Set<String> lexicon;

    @PluginMethod
    public void init(final PluginCall call) {
        final String model = call.getString("model", "nano");
        executor.execute(() -> {
            try {
                // Returns early when the same model is already loaded, so repeated init calls do
                // not rebuild the engine.
                ensureLoaded(model);
                JSObject result = new JSObject();
                result.put("ready", true);
                result.put("model", model);
                result.put("sampleRate", tts.sampleRate());
                result.put("numSpeakers", tts.numSpeakers());
                call.resolve(result);
            } catch (Exception e) {
                String message = e.getMessage() == null ? "" : e.getMessage();
                // ensureLoaded signals missing files with a message such as "MODEL_MISSING:nano",
                // which becomes the MODEL_MISSING code so the caller can tell a needed download
                // from other failures.
                String code = message.contains("MODEL_MISSING") ? "MODEL_MISSING" : "INIT_FAILED";
                call.reject("本地语音初始化失败: " + message, code, e);
            }
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("ready", tts != null);
        result.put("model", loadedModel);
        call.resolve(result);
    }

    @PluginMethod
    public void modelStatus(final PluginCall call) {
        final String model = call.getString("model", "nano");
        executor.execute(() -> {
            JSObject result = new JSObject();
            result.put("model", model);
            result.put("installed", isModelInstalled(model));
            // File.length returns 0 for a missing file, so an absent model reports 0 here.
            result.put("sizeBytes", localModelSize(model));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void downloadModel(final PluginCall call) {
        final String model = call.getString("model", "");
        final JSArray files = call.getArray("files");
        // Checked before queuing so bad arguments reject at once without waiting behind other
        // work.
        if (model == null || model.isEmpty() || files == null || files.length() == 0) {
            call.reject("参数缺失", "INVALID_ARGS");
            return;
        }
        executor.execute(() -> {
            try {
                ensureDirs();
                // Throws when the model name resolves outside modelRoot, so a name such as "../x"
                // fails with DOWNLOAD_FAILED.
                File modelDir = resolveInside(modelRoot, model);
                if (!modelDir.exists() && !modelDir.mkdirs()) {
                    throw new IOException("无法创建模型目录");
                }
                int count = files.length();
                long total = 0;
                // First pass only sums declared sizes for the progress total; entries without
                // sizeBytes add 0.
                for (int i = 0; i < count; i++) {
                    JSONObject item = files.getJSONObject(i);
                    total += item.optLong("sizeBytes", 0);
                }
                // Copy that the progress lambda can capture, since total is not effectively final.
                long totalBytes = total;
                long done = 0;
                for (int i = 0; i < count; i++) {
                    JSONObject item = files.getJSONObject(i);
                    String name = item.getString("name");
                    String url = item.getString("url");
                    String sha256 = item.optString("sha256", "");
                    long expectedSize = item.optLong("sizeBytes", 0);
                    File target = resolveInside(modelDir, name);
                    // An already present file is skipped when its length equals the declared size
                    // and the hash matches; with no sha256 given the size alone decides.
                    if (target.exists() && target.length() == expectedSize && shaMatches(target, sha256)) {
                        done += expectedSize;
                        emitProgress(model, done, total);
                        continue;
                    }
                    // Captured per file so progress is cumulative: with 3,000,000 bytes already
                    // done and 500,000 received of this file, 3,500,000 is reported.
                    long baseline = done;
                    downloadOne(url, target, sha256, expectedSize, received -> emitProgress(model, baseline + received, totalBytes));
                    // Size is compared only when one was declared; on failure this file is deleted
                    // and the call rejects, while files finished earlier stay on disk.
                    if (!target.exists() || (expectedSize > 0 && target.length() != expectedSize) || !shaMatches(target, sha256)) {
                        target.delete();
                        call.reject("校验失败: " + name, "SHA_MISMATCH");
                        return;
                    }
                    // Advances by the declared size, not the bytes actually written.
                    done += expectedSize;
                    emitProgress(model, done, total);
                }
                JSObject result = new JSObject();
                result.put("model", model);
                result.put("installed", true);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("模型下载失败: " + e.getMessage(), "DOWNLOAD_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void deleteModel(final PluginCall call) {
        // With the default empty name, resolveInside resolves to modelRoot itself and throws, so
        // the call rejects with DELETE_FAILED.
        final String model = call.getString("model", "");
        executor.execute(() -> {
            try {
                ensureDirs();
                deleteRecursive(resolveInside(modelRoot, model));
                // The engine is released only when the deleted model is the loaded one; other
                // loaded models stay usable.
                if (model.equals(loadedModel)) {
                    if (tts != null) {
                        tts.release();
                        tts = null;
                    }
                    loadedModel = null;
                }
                JSObject result = new JSObject();
                result.put("model", model);
                result.put("installed", isModelInstalled(model));
                call.resolve(result);
            } catch (Exception e) {
                call.reject("删除失败: " + e.getMessage(), "DELETE_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void checkText(final PluginCall call) {
        final String text = call.getString("text", "");
        executor.execute(() -> {
            try {
                ensureDirs();
                // The lexicon file is copied from assets by ensureLoaded, so before any init this
                // throws unless the file already exists on disk.
                ensureLexicon();
                JSArray unknown = new JSArray();
                for (String word : findOov(text)) {
                    unknown.put(word);
                }
                JSObject result = new JSObject();
                result.put("oov", unknown);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("OOV 检查失败: " + e.getMessage(), "CHECK_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void synthesize(final PluginCall call) {
        final String text = call.getString("text", "");
        final int sid = call.getInt("sid", 0);
        final float speed = call.getFloat("speed", 1.0f);
        // Blank or over-2000-character text rejects on the calling thread before anything is
        // queued.
        if (text == null || text.trim().isEmpty()) {
            call.reject("空白文本", "INVALID_TEXT");
            return;
        }
        if (text.length() > 2000) {
            call.reject("文本过长", "INVALID_TEXT");
            return;
        }
        executor.execute(() -> {
            try {
                // Snapshot used for the null check and speaker count.
                OfflineTts engine = tts;
                if (engine == null) throw new IllegalStateException("模型未初始化");
                // Clamps the speaker id into the engine's range: with 8 speakers, sid 11 becomes 7
                // and sid -3 becomes 0; with 0 speakers it is always 0.
                int actualSid = Math.max(0, Math.min(sid, Math.max(0, engine.numSpeakers() - 1)));
                // Speed is held between 0.5 and 2.0, so a request of 3.0 runs at 2.0.
                float actualSpeed = Math.max(0.5f, Math.min(speed, 2.0f));
                GeneratedAudio audio = tts.generate(text, actualSid, actualSpeed);
                float[] samples = audio.getSamples();
                int sampleRate = audio.getSampleRate();
                if (samples == null || samples.length == 0 || sampleRate <= 0) {
                    call.reject("合成结果为空", "SYNTH_EMPTY");
                    return;
                }
                ensureDirs();
                // A random name gives each result its own file, and the utt- prefix and .wav
                // suffix are what pruneOldWavs matches.
                File wav = new File(cacheRoot, "utt-" + UUID.randomUUID() + ".wav");
                if (!audio.save(wav.getAbsolutePath())) {
                    call.reject("音频写入失败", "SYNTH_SAVE_FAILED");
                    return;
                }
                // Runs after saving, so the new file counts toward the limit; since it is normally
                // the newest, it is normally kept.
                pruneOldWavs();
                JSObject result = new JSObject();
                result.put("path", wav.getAbsolutePath());
                // Duration from the sample count: 48,000 samples at 24,000 Hz gives 2,000 ms.
                result.put("durationMs", Math.round(samples.length * 1000.0 / sampleRate));
                result.put("sampleRate", sampleRate);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("本地合成失败: " + e.getMessage(), "SYNTH_FAILED", e);
            }
        });
    }

    @PluginMethod
    public void release(PluginCall call) {
        // Queued behind pending work, so a synthesis submitted earlier still finishes before the
        // engine is freed.
        executor.execute(() -> {
            if (tts != null) {
                tts.release();
                tts = null;
            }
            loadedModel = null;
            call.resolve();
        });
    }

    /**
     * Both roots are assigned once, but the directories are recreated on every call if they were
     * removed; failure throws IllegalStateException.
     */
    private void ensureDirs() {
        Context context = getContext();
        if (modelRoot == null) {
            modelRoot = new File(context.getFilesDir(), "local-tts");
            cacheRoot = new File(context.getCacheDir(), "local-tts");
        }
        if (!modelRoot.exists() && !modelRoot.mkdirs()) throw new IllegalStateException("无法创建模型目录");
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) throw new IllegalStateException("无法创建缓存目录");
    }

    /**
     * The model files come per model directory, while tokens and lexicon are shared and copied
     * from app assets on first use. The old engine is released before the file check, so a failed
     * switch leaves no model loaded.
     */
    private void ensureLoaded(String model) throws IOException {
        if (tts != null && model.equals(loadedModel)) return;
        if (tts != null) {
            tts.release();
            tts = null;
            loadedModel = null;
        }
        ensureDirs();
        File dir = resolveInside(modelRoot, model);
        File modelFile = new File(dir, "model.onnx");
        File voicesFile = new File(dir, "voices.bin");
        File tokensFile = new File(modelRoot, "shared/tokens.txt");
        File lexiconFile = new File(modelRoot, "shared/lexicon-en-us.txt");
        // A missing file has length 0, so one length test covers absence and emptiness.
        if (!modelFile.exists() || modelFile.length() <= 0 || !voicesFile.exists() || voicesFile.length() <= 0) {
            throw new IOException("MODEL_MISSING:" + model);
        }
        copyAssetIfNeeded("local-tts/shared/tokens.txt", tokensFile);
        copyAssetIfNeeded("local-tts/shared/lexicon-en-us.txt", lexiconFile);
        // Only the Kitten slot carries this model's files; the other model configs are
        // default-constructed.
        OfflineTtsKittenModelConfig kitten = new OfflineTtsKittenModelConfig(
            modelFile.getAbsolutePath(),
            voicesFile.getAbsolutePath(),
            tokensFile.getAbsolutePath(),
            "",
            1.0f,
            lexiconFile.getAbsolutePath()
        );
        // Arguments are positional, so their order must match the constructor.
        OfflineTtsModelConfig modelConfig = new OfflineTtsModelConfig(
            new OfflineTtsVitsModelConfig(),
            new OfflineTtsMatchaModelConfig(),
            new OfflineTtsKokoroModelConfig(),
            new OfflineTtsZipVoiceModelConfig(),
            kitten,
            new OfflineTtsPocketModelConfig(),
            new OfflineTtsSupertonicModelConfig(),
            2,
            false,
            "cpu"
        );
        OfflineTtsConfig config = new OfflineTtsConfig(modelConfig, "", "", 1, 0.2f);
        tts = new OfflineTts(null, config);
        loadedModel = model;
        // Loading the lexicon here means checkText works right after a successful init.
        ensureLexicon();
    }

    /**
     * Each line is read as a key before the first "||"; the key is lowercased and split on
     * whitespace, so "New York||..." adds "new" and "york". Lines with no "||", or starting with
     * it, are skipped. The field is assigned only after the whole file is read, so a failed read
     * leaves it null and the next call tries again.
     */
    private void ensureLexicon() throws IOException {
        if (lexicon != null) return;
        File file = new File(modelRoot, "shared/lexicon-en-us.txt");
        if (!file.exists()) throw new IOException("lexicon 未就绪");
        Set<String> loaded = new HashSet<>(200000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf("||");
                if (separator <= 0) continue;
                String key = line.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                if (key.isEmpty()) continue;
                for (String word : key.split("\\s+")) {
                    if (!word.isEmpty()) loaded.add(word);
                }
            }
        }
        lexicon = loaded;
    }

    /**
     * Scans the lowercased text: letters a to z build a word, an apostrophe joins only after a
     * word has started, and any other character ends the word, so digits and non-ASCII letters act
     * as separators. "Don't stop, Zyx!" yields "don't", "stop" and "zyx". Unknown words are
     * reported once each, in first-seen order, at most 20.
     */
    private List<String> findOov(String text) {
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        StringBuilder word = new StringBuilder();
        String value = text.toLowerCase(Locale.ROOT);
        // Runs one step past the end, where a space is substituted, so the final word is flushed.
        for (int i = 0; i <= value.length(); i++) {
            char c = i < value.length() ? value.charAt(i) : ' ';
            if (c >= 'a' && c <= 'z') word.append(c);
            else if (c == '\'' && word.length() > 0) word.append(c);
            else if (word.length() > 0) {
                String token = trimApostrophes(word.toString());
                word.setLength(0);
                if (!token.isEmpty() && !lexicon.contains(token) && seen.add(token)) {
                    result.add(token);
                    if (result.size() >= 20) return result;
                }
            }
        }
        return result;
    }

    /**
     * Strips apostrophes at both ends: "dogs'" becomes "dogs" and "''" becomes empty. In findOov a
     * word never starts with one, so only the trailing strip takes effect there.
     */
    private static String trimApostrophes(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && value.charAt(start) == '\'') start++;
        while (end > start && value.charAt(end - 1) == '\'') end--;
        return value.substring(start, end);
    }

    private void copyAssetIfNeeded(String assetPath, File target) throws IOException {
        // An existing non-empty file is kept as is, so each asset is copied at most once while it
        // stays on disk.
        if (target.exists() && target.length() > 0) return;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("无法创建目录: " + parent);
        try (InputStream in = new BufferedInputStream(getContext().getAssets().open(assetPath));
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
    }

    /**
     * Builds the path from the files directory directly, so it works before ensureDirs has set
     * modelRoot.
     */
    private boolean isModelInstalled(String model) {
        File dir = new File(getContext().getFilesDir(), "local-tts/" + model);
        return new File(dir, "model.onnx").length() > 0 && new File(dir, "voices.bin").length() > 0;
    }

    private long localModelSize(String model) {
        File dir = new File(getContext().getFilesDir(), "local-tts/" + model);
        return new File(dir, "model.onnx").length() + new File(dir, "voices.bin").length();
    }

    /**
     * Sent from the executor thread to JavaScript listeners of the downloadProgress event.
     */
    private void emitProgress(String model, long received, long total) {
        JSObject result = new JSObject();
        result.put("model", model);
        result.put("receivedBytes", received);
        result.put("totalBytes", total);
        notifyListeners("downloadProgress", result);
    }

    /**
     * Receives the byte count of the current file so far, including bytes resumed from an earlier
     * partial download.
     */
    private interface ProgressListener {
        void onProgress(long receivedBytes);
    }

    /**
     * Writes into "<name>.part" next to the target, resumes from that file's length with an HTTP
     * Range header, and moves the finished part onto the target; the caller verifies size and hash
     * afterwards.
     */
    private void downloadOne(String url, File target, String sha256, long expectedSize, ProgressListener listener) throws IOException {
        File part = new File(target.getParentFile(), target.getName() + ".part");
        long resume = part.exists() ? part.length() : 0;
        // A partial file larger than the declared size cannot be resumed, so it is discarded and
        // the download starts over.
        if (expectedSize > 0 && resume > expectedSize) {
            part.delete();
            resume = 0;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        // For a 1,048,576-byte partial file this requests "bytes=1048576-".
        if (resume > 0) connection.setRequestProperty("Range", "bytes=" + resume + "-");
        int responseCode = connection.getResponseCode();
        // Append to the partial file only when the server honoured the Range request.
        boolean append = resume > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL;
        try (InputStream raw = new BufferedInputStream(connection.getInputStream());
             FileOutputStream out = new FileOutputStream(part, append)) {
            // When not appending, the server sent the whole body and the part file was truncated,
            // so counting restarts at 0.
            long received = append ? resume : 0;
            byte[] buffer = new byte[65536];
            int read;
            while ((read = raw.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                received += read;
                listener.onProgress(received);
            }
        } finally {
            connection.disconnect();
        }
        // When renaming fails, the bytes are copied to the target and the part file removed
        // instead.
        if (!part.renameTo(target)) {
            try (InputStream in = new FileInputStream(part); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            }
            part.delete();
        }
    }

    private static boolean shaMatches(File file, String expected) {
        // No expected hash means no check; otherwise the file's SHA-256 in hex is compared
        // ignoring case.
        if (expected == null || expected.isEmpty()) return true;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // Formatting a Byte with %02x yields two digits even for negative bytes, for example
            // ff for -1.
            for (byte b : bytes) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(expected);
        } catch (Exception e) {
            // Any read failure, such as a missing file, counts as a mismatch whenever a hash was
            // given.
            return false;
        }
    }

    /**
     * Canonicalizes both paths and requires the result to lie strictly below base: "nano" passes,
     * "../other" resolves outside and throws, and "" resolves to base itself and also throws.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File baseDir = base.getCanonicalFile();
        File candidate = new File(baseDir, name).getCanonicalFile();
        if (!candidate.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("无效路径: " + name);
        }
        return candidate;
    }

    private static void deleteRecursive(File file) {
        // Children are deleted first so each directory is empty when its own delete runs; a
        // missing path is simply a failed delete that is ignored.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteRecursive(child);
            }
        }
        file.delete();
    }

    private void pruneOldWavs() {
        File[] files = cacheRoot.listFiles((dir, name) -> name.startsWith("utt-") && name.endsWith(".wav"));
        if (files == null || files.length <= MAX_CACHED_WAVS) return;
        // Sorted oldest first by modification time, so with 15 files the first 3 are deleted.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - MAX_CACHED_WAVS; i++) files[i].delete();
    }
}
