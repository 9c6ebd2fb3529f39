/*
 * Drives the LocalTts plugin from model download to speech. Server serves the model and voices
 * files, each described to downloadModel by name, url, SHA-256 and size. The plugin stores them
 * under the app's local-tts/<model> folder, which modelStatus and init then read. Download
 * therefore comes before init, and init before synthesize. The second test covers a leftover .part
 * file, a checksum mismatch, bad arguments and bad text, each identified by its error code.
 */
package com.belbetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalTtsTest {
    /**
     * The model and voices bodies have different sizes; their lengths add up to the totalBytes the
     * progress events must report.
     */
    private final byte[] model = "onnx model weights ".repeat(4000).getBytes();
    private final byte[] voices = "voice embeddings ".repeat(1000).getBytes();
    /**
     * The folder where the plugin keeps the nano model; the resume test seeds a partial file here.
     */
    private final File modelDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local-tts/nano");

    private static String entry(Server server, String name, byte[] body, String sha256) {
        server.files.put("/" + name, body);
        // sizeBytes is the real body length, while sha256 is passed separately, so a test can
        // declare a checksum that does not match the body.
        return String.format("{\"name\":\"%s\",\"url\":\"%s\",\"sha256\":\"%s\",\"sizeBytes\":%d}", name, server.url("/" + name), sha256, body.length);
    }

    private String files(Server server) throws Exception {
        return "[" + entry(server, "model.onnx", model, Server.sha256(model)) + "," + entry(server, "voices.bin", voices, Server.sha256(voices)) + "]";
    }

    @Test
    public void downloadsLoadsChecksAndSynthesizes() throws Exception {
        try (Server server = new Server()) {
            Page page = new Page();
            // Registers the listener first; its callbackId then collects every downloadProgress
            // event sent during the download.
            String progress = page.post("LocalTts", "addListener", "{\"eventName\":\"downloadProgress\"}");
            page.resolve("LocalTts", "downloadModel", "{\"model\":\"nano\",\"files\":" + files(server) + "}");
            List<JSONObject> events = Page.results(progress);
            // The final event counts both files, so received and total bytes both equal the two
            // body lengths added together.
            JSONObject last = events.get(events.size() - 1).getJSONObject("data");
            assertEquals(model.length + voices.length, last.getLong("receivedBytes"));
            assertEquals(model.length + voices.length, last.getLong("totalBytes"));
            assertTrue(page.resolve("LocalTts", "modelStatus", "{\"model\":\"nano\"}").getBoolean("installed"));

            JSONObject ready = page.resolve("LocalTts", "init", "{\"model\":\"nano\"}");
            assertTrue(ready.getBoolean("ready"));
            // 24000 is also the rate used below to turn WAV bytes into milliseconds.
            assertEquals(24000, ready.getInt("sampleRate"));
            // Only the two unknown words come back, lowercased, in text order and without
            // punctuation.
            JSONArray oov = page.resolve("LocalTts", "checkText", "{\"text\":\"I don't know the Zyx people, qwerty!\"}").getJSONArray("oov");
            assertEquals("[\"zyx\",\"qwerty\"]", oov.toString());

            JSONObject speech = page.resolve("LocalTts", "synthesize", "{\"text\":\"Hello world\",\"sid\":2,\"speed\":1.5}");
            File wav = new File(speech.getString("path"));
            // Synthesized WAV files are written under the app's cache directory.
            assertTrue(wav.getParentFile().getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
            byte[] header = Arrays.copyOf(Files.readAllBytes(wav.toPath()), 4);
            assertEquals("RIFF", new String(header));
            // Duration follows from the data size: a 44-byte header, 2 bytes per sample, 24000
            // samples a second. For example, 48,044 bytes gives 24,000 samples, which is 1000 ms.
            assertEquals(Math.round((wav.length() - 44) / 2 * 1000.0 / 24000), speech.getLong("durationMs"));
            // Twelve more syntheses make 13 in total, yet the folder holds 12 files, so older
            // output is removed.
            for (int i = 0; i < 12; i++) page.resolve("LocalTts", "synthesize", "{\"text\":\"Good day " + i + "\"}");
            assertEquals(12, wav.getParentFile().list().length);

            page.resolve("LocalTts", "deleteModel", "{\"model\":\"nano\"}");
            // Deleting the loaded model also unloads it, so status reports not ready.
            assertFalse(page.resolve("LocalTts", "status", "{}").getBoolean("ready"));
        }
    }

    @Test
    public void downloadsResumeAndRejectBadFilesArgumentsAndText() throws Exception {
        try (Server server = new Server()) {
            Page page = new Page();
            // Before any download, init rejects with MODEL_MISSING.
            assertEquals("MODEL_MISSING", page.reject("LocalTts", "init", "{\"model\":\"nano\"}").getString("code"));

            modelDir.mkdirs();
            // A .part file holding the first half of model.onnx is left in the model folder.
            // Server answers Range requests with the remaining bytes, and the finished file must
            // equal the full body.
            Files.write(new File(modelDir, "model.onnx.part").toPath(), Arrays.copyOf(model, model.length / 2));
            page.resolve("LocalTts", "downloadModel", "{\"model\":\"nano\",\"files\":" + files(server) + "}");
            assertArrayEquals(model, Files.readAllBytes(new File(modelDir, "model.onnx").toPath()));

            // extra.bin is served with the voices body but declared with the model's checksum, so
            // verification fails and no file is kept under the final name.
            String wrong = "[" + entry(server, "extra.bin", voices, Server.sha256(model)) + "]";
            assertEquals("SHA_MISMATCH", page.reject("LocalTts", "downloadModel", "{\"model\":\"nano\",\"files\":" + wrong + "}").getString("code"));
            assertFalse(new File(modelDir, "extra.bin").exists());
            // Leaving out files makes the arguments invalid.
            assertEquals("INVALID_ARGS", page.reject("LocalTts", "downloadModel", "{\"model\":\"nano\"}").getString("code"));
            // A model name with a parent-directory step is refused with DOWNLOAD_FAILED.
            assertEquals("DOWNLOAD_FAILED", page.reject("LocalTts", "downloadModel", "{\"model\":\"../x\",\"files\":" + files(server) + "}").getString("code"));

            // The earlier downloadModel call left the nano model complete, so init succeeds here.
            page.resolve("LocalTts", "init", "{\"model\":\"nano\"}");
            // Blank text and text of 2001 characters are both rejected as INVALID_TEXT.
            assertEquals("INVALID_TEXT", page.reject("LocalTts", "synthesize", "{\"text\":\"  \"}").getString("code"));
            assertEquals("INVALID_TEXT", page.reject("LocalTts", "synthesize", "{\"text\":\"" + "a".repeat(2001) + "\"}").getString("code"));
        }
    }
}
