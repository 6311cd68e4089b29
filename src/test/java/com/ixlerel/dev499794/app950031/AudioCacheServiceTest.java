/*
 * Runs the cache service inside a Robolectric process. Intents are handed to onStartCommand, the
 * worker intents it starts are pulled from the shadow application and executed one at a time, and
 * the main looper is idled between them so that broadcasts and posted results arrive in order. A
 * loopback HTTP server answers every path with the same short body, choosing the content type and
 * status by path, and a receiver records each cache broadcast by its event name. Assertions then
 * check the in-memory CacheItem, the file on disk and the recorded events.
 */
package com.ixlerel.dev499794.app950031;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioCacheService by its intents and binder methods, runs the worker services it starts
 * as Android would, and serves the tracks from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.ixlerel.dev499794.app950031.";
    /**
     * Served for every path, including the HTML page and the 404 replies.
     */
    private static final byte[] TRACK_BYTES = "a short track".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the event name, e.g. the action ending in
            // "AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html so that a download of a page can be
            // refused by type; all others claim audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get 404, still with the track bytes as body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, TRACK_BYTES.length);
            exchange.getResponseBody().write(TRACK_BYTES);
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        // Runs AsyncTask background work at once on the calling thread instead of a pool, so no
        // test waits on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        final IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An intent's categories must all be listed in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only onCreate runs here; each test then sends its own intents or calls the service's
        // methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one for the whole run: take this test's receivers off it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    /** Runs the next worker service started, as Android would, on this thread; false if none. */
    private boolean runNextWorker() throws Exception {
        // Returns started-service intents in the order they were started; null once the queue is
        // empty.
        final Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return false;
        final Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        // A fresh worker is built with the intent, and onHandleIntent is called by reflection
        // because it is protected; it runs synchronously on this thread instead of on the
        // IntentService thread.
        final Service worker = Robolectric.buildService(type, started).create().get();
        ReflectionHelpers.callInstanceMethod(worker, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started));
        return true;
    }

    /** Runs the started workers and delivers their broadcasts, until no more work is started. */
    private void runWorkers() throws Exception {
        do {
            // Idling first delivers what the previous worker posted, which may start the next
            // worker; the loop stops once no worker is waiting.
            shadowOf(Looper.getMainLooper()).idle();
        } while (runNextWorker());
    }

    private void start(String action, String extra, String value) throws Exception {
        // Flags 0 and start id 1 stand for a plain startService; the extra key is the shared extra
        // prefix plus the given name.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        runWorkers();
    }

    @Test
    public void downloadCachesTheTrack() throws Exception {
        start("DOWNLOAD", "FROM_URI", base + "track.mp3");

        final CacheItem item = service.getItem(base + "track.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // A finished download is also flagged, and its file lies in the audio folder of the cache
        // directory with the served length.
        assertTrue(item.flagged);
        assertEquals(new File(app.getCacheDir(), "audio").getPath(), new File(item.fileName).getParent());
        assertEquals(TRACK_BYTES.length, new File(item.fileName).length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadOfACachedTrackLeavesNoNotification() throws Exception {
        final String uri = base + "track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // The second request finds the file cached and must leave no foreground notification
        // behind.
        start("DOWNLOAD", "FROM_URI", uri);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void firstSelectCacheKeepsTheTracksDownloadedBeforeIt() throws Exception {
        final String uri = base + "track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // Selecting a cache file for the first time must carry over the track downloaded before
        // any file was chosen.
        service.selectCache("first_selected.dat");
        runWorkers();
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
    }

    @Test
    public void refusedTypeOrMissingTrackEndsInError() throws Exception {
        // The page is refused by its content type and the missing track by its 404; neither may
        // leave a file.
        for (String uri : new String[] {base + "page.html", base + "missing.mp3"}) {
            start("DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // Exactly two events, both ERROR, so no DOWNLOADED is sent for either.
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void cancelStopsTheQueuedDownload() throws Exception {
        final String uri = base + "track.mp3";
        // download() only queues the worker; its intent is taken before the cancel so that it can
        // be run afterwards.
        assertTrue(service.download(uri));
        final Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(uri);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel request reaches the downloader through onStartCommand before the queued
        // download runs, and the download must then end as CANCELLED.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        runWorkers();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String uri = base + "track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        final String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        start("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // Deletion returns the item to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertTrue(broadcasts.contains("DELETED"));

        // the service is gone before the file is: its map still learns of the deletion
        service.selectCache("list.dat");
        runWorkers();
        start("DOWNLOAD", "FROM_URI", uri);
        assertTrue(service.deleteItem(uri));
        // The service is destroyed before the main looper delivers the deletion's result.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioCacheService.getCache("list.dat").isDownloaded(uri));
    }

    @Test
    public void saveThenLoadGivesTheSameMap() throws Exception {
        service.selectCache("list.dat");
        runWorkers();
        start("DOWNLOAD", "FROM_URI", base + "track.mp3");
        start("SAVE_CACHE", "FILENAME", "list.dat");
        assertTrue(broadcasts.contains("SAVED"));
        final AudioCacheMap saved = AudioCacheService.getCache("list.dat");

        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        // Only the load worker runs, so the new map can be compared before its LOADED broadcast is
        // delivered.
        runNextWorker();
        final AudioCacheMap loaded = AudioCacheService.getCache("list.dat");
        // A load replaces the map object but must give identical JSON.
        assertNotSame(saved, loaded);
        assertEquals(saved.toJson(), loaded.toJson());
        runWorkers();
        assertTrue(broadcasts.contains("LOADED"));

        // a change made while a save is written, after it began, is saved once that save ends
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runNextWorker();
        // Moves the clock forward so the status change is later than the save's start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        service.setItemStatus(base + "track.mp3", CacheItem.CacheStatus.STOPPED);
        // Delivers the end of the first save, which must notice the later change.
        runWorkers();
        // An only-if-changed save must still write, because the change came after the previous
        // save began.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runWorkers();
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runNextWorker();
        // Reloading from disk shows that STOPPED was written.
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheService.getCache("list.dat").getStatus(base + "track.mp3"));
    }

    @Test
    public void selectCacheSwitchesBetweenFiles() throws Exception {
        final String uri = base + "track.mp3";
        service.selectCache("first.dat");
        runWorkers();
        start("DOWNLOAD", "FROM_URI", uri);

        service.selectCache("second.dat");
        runWorkers();
        // The second file starts without the track, while the first was written to app storage on
        // the switch.
        assertFalse(service.hasItem(uri));
        assertTrue(app.getFileStreamPath("first.dat").exists());

        service.selectCache("first.dat");
        // Checked without running workers, so switching back must restore the downloaded state at
        // once.
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void downloadEndingAfterASwitchIsKeptInItsOwnFile() throws Exception {
        final String uri = base + "track.mp3";
        service.selectCache("one.dat");
        runWorkers();
        assertTrue(service.download(uri));
        final Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("two.dat");
        runWorkers();
        // The download queued while one.dat was active runs only after the switch to two.dat.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        runWorkers();
        // The finished download is not added to the active map; it is recorded in one.dat instead.
        assertFalse(service.hasItem(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));

        service.selectCache("one.dat");
        assertTrue(service.isDownloaded(uri));
    }

    @Test
    public void mergeAndDeleteCacheKeepsTheDownloadsOfTheOldFile() throws Exception {
        final String uri = base + "track.mp3";
        service.selectCache("audio_cache.dat");
        runWorkers();
        start("DOWNLOAD", "FROM_URI", uri);
        service.selectCache("player.dat");
        runWorkers();
        // the new file knows the track, but not that it is downloaded
        service.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);

        // Merging takes the DOWNLOADED state from the old file over the STOPPED entry, then
        // deletes the old file and drops its map.
        service.mergeAndDeleteCache("audio_cache.dat");
        runWorkers();
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(broadcasts.contains("LOADED"));
    }
}
