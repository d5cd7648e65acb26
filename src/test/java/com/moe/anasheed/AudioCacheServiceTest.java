/*
 * Tests AudioCacheService end to end inside Robolectric. setUp clears the service's static cache
 * maps and its cache directory, starts a local HTTP server, records the suffix of every cache
 * broadcast in events, and binds to the one service instance that the Host also uses. Each test
 * delivers intents or calls the binder's methods, lets the Host run the services those start, and
 * then checks the broadcasts, item status and files on disk. The release latch holds a /slow/
 * response open until a test or tearDown lets it finish.
 */
package com.moe.anasheed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by its own intents and binder; the services that it starts run in the
 * host, and downloads come from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.moe.anasheed.AudioCache.action.";
    private static final String BROADCAST = "com.moe.anasheed.AudioCache.broadcast.";
    private static final String EXTRA = "com.moe.anasheed.extra.";
    /**
     * Broadcast suffixes recorded in events; the assertions compare exact sequences of them.
     */
    private static final String[] EVENTS = { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED" };
    /**
     * The body that every handler serves; setUp fills it so that each position holds its index
     * modulo 256.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    /**
     * Opened once to let a /slow/ response finish; tearDown opens it in case a test did not.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool, so a /slow/ handler that is blocked does not stall other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // cacheMaps is static and so outlives a single test in the same JVM; resetting it keeps an
        // earlier test's maps out of this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        for (int i = 0; i < AUDIO.length; i++) {
            // For example, index 257 holds 1, so a chunk written at the wrong offset fails
            // assertArrayEquals.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        // /audio/ serves the body at once, /slow/ pauses after 100 bytes until release, and
        // /page.mp3 sends the same bytes as text/html, which the tests expect to end in an error.
        // Unregistered paths such as /missing.mp3 get the server's 404.
        server.createContext("/audio/", exchange -> respond(exchange, "audio/mpeg", AUDIO.length, false));
        server.createContext("/slow/", exchange -> respond(exchange, "audio/mpeg", AUDIO.length, true));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", AUDIO.length, false));
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Keeps only the event name, so BROADCAST + "DOWNLOADED" is recorded as DOWNLOADED.
        Host.receiveCacheBroadcasts(EVENTS, intent -> events.add(intent.getAction().substring(BROADCAST.length())));
        service = host.service(AudioCacheService.class);
        // The binder wraps the service itself, so api and service are one instance seen through
        // two types.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        // Empties the cache directory, which the checks for fresh downloads and missing files rely
        // on; listFiles gives null when the directory does not exist.
        File[] cached = new File(api.getCacheDirectory()).listFiles();
        for (File file : cached != null ? cached : new File[0]) {
            assertTrue(file.delete());
        }
    }

    @After
    public void tearDown() {
        // Lets any /slow/ handler still waiting return before the server stops; shutdownNow then
        // interrupts the remaining handler threads, which respond turns into an IOException.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void aDownloadPutsTheFileInTheCacheAndASecondFindsItThere() throws Exception {
        String url = url("/audio/one.mp3");
        download(url);
        // The service is in the foreground as soon as the download is accepted, before its fetch
        // runs.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        host.runStartedServices();

        // This URL's file is expected at cacheDir/one.mp3, named by the URL's last path segment.
        File file = new File(api.getCacheDirectory(), "one.mp3");
        assertEquals(file.getPath(), api.getItemPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // No .part file may remain once the download has completed.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(api.isDownloaded(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, api.getCacheItem(url).status);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events);
        // The foreground state ends once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());

        events.clear();
        download(url);
        assertEquals(List.of("ALREADY_IN_CACHE"), events);
        // A URL already in the cache only broadcasts ALREADY_IN_CACHE and starts no fetch.
        assertNull(Host.nextStartedService());

        // With OVERWRITE, the service starts a fetch that carries the flag and broadcasts no
        // ALREADY_IN_CACHE of its own; the expected list below starts with the event from the
        // previous request.
        host.deliver(downloadIntent(url).putExtra(EXTRA + "OVERWRITE", true), true);
        Intent fetch = Host.nextStartedService();
        assertTrue(fetch.getBooleanExtra(EXTRA + "OVERWRITE", false));
        host.deliver(fetch, true);
        assertEquals(List.of("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED"), events);

        // Checks that the foreground state ends again after a further download.
        download(url("/audio/other.mp3"));
        host.runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() throws Exception {
        // A 404 and a response whose Content-Type is HTML both end in a single ERROR, status ERROR
        // and no file at the item's path.
        for (String path : new String[] { "/missing.mp3", "/page.mp3" }) {
            String url = url(path);
            download(url);
            host.runStartedServices();
            assertEquals(List.of("ERROR"), events);
            assertEquals(CacheItem.ItemStatus.ERROR, api.getCacheItem(url).status);
            assertFalse(api.isDownloaded(url));
            assertFalse(new File(api.getItemPath(url)).exists());
            events.clear();
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        String url = url("/slow/two.mp3");
        download(url);
        // Delivered so that the call returns the running FileDownloader before it finishes; the
        // server has sent 100 bytes and is blocked on release.
        FileDownloader downloader = (FileDownloader) host.deliver(Host.nextStartedService(), false);
        // Waits until DOWNLOADING has been broadcast, so the cancel reaches a download that is
        // running.
        Host.idleUntil(() -> events.contains("DOWNLOADING"));

        // cancelDownload starts a service intent of its own, which is delivered next.
        api.cancelDownload(url);
        host.deliver(Host.nextStartedService(), false);
        // The server finishes the body only after the cancel, and the test waits for the
        // downloader to end before checking that neither the file nor its .part remains.
        release.countDown();
        Host.waitFor(downloader);

        assertEquals(CacheItem.ItemStatus.CANCELLED, api.getCacheItem(url).status);
        File file = new File(api.getItemPath(url));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/audio/three.mp3");
        download(url);
        host.runStartedServices();
        File file = new File(api.getItemPath(url));
        assertTrue(file.exists());

        // Deleting by intent removes the file asynchronously, so the test idles until DELETED
        // arrives.
        host.deliver(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url), true);
        Host.idleUntil(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(api.isDownloaded(url));

        download(url);
        host.runStartedServices();
        // The map is taken before onDestroy so that it can still be checked after the service is
        // gone.
        AudioCacheMap map = ReflectionHelpers.getField(service, "cache");
        events.clear();
        // A deletion requested through the binder just before onDestroy still completes and
        // broadcasts DELETED.
        assertTrue(api.deleteCacheItem(url));
        service.onDestroy();
        Host.idleUntil(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(map.isDownloaded(url));
    }

    @Test
    public void aSavedCacheLoadsInANewServiceInstance() throws Exception {
        String url = url("/audio/four.mp3");
        downloadInto("first.cache", url);
        events.clear();
        // The first save has no ONLY_IF_CHANGED; idleFor then advances the main looper clock by 1
        // ms before the item's status changes.
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // This change after the first save is what makes the ONLY_IF_CHANGED save below broadcast
        // SAVED a second time.
        api.setItemStatus(url, CacheItem.ItemStatus.READY);
        host.runStartedServices();
        assertEquals(List.of("SAVED"), events);
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true), true);
        host.runStartedServices();
        assertEquals(List.of("SAVED", "SAVED"), events);
        String path = api.getItemPath(url);

        // Destroying the service and clearing cacheMaps leaves only the first.cache file to load
        // from.
        service.onDestroy();
        host.runStartedServices();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // A new instance built by Robolectric, not taken from the Host, receives LOAD_CACHE
        // directly with start id 1.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "first.cache"), 0, 1);
        host.runStartedServices();
        // getCacheMap returns the map loaded from the file, with the same item path as before the
        // restart.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("first.cache");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(path, loaded.getPath(url));

        // Selecting the loaded cache makes the new instance answer from it.
        next.selectCache("first.cache");
        assertTrue(next.isDownloaded(url));
    }

    @Test
    public void selectingAnotherCacheAndBackSwitchesItems() throws Exception {
        String url = url("/audio/five.mp3");
        download(url);
        host.runStartedServices();
        // After a download into the default cache, a.cache shows the item; b.cache lacks it, and
        // switching back to a.cache shows it again.
        selectCache("a.cache");
        assertTrue(api.isDownloaded(url));

        selectCache("b.cache");
        assertFalse(api.containsItem(url));
        selectCache("a.cache");
        assertTrue(api.isDownloaded(url));
    }

    @Test
    public void mergeAndDeleteTakesTheOtherFilesItemsAndDeletesIt() throws Exception {
        String url = url("/audio/six.mp3");
        // The item is downloaded into other.cache, whose file sits in private storage, and then
        // main.cache is selected, which lacks it.
        downloadInto("other.cache", url);
        selectCache("main.cache");
        assertFalse(api.containsItem(url));
        File other = app.getFileStreamPath("other.cache");
        assertTrue(other.exists());

        events.clear();
        // Merging loads other.cache's items into the selected cache, broadcasting LOADED, and
        // deletes the file asynchronously, hence the idleUntil.
        api.mergeAndDeleteCache("other.cache");
        host.runStartedServices();
        assertEquals(List.of("LOADED"), events);
        assertTrue(api.isDownloaded(url));
        Host.idleUntil(() -> !other.exists());

        // With the file gone, a second merge starts no service.
        api.mergeAndDeleteCache("other.cache");
        assertNull(Host.nextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedThere() throws Exception {
        String url = url("/audio/seven.mp3");
        // The download is queued while a.cache is selected, and b.cache is selected before the
        // download runs.
        selectCache("a.cache");
        download(url);
        api.selectCache("b.cache");
        host.runStartedServices();

        assertTrue(events.contains("DOWNLOADED"));
        assertFalse(api.containsItem(url));
        // The finished download is recorded in a.cache's saved file, not in the map now selected.
        assertTrue(AudioCacheMap.load(app, "a.cache").isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMapPastItsSizeDropsTheLeastRecentlyUsedItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of at most two items whose listener records the key and ok flag each time it is
        // called.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        String first = url("/audio/a.mp3");
        String second = url("/audio/b.mp3");
        String third = url("/audio/c.mp3");
        File file = new File(map.getPath(first));
        // The first item's file must exist for its eviction to delete it; mkdirs returns false
        // when the directory already exists, hence the second check.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        assertTrue(file.createNewFile());
        map.setFlag(first, true);
        map.setStatus(second, CacheItem.ItemStatus.QUEUED);
        // Reading first makes it more recent than second, so adding third evicts second, and that
        // eviction calls no listener.
        map.getItem(first);
        map.setStatus(third, CacheItem.ItemStatus.QUEUED);
        assertFalse(map.contains(second));
        assertTrue(deleted.isEmpty());

        // first is now the older of first and third, so adding d evicts it, deletes its file and
        // reports ok as true.
        map.setStatus(url("/audio/d.mp3"), CacheItem.ItemStatus.QUEUED);
        assertFalse(map.contains(first));
        assertFalse(file.exists());
        assertEquals(List.of(first + " true"), deleted);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url) throws Exception {
        host.deliver(downloadIntent(url), true);
    }

    private Intent downloadIntent(String url) {
        return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private void downloadInto(String filename, String url) throws Exception {
        selectCache(filename);
        download(url);
        host.runStartedServices();
    }

    /**
     * Runs whatever selectCache started, so the switch is complete before the next step.
     */
    private void selectCache(String filename) throws Exception {
        api.selectCache(filename);
        host.runStartedServices();
    }

    private void respond(HttpExchange exchange, String type, int length, boolean slow) throws IOException {
        // The declared length is sent before the body, so the client knows the full size even
        // while /slow/ is paused.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 100 bytes are flushed before any wait, so the client starts receiving; the
            // remaining length - 100 bytes, 19900 here, follow.
            out.write(AUDIO, 0, 100);
            out.flush();
            if (slow) {
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(AUDIO, 100, length - 100);
        } catch (InterruptedException e) {
            // An interrupt from shutdownNow while waiting is rethrown as an IOException.
            throw new IOException(e);
        }
    }
}
