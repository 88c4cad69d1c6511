/*
 * Exercises AudioCacheService through the calls the activity makes, against a ShoutcastStandIn
 * serving a temporary folder that holds a seeded 200000-byte song.mp3. Each test downloads by URL,
 * then checks item status, the final and temporary item files, and the cache file on disk. Work
 * handed to the host only advances when host.settle() is called, so waitUntil polls a condition
 * and settles between tries. restart() destroys the bound service, unregisters both cache maps and
 * binds a new one that reopens CACHE, so anything found afterwards must come from the file on
 * disk.
 */
package clar.hindimusic.luna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioCacheService as the activity binds and calls it, with its loader, saver, updater and
 * downloader run by the host and tracks served by the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Resolved through getFileStreamPath, so it names a file in the app's files directory;
     * restart() reopens it every time.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Opened next to CACHE only in the merge test; restart() also unregisters it so that a merge
     * starts with nothing of it in memory.
     */
    private static final String OLD_CACHE = "Audio528079_cache.dat";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Seeded with Random(7) in setUp, so every run serves and compares the same bytes.
     */
    private final byte[] song = new byte[200000];
    private ShoutcastStandIn server;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(song);
        Files.write(new File(folder.getRoot(), "song.mp3").toPath(), song);
        // Handed the folder root, where song.mp3 was just written; tests request files from it by
        // name.
        server = new ShoutcastStandIn(folder.getRoot(), 0);
        server.start();
        // The first call finds service null, so nothing is destroyed before binding.
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
        service.onDestroy();
    }

    /** A new process: no maps in memory; the service is bound and opens the shared cache file. */
    private void restart() {
        // Destroying and settling first lets the old instance finish its host work before its maps
        // are dropped.
        if (service != null) {
            service.onDestroy();
            host.settle();
        }
        // registerCacheMap is static, so a map from the previous instance or test would otherwise
        // still be found; null for both names forces the next open to read from disk.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap(OLD_CACHE, null);
        host = new AppHost();
        // as the activity's connection takes it from the binder
        service = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(null)).reference.get();
        // Settling after openCache lets the cache load before any test queries items.
        service.openCache(CACHE);
        host.settle();
    }

    private void waitUntil(Callable<Boolean> done) throws Exception {
        // At most 1000 tries of 10 ms plus settle time; the final assert makes a timeout fail the
        // test instead of returning quietly.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(done.call());
    }

    private String url(int port, String name) {
        return "http://127.0.0.1:" + port + "/" + name;
    }

    private CacheItem.ItemStatus status(String uri) {
        // Reads the item's status directly, so it is only called for URIs already passed to
        // download().
        return service.getCacheItem(uri).status;
    }

    /**
     * Asserts the service accepted the URI, then waits for the requested end status and returns
     * the URI for further checks.
     */
    private String download(String name, CacheItem.ItemStatus end) throws Exception {
        final String uri = url(server.getPort(), name);
        assertTrue(service.download(uri));
        waitUntil(() -> status(uri) == end);
        return uri;
    }

    @Test
    public void downloadStoresTheBytesAtTheItemPath() throws Exception {
        String uri = download("song.mp3", CacheItem.ItemStatus.DOWNLOADED);

        assertTrue(service.isDownloaded(uri));
        // The finished file matches the served bytes exactly, and the temporary part no longer
        // exists beside it.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertFalse(new File(service.getItemTempPath(uri)).exists());

        // asked again, the cached file is reported and no download keeps the service in the foreground
        assertTrue(service.download(uri));
        assertEquals(CacheItem.ItemStatus.READY, status(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadsSurviveARestart() throws Exception {
        // The cache file on disk must already exist before restart(), or the later checks could
        // not pass.
        String uri = download("song.mp3", CacheItem.ItemStatus.DOWNLOADED);
        assertTrue(service.getFileStreamPath(CACHE).exists());

        restart();

        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, status(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void theOldCacheFileIsMergedInAndDeleted() throws Exception {
        // an earlier version kept the downloads in the activity's own cache file
        service.openCache(OLD_CACHE);
        host.settle();
        // The download is recorded while OLD_CACHE is open, so that file now exists on disk.
        String uri = download("song.mp3", CacheItem.ItemStatus.DOWNLOADED);
        final File oldFile = service.getFileStreamPath(OLD_CACHE);
        assertTrue(oldFile.exists());

        restart();
        // Only CACHE is open after restart(); the downloaded item can only reappear through the
        // merge.
        service.mergeAndDelete(OLD_CACHE);
        host.settle();

        assertTrue(service.isDownloaded(uri));
        // Deletion is waited for, since it may finish later than the merge that makes isDownloaded
        // true.
        waitUntil(() -> !oldFile.exists());
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInErrorWithoutAFile() throws Exception {
        // Both names must end in ERROR and leave neither a final nor a temporary file behind.
        for (String name : new String[] {"missing.mp3", "7.html"}) {
            String uri = download(name, CacheItem.ItemStatus.ERROR);

            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(new File(service.getItemTempPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesItsPart() throws Exception {
        // a server that sends a long track slowly
        final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Sends headers promising 9000000 bytes, then 1000 bytes every 10 ms, about 90 s in total.
        // The loop ends only when a write fails after the client closes.
        new Thread(() -> {
            try (Socket socket = slow.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 9000000\r\n\r\n".getBytes());
                while (true) {
                    out.write(new byte[1000]);
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // the client went away
            }
        }).start();
        final String uri = url(slow.getLocalPort(), "long.mp3");
        assertTrue(service.download(uri));
        final File part = new File(service.getItemTempPath(uri));
        // Waiting for bytes in the part file makes the cancel hit a running download, not a queued
        // one.
        waitUntil(() -> part.length() > 0);
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, status(uri));

        service.cancelDownload(uri);
        // After cancelling, both the part file and any final file must be gone.
        waitUntil(() -> status(uri) == CacheItem.ItemStatus.CANCELLED);

        assertFalse(part.exists());
        assertFalse(new File(service.getItemPath(uri)).exists());
        slow.close();
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = download("song.mp3", CacheItem.ItemStatus.DOWNLOADED);
        final File file = new File(service.getItemPath(uri));

        // deleteCachedFile returns true at once, while the file and the downloaded flag go away
        // later, which is why the test waits.
        assertTrue(service.deleteCachedFile(uri));
        waitUntil(() -> !file.exists() && !service.isDownloaded(uri));

        assertEquals(CacheItem.ItemStatus.READY, status(uri));
    }
}
