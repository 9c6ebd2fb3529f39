/*
 * Checks how files opened or shared into the app reach the web page. The content is read off the
 * main thread and sent as pushChunk scripts carrying Base64 pieces, followed by one finishFile
 * script with the escaped name and MIME type. Page's recording shadow keeps every evaluated
 * script; received() decodes the chunks in order and returns the single finishFile call. A launch
 * intent is delivered only after a delay of more than 2400 ms, while an intent arriving through
 * newIntent is sent at once. A SEND intent without a stream and an EDIT intent produce no scripts.
 */
package com.belbetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileIntentTest {
    /**
     * Writes into the app's external downloads directory, a folder the app's FileProvider can
     * serve, and returns the file.
     */
    private static File file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Waits for the file's last script; answers the finishFile call, the chunks decoded one by one into bytes. */
    private static String received(ByteArrayOutputStream bytes) {
        Page.awaitFile();
        String finish = null;
        for (String script : Page.scripts()) {
            if (script.startsWith("window.__qcard_pushChunk('")) {
                // The prefix is 26 characters; dropping the trailing "');" (3 characters) leaves
                // just the Base64 payload to decode.
                bytes.writeBytes(Base64.decode(script.substring(26, script.length() - 3), Base64.DEFAULT));
            } else if (script.startsWith("window.__qcard_finishFile(")) {
                // Exactly one finishFile may arrive per delivery; a second one would mean the file
                // was sent twice.
                assertTrue("one finishFile", finish == null);
                finish = script;
            }
        }
        return finish;
    }

    @Test
    public void launchIntentIsStreamedToThePageAfterTheDelay() throws Exception {
        // 1 MiB plus 5000 random bytes from a fixed seed; the test expects this size to arrive as
        // exactly two pushChunk scripts.
        byte[] content = new byte[1024 * 1024 + 5000];
        new Random(7).nextBytes(content);
        Uri uri = Uri.fromFile(file("book.epub", content));
        new Page(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip"));
        // 2400 ms of main-looper time, 200 ms of real time for the reader thread and another idle
        // still show no file scripts, so the launch delay is longer than 2400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Page.scripts().stream().noneMatch(s -> s.startsWith("window.__qcard_")));

        // Another 200 ms, 2600 ms in all, passes the delay, and the file is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals("window.__qcard_finishFile('book.epub','application/epub+zip');", received(bytes));
        assertEquals(2, Page.scripts().stream().filter(s -> s.startsWith("window.__qcard_pushChunk")).count());
        assertArrayEquals(content, bytes.toByteArray());
    }

    @Test
    public void sharedFilesAreSentAtOnceWithTheirNameEscaped() throws Exception {
        Page page = new Page();
        // Runs 3 s of main-looper time first, longer than the launch delay measured above, so
        // startup timers have fired before the shared intent arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The name holds a quote and a backslash, so the expected script shows both escaped inside
        // the single-quoted JavaScript string.
        Uri shared = FileProvider.getUriForFile(page.activity, "com.belbetia.app.fileprovider", file("it's a\\b.txt", "hi".getBytes()));
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals("window.__qcard_finishFile('it\\'s a\\\\b.txt','text/plain');", received(bytes));
        assertEquals("hi", bytes.toString());

        // scripts() is one static list shared by all deliveries, so it is cleared between them.
        // bytes is not reset, and an empty file adds nothing to it.
        Page.scripts().clear();
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("empty.pdf", new byte[0]))));
        assertEquals("window.__qcard_finishFile('empty.pdf',null);", received(bytes));
        // An empty file yields only finishFile and no pushChunk; a VIEW intent without a type
        // passes null as the MIME type.
        assertEquals(List.of("window.__qcard_finishFile('empty.pdf',null);"), Page.scripts());

        Page.scripts().clear();
        // A SEND intent without EXTRA_STREAM and an EDIT intent are both ignored, so nothing
        // reaches the page.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        page.controller.newIntent(new Intent(Intent.ACTION_EDIT, shared));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), Page.scripts());
    }

    @Test
    public void filesAreReadOffTheMainThread() throws Exception {
        Page page = new Page();
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // The URI is resolved only by the shadow content resolver. Its stream records every thread
        // that reads from it.
        Uri uri = Uri.parse("content://com.example.files/notes.txt");
        shadowOf(page.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream("hi".getBytes()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                readers.add(Thread.currentThread());
                return super.read(b, off, len);
            }
        });
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals("window.__qcard_finishFile('notes.txt',null);", received(bytes));
        assertEquals("hi", bytes.toString());
        // The main looper's thread must not be among the readers; reading there would block the UI
        // while a large file streams.
        assertFalse(readers.contains(Looper.getMainLooper().getThread()));
    }
}
