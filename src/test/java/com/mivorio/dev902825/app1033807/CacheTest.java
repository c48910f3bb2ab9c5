/*
 * Robolectric tests that drive AudioCacheService, FileDownloader and AudioCacheLoader with the
 * intents and menu items the audio screen uses, and check the outcome through cache entries, files
 * on disk, foreground state and the local broadcasts collected in heard. setUp starts an HTTP
 * server on a free loopback port whose slow and hold paths stop after 100 bytes, release entered
 * and wait on their gate, so a test can act while a download is mid-way and then let it finish.
 * Tests advance services step by step with runNextStartedService() or run everything with
 * settle(); tearDown opens both gates before stopping the server.
 */
package com.mivorio.dev902825.app1033807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The audio cache's jobs, driven as the app drives them: through the audio screen or with the
 * intents it sends. Downloads come from an HTTP server on this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Action names are written without P and extra names without X; heard(), cacheIntent() and the
     * assertions add them.
     */
    private static final String P = "com.mivorio.dev902825.app1033807.";
    private static final String X = P + "extra.";
    /**
     * Response bodies are written from this buffer, at most 65536 bytes per write.
     */
    private static final byte[] BYTES = new byte[65536];

    private Host host;
    /**
     * Every broadcast the receiver gets, in arrival order; a copy-on-write list lets the tests
     * stream over it while later broadcasts are still being added.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();
    /**
     * Gets one permit each time a gated response has sent its first 100 bytes, so tryAcquire tells
     * a test that a download is under way.
     */
    private final Semaphore entered = new Semaphore(0);
    /**
     * Each gate is shared by every request for its path and opens only once, so after completion
     * any later slow or hold response runs straight through.
     */
    private final CompletableFuture<Void> slowGate = new CompletableFuture<>();
    private final CompletableFuture<Void> holdGate = new CompletableFuture<>();
    private HttpServer server;

    /**
     * Serves /audio/N.wav (N bytes), /slow/N.wav and /hold/N.wav (held after 100 bytes until their
     * gate opens), *.html as text/html and 404 for anything else.
     */
    @Before
    public void setUp() throws IOException {
        for (String name : new String[] {"audio_cache.dat", "Audio594060_cache.dat", "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        host = new Host();
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread per request keeps a response that is blocked on its gate from holding up
        // the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            // A path such as /audio/70000.wav splits into three parts, the first empty, which is
            // why the length is checked against 3.
            String[] parts = x.getRequestURI().getPath().split("/");
            // Any path ending in .html, at any depth, gets a 10-byte text/html reply.
            if (parts[parts.length - 1].endsWith(".html")) {
                reply(x, "text/html", 10, null);
            } else if (parts.length == 3 && parts[1].matches("audio|slow|hold")) {
                // The size comes from the file name, so 70000.wav sends 70000 bytes;
                // /missing/1.wav fails the pattern and gets 404.
                reply(x, "audio/wav", Long.parseLong(parts[2].replace(".wav", "")),
                        parts[1].equals("slow") ? slowGate : parts[1].equals("hold") ? holdGate : null);
            } else {
                // A length of -1 sends the 404 with no body.
                x.sendResponseHeaders(404, -1);
                x.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : ("FileDownloader.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS "
                + "FileDownloader.broadcast.DOWNLOADED FileDownloader.broadcast.CANCELLED AudioCache.broadcast.ERROR "
                + "AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.DELETED "
                + "AudioCache.broadcast.SAVED AudioCacheUpdater.broadcast.SAVED AudioCacheLoader.broadcast.CANCELLED "
                + "AudioCacheLoader.broadcast.ERROR").split(" ")) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening both gates first lets any handler still waiting in join finish before the server
        // stops.
        slowGate.complete(null);
        holdGate.complete(null);
        server.stop(0);
    }

    @Test
    public void bindingSelectsTheSharedCacheMergesTheScreenFileAndSyncsTheList() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // tracks[2] is entered in the shared file as retained at gone.wav, which is never created,
        // and tracks[3] in the screen's own file as DOWNLOADED at kept.wav, which is created in
        // the shared cache directory.
        String[] tracks = host.app.getResources().getStringArray(R.array.Audio594060_track_files);
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(tracks[2], "gone.wav");
        shared.setRetained(tracks[2], true);
        shared.save(host.app, "audio_cache.dat", new CancelToken());
        AudioCacheMap screenFile = new AudioCacheMap(null);
        screenFile.setPath(tracks[3], "kept.wav");
        screenFile.setStatus(tracks[3], CacheItem.CacheStatus.DOWNLOADED);
        screenFile.save(host.app, "Audio594060_cache.dat", new CancelToken());
        new File(shared.getDirectory()).mkdirs();
        assertTrue(new File(shared.getDirectory(), "kept.wav").createNewFile());

        host.launch("Audio594060");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Binding the screen makes audio_cache.dat the current file, while the entries checked
        // next come from both files.
        assertEquals("audio_cache.dat", service.currentFile);
        // Both files' entries, synced: the missing file is no longer retained, the one on disk is.
        assertTrue(service.hasItem(tracks[2]));
        assertFalse(service.getItem(tracks[2]).downloaded);
        assertTrue(service.getItem(tracks[3]).downloaded);
        // The screen file is deleted once merged and recorded as not found.
        assertFalse(host.app.getFileStreamPath("Audio594060_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio594060_cache.dat"));
    }

    @Test
    public void downloadAndPlayFromTheTrackMenuCachesTheFileAndStartsIt() throws Exception {
        String url = url("/audio/70000.wav");
        Audio594060 screen = screen(url);
        // Group 11 on position 2 is download-and-play for the third track, which screen() pointed
        // at the 70000-byte URL.
        screen.onContextItemSelected(menuItem(11, 2));
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).downloaded);
        assertEquals(70000, new File(service.getPath(url)).length());
        assertEquals(1, heard("FileDownloader.broadcast.DOWNLOADING").size());
        // Under 2 MiB, the one report comes at the end.
        assertEquals(Arrays.asList(70000L), progress(url));
        // The download ran in the foreground with the download notification and left it when done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(inForeground(service));
        AudioService player = host.service(AudioService.class);
        // Playback starts on the downloaded track, index 2.
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(2, player.getPlaylist().getCurrentIndex());

        // Group 12 is download only; for a cached track it answers ALREADY_IN_CACHE and starts no
        // second download.
        screen.onContextItemSelected(menuItem(12, 2));
        host.settle();
        assertEquals(1, heard("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, heard("FileDownloader.broadcast.DOWNLOADING").size());
        assertFalse(inForeground(service));
    }

    @Test
    public void cancelFromTheTrackMenuStopsTheRunningDownloadAndNoOtherOrEarlierOne() throws Exception {
        String url = url("/slow/300000.wav");
        Audio594060 screen = screen(url);
        // The 300000-byte slow response stalls after 100 bytes, so the download is still running
        // when the cancels arrive.
        screen.onContextItemSelected(menuItem(12, 2));
        host.runNextStartedService();
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getItem(url).status);
        // The DOWNLOADING broadcast's timestamp marks this run; a cancel stamped one less, or one
        // for another URL, is ignored, so nothing is cancelled yet.
        long started = heard("FileDownloader.broadcast.DOWNLOADING").get(0).getLongExtra(X + "TIMESTAMP", 0);
        cancel(url, started - 1);
        cancel(url("/slow/2000.wav"), started);
        assertTrue(heard("FileDownloader.broadcast.CANCELLED").isEmpty());
        // Group 13 is the menu's cancel and stops this run; the service leaves the foreground
        // before the server even resumes.
        screen.onContextItemSelected(menuItem(13, 2));
        host.runNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inForeground(service));
        slowGate.complete(null);
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.getItem(url).downloaded);
        // Opening the gate after the cancel lets the connection end; no file is left and no
        // DOWNLOADED is sent.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(heard("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void aCancelWithItsActionAloneStopsTheRunningDownload() throws Exception {
        String url = url("/slow/3000.wav");
        host.app.startService(cacheIntent("DOWNLOAD", url));
        // Two started-service steps are needed before the request reaches the server.
        host.runNextStartedService();
        host.runNextStartedService();
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        // This cancel carries neither FROM_URI nor TIMESTAMP and still stops the running download.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.runNextStartedService();
        slowGate.complete(null);
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(inForeground(service));
    }

    @Test
    public void aCancelStopsARunningCacheLoadAndAnIdleLoaderSendsNothingForIt() throws Exception {
        // A cancel sent first to an idle loader must add no CANCELLED, or the get(0) check below
        // would see it first.
        Intent cancel = new Intent(AudioCacheLoader.ACTION_CANCEL, null, host.app, AudioCacheLoader.class);
        host.app.startService(cancel);
        host.runNextStartedService();
        // mServiceLooper is read by reflection so that the loader's worker looper can be run.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheLoader.class), "mServiceLooper")).idle();
        host.settle();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath("a", "a.wav");
        // other.dat holds a valid saved map, copied into the pipe later so that the load can
        // finish reading.
        saved.save(host.app, "other.dat", new CancelToken());
        // The load waits on a pipe, so the cancel and the service's end come while it runs.
        File pipe = host.app.getFileStreamPath("pipe.dat");
        // mkfifo must succeed, so the test needs a host that has that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheLoader.EXTRA_FILENAME, "pipe.dat"));
        host.runNextStartedService();
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        // cancelSignal turns non-null once the loader's load is under way and waiting on the pipe.
        while (ReflectionHelpers.getField(loader, "cancelSignal") == null) {
            Thread.sleep(10);
        }
        // Delivered straight to the loader, with start id 100, so the cancel and onDestroy both
        // happen while the worker still waits.
        loader.onStartCommand(cancel, 0, 100);
        loader.onDestroy();
        // Writing the saved map unblocks the load, which must then report CANCELLED for pipe.dat.
        try (OutputStream out = new FileOutputStream(pipe)) {
            Files.copy(host.app.getFileStreamPath("other.dat").toPath(), out);
        }
        // Polls for up to about five seconds, draining the main looper so the broadcast gets
        // delivered.
        for (int i = 0; i < 500 && heard("AudioCacheLoader.broadcast.CANCELLED").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("pipe.dat", heard("AudioCacheLoader.broadcast.CANCELLED").get(0).getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertTrue(heard("AudioCacheLoader.broadcast.ERROR").isEmpty());
    }

    @Test
    public void unreachableMissingAndRefusedDownloadsEndInErrorAndNoNetworkQueuesNothing() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a loopback port with nothing listening, so
        // a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // One URL per failure: no listener, a path the server answers with 404, and a page served
        // as text/html.
        String[] urls = {url("/x.wav").replace(":" + server.getAddress().getPort(), ":" + closedPort),
                url("/missing/1.wav"), url("/page.html")};
        for (String url : urls) {
            host.app.startService(cacheIntent("DOWNLOAD", url));
        }
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        List<Intent> errors = heard("AudioCache.broadcast.ERROR");
        // Each of the three ends in one ERROR broadcast and an ERROR status.
        assertEquals(3, errors.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(urls[i]).status);
        }
        // The downloader's message travels in the ERROR_MESSAGE extra, the URL in FILE.
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").length() > 0);
        assertTrue(errors.get(1).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(2).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(urls[1], errors.get(1).getStringExtra(X + "FILE"));
        assertFalse(inForeground(service));

        // With no active network the request is dropped: no entry is made and the DOWNLOADING
        // count stays at the three from before.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("/audio/10.wav");
        host.app.startService(cacheIntent("DOWNLOAD", offline));
        host.settle();
        assertFalse(service.hasItem(offline));
        assertEquals(3, heard("FileDownloader.broadcast.DOWNLOADING").size());
        assertFalse(inForeground(service));
    }

    @Test
    public void deleteRemovesTheDownloadedFileOrReportsWhyItCannot() throws Exception {
        String url = url("/audio/5000.wav");
        String late = url("/audio/7.wav");
        host.app.startService(cacheIntent("DOWNLOAD", url));
        // late is downloaded now so that it can be deleted at the end of the test.
        host.app.startService(cacheIntent("DOWNLOAD", late));
        host.settle();
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getPath(url));
        assertTrue(file.exists());
        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.startService(cacheIntent("DELETE", url));
        host.settle();
        assertFalse(file.exists());
        // A deleted file's entry stays, set back to READY and no longer downloaded.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).downloaded);
        assertEquals(file.getPath(), heard("AudioCache.broadcast.DELETED").get(0).getStringExtra(X + "TO_PATH"));

        // A folder that holds a file cannot be deleted.
        String stuck = url("/audio/6.wav");
        File folder = new File(service.getPath("stuck"));
        // File.delete() fails on a directory that is not empty, which makes this delete fail on
        // purpose.
        assertTrue(new File(folder, "inner").mkdirs());
        service.cache.setPath(stuck, folder.getPath());
        service.setRetained(stuck, true);
        host.app.startService(cacheIntent("DELETE", stuck));
        host.settle();
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                heard("AudioCache.broadcast.ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        // After the failed delete the entry still counts as downloaded.
        assertTrue(service.getItem(stuck).downloaded);

        // The service ends before its background delete does: the file still goes, and is told.
        File lateFile = new File(service.getPath(late));
        host.app.startService(cacheIntent("DELETE", late));
        // Only the DELETE step runs before onDestroy; settle then finishes the delete that runs in
        // the background.
        host.runNextStartedService();
        service.onDestroy();
        host.settle();
        assertFalse(lateFile.exists());
        assertEquals(lateFile.getPath(), heard("AudioCache.broadcast.DELETED").get(1).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void aSavedCacheLoadsBackWithItsEntries() throws Exception {
        host.launch("Audio594060");
        // No screen cache file: flagged, so later binds do not ask for it.
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio594060_cache.dat"));
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = url("/audio/1.wav");
        // The entry gets the path the cache would create for this URL and is marked retained,
        // PAUSED at 4200.
        service.cache.setPath(url, service.cache.createPath(url));
        service.setRetained(url, true);
        service.setStatus(url, CacheItem.CacheStatus.PAUSED);
        service.setProgress(url, 4200);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED the second save finds nothing new and sends no SAVED.
        host.app.startService(save);
        host.settle();
        host.app.startService(save);
        host.settle();
        assertEquals(1, heard("AudioCache.broadcast.SAVED").size());

        // Changing the entry in memory and then loading shows the values come back from the saved
        // file.
        service.setRetained(url, false);
        service.setStatus(url, CacheItem.CacheStatus.ERROR);
        service.setProgress(url, 0);
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        CacheItem item = service.getItem(url);
        assertEquals(service.cache.createPath(url), service.getPath(url));
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheStatus.PAUSED, item.status);
        assertEquals(4200, item.progress);
    }

    @Test
    public void aDownloadThatEndsUnderAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/audio/3000.wav");
        // The cache starts on other.dat, so the queued download is recorded against that file.
        AudioCacheService.registerCache("other.dat", new AudioCacheMap(null));
        host.service(AudioCacheService.class).selectCache("other.dat", false);
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.runNextStartedService();
        // The screen binds before the download runs, and the cache switches to audio_cache.dat.
        host.launch("Audio594060");
        AudioCacheService service = host.service(AudioCacheService.class);
        // The updater writes the result into other.dat and names the URL in KEY; reading other.dat
        // afresh confirms it.
        assertEquals(url, heard("AudioCacheUpdater.broadcast.SAVED").get(0).getStringExtra(X + "KEY"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(host.app, "other.dat", new CancelToken());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(url));
        assertEquals(service.cache.createPath(url), other.getPath(url));
        assertTrue(other.isCached(url));
        assertEquals(1, heard("AudioCache.broadcast.DOWNLOADED").size());
        assertFalse(inForeground(service));
    }

    @Test
    public void aDownloadSentBeforeTheScreenBindsEndsInTheCacheItSelects() throws Exception {
        String url = url("/audio/2000.wav");
        // The download is queued before the screen binds and still ends DOWNLOADED in the cache
        // the screen selects.
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.runNextStartedService();
        host.launch("Audio594060");
        AudioCacheService service = host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertFalse(inForeground(service));
    }

    @Test
    public void progressComesEveryFivePercentOfTheTotalButNotOftenerThanTwoMebibytes() throws Exception {
        String small = url("/audio/3000000.wav");
        String big = url("/audio/44000000.wav");
        // 3000000 bytes: 5% is 150000, below the 2 MiB minimum of 2097152, so the one mid-way
        // report lands at 2097152 plus less than one 8192-byte read, and the final total makes
        // two.
        host.app.startService(cacheIntent("DOWNLOAD", small));
        host.app.startService(cacheIntent("DOWNLOAD", big));
        host.settle();
        assertEquals(2, progress(small).size());
        assertTrue(progress(small).get(0) >= 2097152 && progress(small).get(0) < 2097152 + 8192);
        // 44000000 bytes: 5% is 2200000, above 2 MiB, so steps are 2200000 apart, at most 20 of
        // them counting the final total.
        List<Long> steps = progress(big);
        assertTrue(steps.get(0) >= 2200000 && steps.get(0) < 2200000 + 8192 && steps.size() <= 21);
        assertEquals(44000000L, (long) steps.get(steps.size() - 1));
    }

    @Test
    public void mergeKeepsTheRetainedFileAndDeletesTheOneItReplaces() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each file mergeFrom deletes as key and file name, in order.
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + new File(path).getName()));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File folder = new File(mine.getDirectory());
        folder.mkdirs();
        for (String name : new String[] {"b1", "b2", "c1", "c2", "d1", "d2"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        // a: theirs only; b: only theirs retained; c: both retained; d: only mine retained.
        for (String key : new String[] {"a", "b", "c", "d"}) {
            theirs.setPath(key, key + "2");
            theirs.setRetained(key, !key.equals("d"));
            if (!key.equals("a")) {
                mine.setPath(key, key + "1");
                mine.setRetained(key, !key.equals("b"));
            }
        }
        // Traced: a takes a2; b takes theirs and deletes b1; c keeps c1 and deletes c2; d keeps d1
        // and leaves the unretained d2 on disk.
        mine.mergeFrom(theirs);
        assertEquals("a2 b2 c1 d1", mine.getItem("a").fileName + " " + mine.getItem("b").fileName + " "
                + mine.getItem("c").fileName + " " + mine.getItem("d").fileName);
        assertEquals(Arrays.asList("b b1", "c c2"), deleted);
        assertTrue(new File(folder, "d2").exists());
    }

    @Test
    public void theNotificationStaysWhileAnyDownloadIsActive() throws Exception {
        String slow = url("/slow/1000.wav");
        String held = url("/hold/1000.wav");
        AudioCacheService service = host.service(AudioCacheService.class);
        // The second request for slow finds it pending and queues nothing.
        assertTrue(service.queueDownload(slow));
        assertTrue(service.queueDownload(held));
        assertTrue(service.queueDownload(slow));
        // Two steps start the work; entered then shows the slow response has stalled after 100
        // bytes.
        host.runNextStartedService();
        host.runNextStartedService();
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        // Cancelling slow keeps the notification, since held is still queued.
        cancel(slow, 0);
        assertTrue(inForeground(service));
        slowGate.complete(null);
        // The second permit comes when the held response reaches its gate.
        assertTrue(entered.tryAcquire(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // By now two CANCELLED broadcasts have been sent, and the service stays in the foreground
        // while held runs.
        assertEquals(2, heard("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(inForeground(service));
        holdGate.complete(null);
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(held).status);
        // Two DOWNLOADING broadcasts: the duplicate queue of slow started nothing.
        assertEquals(2, heard("FileDownloader.broadcast.DOWNLOADING").size());
        assertFalse(inForeground(service));
    }

    /**
     * Sends the headers with the full size, then for a gated path flushes 100 bytes, signals
     * entered and blocks until the gate opens; the rest goes out in chunks, so 300000 gated bytes
     * leave as 100, four of 65536 and 37756.
     */
    private void reply(HttpExchange x, String type, long size, CompletableFuture<?> gate) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, size);
        try (OutputStream out = x.getResponseBody()) {
            if (gate != null) {
                out.write(BYTES, 0, 100);
                out.flush();
                entered.release();
                gate.join();
            }
            for (long sent = gate != null ? 100 : 0; sent < size; sent += BYTES.length) {
                out.write(BYTES, 0, (int) Math.min(BYTES.length, size - sent));
            }
        }
    }

    private String url(String path) {
        // Uses the numeric loopback address and the port the server is bound to.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private List<Intent> heard(String action) {
        // Matches on the full action, so callers pass names without the P prefix.
        return heard.stream().filter(i -> (P + action).equals(i.getAction())).collect(Collectors.toList());
    }

    private List<Long> progress(String url) {
        // PROGRESS_BYTES of every PROGRESS broadcast for that URL, in the order sent, with 0 where
        // the extra is missing.
        return heard("FileDownloader.broadcast.PROGRESS").stream().filter(i -> url.equals(i.getStringExtra(X + "FROM_URI")))
                .map(i -> i.getLongExtra(X + "PROGRESS_BYTES", 0)).collect(Collectors.toList());
    }

    private Intent cacheIntent(String action, String url) {
        // A request to AudioCacheService as the app sends it, with the URL in FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url);
    }

    /** A cancel as the track menu sends it, handed to the running FileDownloader. */
    private void cancel(String url, long timestamp) throws Exception {
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", timestamp));
        // Runs the cancel at once and drains the main looper so any resulting broadcast is already
        // in heard.
        host.runNextStartedService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The audio screen, its third track pointing at url. */
    private Audio594060 screen(String url) throws Exception {
        Audio594060 screen = (Audio594060) host.launch("Audio594060").get();
        // The playlist is reached by reflection and its item 2 replaced, so menu items at position
        // 2 act on url.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = url;
        builder.title = "Served";
        builder.type = AudioItem.TrackType.TRACK;
        playlist.items.set(2, builder.build());
        return screen;
    }

    private static RoboMenuItem menuItem(int group, int position) {
        // The position becomes the item id, and the group selects the menu action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static boolean inForeground(Service service) {
        // A service counts as in the foreground only if it posted a foreground notification and
        // has not stopped it since.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }
}
