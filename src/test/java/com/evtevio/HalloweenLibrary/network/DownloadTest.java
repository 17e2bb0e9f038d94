/*
 * Robolectric tests of the wallpaper download flow, run against a local HttpServer on
 * localhost:8000 that serves files under stubs/content. Robolectric only records started services,
 * so waitFor repeatedly pumps those intents into one WallpaperDownloadService, idles the main
 * looper and sleeps until a condition holds. Three fields steer the server's replies: mGate holds
 * each reply back, mArchive serves fixed bytes for any path, and mFail answers 404. The
 * PostingResultReceiver shadow posts results to the receiver's handler, so listener callbacks only
 * arrive when the main looper is idled. The tests cover button labels on the preview page,
 * listener event order, unpacking, interruption, server errors with no connection, and teaser
 * caching.
 */
package com.evtevio.HalloweenLibrary.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.HalloweenLibrary.ui.ScreensTest;
import com.evtevio.actionservice.ActionListener;
import com.evtevio.actionservice.ActionService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class DownloadTest {
    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    private final File mFiles = mApp.getExternalFilesDir(null);
    private HttpServer mServer;
    /**
     * The server handler reads these three fields on its own thread while the test thread sets
     * them, hence volatile.
     */
    private volatile boolean mFail;
    private volatile CountDownLatch mGate;
    private volatile byte[] mArchive;
    private WallpaperDownloadService mService;
    /**
     * Grows by one for each pumped intent, as Android numbers the start requests a service
     * receives.
     */
    private int mStartId;

    /** The content server at the app's external_server_url, serving stubs/content. */
    @Before
    public void setUp() throws Exception {
        // Backlog 0 leaves the system default. The port must match the content URL the app uses.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 8000), 0);
        mServer.createContext("/", exchange -> {
            File file = new File("stubs/content", exchange.getRequestURI().getPath());
            try {
                // Blocks the server thread before it answers, so a download stays in progress
                // until the test counts the latch down.
                if (mGate != null) mGate.await();
            } catch (InterruptedException ignored) {
            }
            // A fixed archive takes precedence over mFail. After that, a forced failure and a
            // missing file both answer 404.
            if (mArchive != null) {
                exchange.sendResponseHeaders(200, mArchive.length);
                exchange.getResponseBody().write(mArchive);
            } else if (mFail || !file.isFile()) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declares the exact file size, so a reader knows the total before the body
                // arrives.
                exchange.sendResponseHeaders(200, file.length());
                OutputStream body = exchange.getResponseBody();
                Files.copy(file.toPath(), body);
                body.close();
            }
            // Closing the exchange also ends the archive branch, whose body stream is not closed
            // on its own.
            exchange.close();
        });
        mServer.start();
        mService = Robolectric.buildService(WallpaperDownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the gate before stopping, so its thread is not
        // left waiting.
        if (mGate != null) mGate.countDown();
        mServer.stop(0);
    }

    /** Hands each intent the app started to the one service, as Android does. */
    private void pump() {
        Intent intent;
        // Intents started while earlier ones are handled are picked up in the same loop, and the
        // loop stops once the queue is empty.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            mService.onStartCommand(intent, 0, ++mStartId);
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 500 rounds of 20 ms, about 10 s. After that, the final assertion fails with
        // the condition still false.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            pump();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private TextView wolfButton(final List<String> seen) {
        // Page 2 of the preview shows wolf, whose button the tests expect to read Download before
        // any click.
        View page = ScreensTest.page(ScreensTest.preview(2).get(), 2);
        TextView button = (TextView) page.findViewById(R.id.actionButton);
        // Records every text the button passes through, in order, so whole label sequences can be
        // checked.
        button.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });
        return button;
    }

    private void assertNothingLeft() {
        // Checks both the downloaded archive, "wolf", and the unpacked directory, "wolf_content".
        assertFalse(new File(mFiles, "wolf").exists());
        assertFalse(new File(mFiles, "wolf_content").exists());
    }

    @Test
    public void downloadFromThePreviewShowsProgressAndEndsInSetWithTheWallpaperOnDisk() throws Exception {
        List<String> seen = new ArrayList<String>();
        final TextView button = wolfButton(seen);
        button.performClick();
        // The expected sequence is Downloading…, then one or more "N KB of M KB" labels, then
        // Unpacking…, and finally Set this wallpaper. That is why Unpacking… sits at size() - 2.
        waitFor(() -> "Set this wallpaper".equals(button.getText().toString()));

        assertEquals("Downloading…", seen.get(0));
        assertTrue(seen.toString(), seen.get(1).matches("\\d+ KB of \\d+ KB"));
        assertEquals("Unpacking…", seen.get(seen.size() - 2));
        // Files are unpacked under <externalFiles>/wolf_content, keeping the archive's own wolf/
        // folder, and the archive itself is deleted.
        assertTrue(new File(mFiles, "wolf_content/wolf/img_wolf_fg/img_wolf_fg63.png").isFile());
        assertFalse(new File(mFiles, "wolf").exists());
        assertTrue(WallpaperResourceResolver.get(mApp).findResourceById("wolf").isOnDisk());
    }

    @Test
    public void eachListenerGetsStartedProgressCompletedOnceAndALateOneGetsTheLastStatus() throws Exception {
        final List<String> first = new ArrayList<String>();
        final List<String> late = new ArrayList<String>();
        WallpaperResource bear = WallpaperResourceResolver.get(mApp).findResourceById("bear");
        // The listener is registered before the download starts so that it receives "started".
        WallpaperDownloadService.addListener(mApp, bear, recorder(first));
        WallpaperDownloadService.download(mApp, bear, WallpaperResourceResolver.get(mApp).getExternalAnimalsUrl());
        waitFor(() -> first.contains("completed"));
        assertEquals("started", first.get(0));
        assertEquals("progress", first.get(1));
        // Equal first and last indexes give 1 + last - first = 1, so "started" arrives exactly
        // once.
        assertEquals(1, first.lastIndexOf("started") + 1 - first.indexOf("started"));
        assertEquals(first.size() - 1, first.indexOf("completed"));
        assertTrue(bear.isOnDisk());

        // A listener added after the download has finished receives only the stored last status.
        WallpaperDownloadService.addListener(mApp, bear, recorder(late));
        waitFor(() -> late.size() == 1);
        assertEquals("[completed]", late.toString());

        // The bear listeners are removed before the interrupt, so late never sees the deletion and
        // stays at [completed].
        ActionService.removeListener(mApp, WallpaperDownloadService.class, "bear");
        WallpaperDownloadService.interrupt(mApp, bear);
        pump();
        assertFalse(bear.isOnDisk());
        assertEquals("[completed]", late.toString());
        // With the stored status cleared, a new listener has nothing to replay and receives no
        // events.
        WallpaperDownloadService.clearStatus(mApp, bear);
        final List<String> after = new ArrayList<String>();
        WallpaperDownloadService.addListener(mApp, bear, recorder(after));
        pump();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", after.toString());
    }

    @Test
    public void aDirectoryEntryAfterTheFilesInItStillUnpacks() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The file entry comes before its own directory entry, so the directory is already present
        // when its entry is read.
        zip.putNextEntry(new ZipEntry("bear/img_bear_fg/img_bear_fg0.png"));
        zip.write(1);
        zip.putNextEntry(new ZipEntry("bear/img_bear_fg/"));
        zip.close();
        mArchive = bytes.toByteArray();
        final List<String> events = new ArrayList<String>();
        WallpaperResource bear = WallpaperResourceResolver.get(mApp).findResourceById("bear");
        WallpaperDownloadService.addListener(mApp, bear, recorder(events));
        WallpaperDownloadService.download(mApp, bear, WallpaperResourceResolver.get(mApp).getExternalAnimalsUrl());
        // Waits for either outcome, so an error ends the wait at once instead of running to the
        // timeout.
        waitFor(() -> events.contains("completed") || events.contains("error"));
        assertFalse(events.contains("error"));
        assertTrue(new File(mFiles, "bear_content/bear/img_bear_fg/img_bear_fg0.png").isFile());
    }

    /**
     * Records each callback by name only, so tests can assert on order and counts.
     */
    private static ActionListener recorder(final List<String> events) {
        return new ActionListener() {
            public void onStarted(String id, Bundle state) {
                events.add("started");
            }

            public void onInterrupted(String id, Bundle state) {
                events.add("interrupted");
            }

            public void onProgress(String id, int progress, Bundle state) {
                events.add("progress");
            }

            public void onCompleted(String id, Bundle state) {
                events.add("completed");
            }

            public void onError(String id, Bundle state) {
                events.add("error");
            }
        };
    }

    @Test
    public void interruptLeavesNothingBehindAndTheButtonAtDownload() throws Exception {
        // Holds back the server's reply so the download is still running when the second click
        // stops it.
        mGate = new CountDownLatch(1);
        List<String> seen = new ArrayList<String>();
        final TextView button = wolfButton(seen);
        button.performClick();
        waitFor(() -> seen.contains("Downloading…"));
        button.performClick();
        // Stopping asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", button.getText().toString());
        // Lets the held reply go, so the stopped task can run to its end with nothing left to
        // write.
        mGate.countDown();
        // Waits until more than two labels have been seen and no AsyncTask pool thread is active,
        // so the file checks run after the background work has ended.
        waitFor(() -> seen.size() > 2 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNothingLeft();
        assertEquals("Download", button.getText().toString());
    }

    @Test
    public void serverErrorShowsTheAlertAndNoConnectionStartsNothing() throws Exception {
        // Every request now answers 404.
        mFail = true;
        final TextView button = wolfButton(new ArrayList<String>());
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mApp.getString(R.string.downloading_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Download", button.getText().toString());
        assertNothingLeft();

        // Removes the active network, so a connectivity check finds no network info.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Drains any intents left over from the failed attempt, so the null check below sees only
        // what the new click started.
        pump();
        button.performClick();
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals("Download", button.getText().toString());
    }

    @Test
    public void teaserIsFetchedIntoTheCacheOrNullWhenTheServerFails() throws Exception {
        WallpaperResourceResolver resolver = WallpaperResourceResolver.get(mApp);
        File teaser = resolver.findResourceById("owl").getImageTeaser(resolver.getExternalHtmlContentServer());
        // The teaser is stored in the cache directory as teaser_<id>, with the same bytes as the
        // server's i/teasers/social_owl.png.
        assertEquals(new File(mApp.getCacheDir(), "teaser_owl"), teaser);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/i/teasers/social_owl.png").toPath()),
                Files.readAllBytes(teaser.toPath()));
        mFail = true;
        // When the server fails, the result is null rather than a file.
        assertNull(resolver.findResourceById("wolf").getImageTeaser(resolver.getExternalHtmlContentServer()));
    }
}
