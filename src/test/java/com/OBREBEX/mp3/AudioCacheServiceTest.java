/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves fixed byte
 * bodies, covering downloads, cancels, deletes, saves, loads, map switches and the capacity limit.
 * Services started by the code under test are not run by the runner: a test takes each started
 * intent with next and runs its onHandleIntent through run, then idles the main looper so local
 * broadcasts reach receiver, which stores them in got for waitFor to poll. The maps named c1, c2
 * and other are cleared through the static registerCacheMap before and after each test, so no test
 * sees another's maps.
 */
package com.OBREBEX.mp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's names: actions are A + "action." + name, broadcasts A +
     * "broadcast." + name, and every extra key starts with X.
     */
    static final String A = "com.OBREBEX.mp3.AudioCache.", X = "com.OBREBEX.mp3.extra.";
    /**
     * setUp fills AUDIO_A with 7s and AUDIO_B stays all zero; both are longer than the 1000 bytes
     * the handler sends first, so its split write works for either.
     */
    static final byte[] AUDIO_A = new byte[70000], AUDIO_B = new byte[3000];

    Application app;
    String tmpdir;
    HttpServer server;
    ExecutorService pool;
    String base;
    /**
     * Requests the server has received; a URL already in the cache must not raise it, and a
     * cancelled queued request must leave it at 0.
     */
    AtomicInteger hits = new AtomicInteger();
    /**
     * Holds slow.mp3 after its first 1000 bytes until a test, or tearDown, counts it down.
     */
    CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled only when the main looper is idled, since the local broadcasts are delivered there.
     */
    List<Intent> got = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            got.add(i);
        }
    };
    /**
     * Every controller is kept so that tearDown destroys them all; command always starts the
     * latest one.
     */
    List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As Android does: java.io.tmpdir is the app's cache dir (fresh for each test).
        tmpdir = System.getProperty("java.io.tmpdir");
        // The previous value is kept in tmpdir and put back in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        for (String n : new String[] {"c1", "c2", "other"}) AudioCacheService.registerCacheMap(n, null);
        Arrays.fill(AUDIO_A, (byte) 7);
        // Port 0 lets the system pick a free port on the loopback address; base is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            String p = ex.getRequestURI().getPath();
            // The path's ending picks the answer: b.mp3 gets AUDIO_B, .html gets a text/html type
            // with a charset parameter, 404.mp3 gets status 404; anything else is a 200 with
            // AUDIO_A as audio/mpeg.
            byte[] body = p.endsWith("b.mp3") ? AUDIO_B : AUDIO_A;
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            ex.sendResponseHeaders(p.endsWith("404.mp3") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                // slow.mp3 stops half way until the test lets it go on
                if (p.endsWith("slow.mp3")) release.await(10, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        // Two threads, so a held slow.mp3 does not block a second request.
        pool = Executors.newFixedThreadPool(2);
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter f = new IntentFilter();
        // Only these six broadcasts are recorded; progress and cancel broadcasts never reach got.
        for (String s : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) f.addAction(A + "broadcast." + s);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        svc = newService();
    }

    @After
    public void tearDown() {
        // Released first, so a handler waiting on slow.mp3 finishes before the server is stopped.
        release.countDown();
        for (ServiceController<AudioCacheService> c : services) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String n : new String[] {"c1", "c2", "other"}) AudioCacheService.registerCacheMap(n, null);
        server.stop(0);
        pool.shutdownNow();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService newService() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        // The cast holds because the service's onBind returns a ServiceBinder of itself.
        return ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent())).getService();
    }

    void command(String action, String extra, String value) {
        Intent i = new Intent(A + "action." + action).putExtra(X + extra, value);
        // Flags 0 and start id 1 for the last service built.
        services.get(services.size() - 1).withIntent(i).startCommand(0, 1);
    }

    void idle() {
        // Runs all work posted to the main looper, which delivers pending local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        // Takes started-service intents in the order they were started; null once none are left.
        return shadowOf(app).getNextStartedService();
    }

    /** Plays the system: runs a started IntentService's work here, then delivers its broadcasts. */
    void run(Intent i) throws Exception {
        // The class comes from the intent's component, so any started IntentService can be run
        // this way.
        Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> s = Robolectric.buildService(c, i).create();
        // onHandleIntent is protected and looked up on the class itself, so the class run must
        // declare it, not only inherit it.
        Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(s.get(), i);
        s.destroy();
        idle();
    }

    void runAll() throws Exception {
        // next is asked again after each run, so services started by the one just run (an updater
        // after a download) are run too.
        for (Intent i = next(); i != null; i = next()) run(i);
    }

    Intent waitFor(String action, String url) throws Exception {
        // Up to 1000 polls 10 ms apart, about ten seconds; a broadcast already in got matches at
        // once, even one from earlier in the test.
        for (int t = 0; t < 1000; t++) {
            idle();
            for (Intent i : got) if (i.getAction().equals(A + "broadcast." + action) && (url == null || url.equals(i.getStringExtra(X + "FROM_URI")))) return i;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " for " + url);
    }

    /**
     * Needs the service to accept the request (true only when online), then runs every queued
     * service and expects the URL complete.
     */
    void download(String url) throws Exception {
        assertTrue(svc.download(url, false, false, null));
        runAll();
        assertTrue(svc.isCacheComplete(url));
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheWithAProgressNotification() throws Exception {
        command("DOWNLOAD", "FROM_URI", base + "a.mp3");
        command("DOWNLOAD", "FROM_URI", base + "b.mp3");
        // The two DOWNLOAD commands start FileDownloader twice, in the order given.
        Intent first = next(), second = next();
        assertEquals(FileDownloader.class.getName(), first.getComponent().getClassName());
        run(first);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        // After all 70000 bytes the notification's bar is full, because FileDownloader always
        // reports progress when done reaches the total.
        assertEquals(AUDIO_A.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO_A.length, n.extras.getInt(Notification.EXTRA_PROGRESS));
        run(second);
        for (String u : new String[] {base + "a.mp3", base + "b.mp3"}) {
            assertTrue(svc.isCacheComplete(u));
            File f = new File(svc.getCachedFilePath(u));
            assertEquals(svc.getCacheDirectory(), f.getParent());
            assertEquals(u.endsWith("a.mp3") ? AUDIO_A.length : AUDIO_B.length, f.length());
            assertEquals(f.getPath(), waitFor("DOWNLOADED", u).getStringExtra(X + "TO_PATH"));
        }
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void aCachedUrlIsNotDownloadedAgain() throws Exception {
        download(base + "a.mp3");
        // Still returns true, but starts no download: it broadcasts ALREADY_IN_CACHE with the
        // cached path, and the server is hit only once.
        assertTrue(svc.download(base + "a.mp3", false, false, null));
        assertEquals(svc.getCachedFilePath(base + "a.mp3"), waitFor("ALREADY_IN_CACHE", null).getStringExtra(X + "TO_PATH"));
        assertNull(next());
        assertEquals(1, hits.get());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void htmlOrFailedAnswersEndInErrorWithoutAFile() throws Exception {
        // The HTML page is refused for its content type and the 404 for its status; both leave no
        // file behind.
        for (String u : new String[] {base + "page.html", base + "404.mp3"}) {
            assertTrue(svc.download(u, false, false, null));
            runAll();
            assertEquals(CacheItem.Status.ERROR, svc.getCacheItem(u).status);
            assertFalse(svc.isCacheComplete(u));
            assertFalse(new File(svc.getCachedFilePath(u)).exists());
        }
        assertNotNull(waitFor("ERROR", null).getStringExtra(X + "FILE"));
    }

    @Test
    public void cancelDownloadStopsAQueuedOrARunningDownload() throws Exception {
        String queued = base + "a.mp3", running = base + "slow.mp3";
        svc.download(queued, false, false, null);
        // The download request is taken before the cancel so it can be handled after the cancel is
        // recorded.
        Intent request = next();
        svc.cancelDownload(queued);
        // Starting FileDownloader with the cancel intent runs onStartCommand on the main thread,
        // which records the cancel time for the URL.
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
        // Handled after the cancel, the request is reported CANCELLED without a connection, so
        // hits stays 0.
        fd.get().onHandleIntent(request);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(queued).status);
        assertEquals(0, hits.get());

        svc.download(running, false, false, null);
        fd.withIntent(next()).startCommand(0, 2); // on the worker thread
        // Waits until slow.mp3 is being transferred, which the server holds after its first 1000
        // bytes.
        for (int t = 0; t < 1000 && svc.getCacheItem(running).status != CacheItem.Status.DOWNLOADING; t++) {
            Thread.sleep(10);
            idle();
        }
        svc.cancelDownload(running);
        // The cancel is recorded while the worker waits on the held read; releasing the server
        // lets the next read see it and delete the partial file.
        fd.withIntent(next()).startCommand(0, 3);
        release.countDown();
        for (int t = 0; t < 1000 && svc.getCacheItem(running).status != CacheItem.Status.CANCELLED; t++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CacheItem.Status.CANCELLED, svc.getCacheItem(running).status);
        assertFalse(new File(svc.getCachedFilePath(running)).exists());
        fd.destroy();
    }

    @Test
    public void offlineDownloadReturnsFalse() {
        // With no active network NetworkStateUtil reports offline, so download returns false and
        // starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(svc.download(base + "a.mp3", false, false, null));
        assertNull(next());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String u = base + "a.mp3";
        download(u);
        String path = svc.getCachedFilePath(u);
        command("DELETE", "FROM_URI", u);
        assertEquals(path, waitFor("DELETED", u).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.isCacheComplete(u));
    }

    @Test
    public void aDeleteThatEndsAfterASwitchMarksTheMapItCameFrom() throws Exception {
        String u = base + "a.mp3";
        svc.saveAndSwitchCache("c1");
        download(u);
        assertTrue(svc.deleteCache(u));
        svc.saveAndSwitchCache("c2");
        waitFor("DELETED", u);
        assertFalse(AudioCacheService.getCacheMap("c1").isComplete(u));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedAgain() throws Exception {
        svc.saveAndSwitchCache("c1");
        runAll(); // the loader finds no file c1
        command("SAVE_CACHE", "FILENAME", "c1");
        Intent save = next();
        // The short sleep puts the change at a later clock time than the save request.
        Thread.sleep(5);
        svc.setItemStatus(base + "b.mp3", CacheItem.Status.READY);
        run(save);
        waitFor("SAVED", null);
        // Asked to save only if changed, the service still starts a saver, because the change came
        // after the save began.
        services.get(0).withIntent(new Intent(A + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertEquals(AudioCacheSaver.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void savedCacheComesBackInAFreshService() throws Exception {
        String u = base + "a.mp3";
        download(u);
        command("SAVE_CACHE", "FILENAME", "c1");
        runAll();
        assertEquals("c1", waitFor("SAVED", null).getStringExtra(X + "FILENAME"));
        // Drops the in-memory c1, so the fresh service can only get it back from the saved file.
        AudioCacheService.registerCacheMap("c1", null); // as in a new process
        svc = newService();
        svc.saveAndSwitchCache("c1");
        runAll();
        assertEquals("c1", waitFor("LOADED", null).getStringExtra(X + "FILENAME"));
        assertTrue(svc.isCacheComplete(u));
        assertEquals(svc.getCachedFileName(u), new File(svc.getCachedFilePath(u)).getName());
    }

    @Test
    public void switchSavesTheOldMapAndTheUpdaterMarksItsLateDownload() throws Exception {
        String u = base + "a.mp3", v = base + "b.mp3";
        download(v);
        svc.saveAndSwitchCache("c1");
        runAll(); // the loader finds no file c1
        // Switching to a name with no saved file keeps the current entries and carries them on
        // under c1.
        assertTrue(svc.isCacheComplete(v)); // the unnamed map went on under c1
        svc.download(u, false, false, null);
        Intent request = next();
        svc.saveAndSwitchCache("c2");
        // The switch saves c1 before the download of u has run, so c1's file lacks u.
        runAll(); // saver of c1, loader of c2
        assertEquals("c1", waitFor("SAVED", null).getStringExtra(X + "FILENAME"));
        assertFalse(AudioCacheLoader.readCacheFile(app, "c1").isComplete(u));
        // The download finishes after the switch; the service then starts an updater that marks u
        // complete in c1's file and in the registered c1 map, while the current map c2 stays
        // without it.
        run(request);
        Intent update = next();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        run(update);
        assertEquals(svc.getCacheDirectory(), new File(waitFor("DOWNLOADED", u).getStringExtra(X + "TO_PATH")).getParent());
        assertTrue(AudioCacheLoader.readCacheFile(app, "c1").isComplete(u));
        assertTrue(AudioCacheService.getCacheMap("c1").isComplete(u));
        assertFalse(svc.isCacheComplete(u));
    }

    @Test
    public void requestCacheLoadMergesAnotherFileAndDeletesIt() throws Exception {
        String u = base + "a.mp3", v = base + "b.mp3";
        download(u);
        // The other file lists v as complete though it was never downloaded; loading it merges v
        // into the current map, and the file is then deleted.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName(v, other.makeFileName(v));
        other.setCompleted(v, true);
        AudioCacheSaver.writeCacheFile(app, "other", other);
        svc.requestCacheLoad("other");
        runAll();
        assertEquals("other", waitFor("LOADED", null).getStringExtra(X + "FILENAME"));
        assertTrue(svc.isCacheComplete(u));
        assertTrue(svc.isCacheComplete(v));
        for (int t = 0; t < 1000 && app.getFileStreamPath("other").exists(); t++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(app.getFileStreamPath("other").exists());
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        String u = base + "a.mp3";
        download(u);
        String path = svc.getCachedFilePath(u);
        // Adding as many new items as the default capacity makes u the least recently used, so it
        // is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) svc.setItemStatus(base + i, CacheItem.Status.READY);
        assertEquals(path, waitFor("DELETED", u).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(svc.containsItem(u));
    }
}
