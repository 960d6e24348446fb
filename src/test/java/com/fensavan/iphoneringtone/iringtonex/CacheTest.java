/*
 * Tests the download cache end to end under Robolectric. A local HTTP server serves a quick tone,
 * a slowly trickling tone and an HTML page. start() launches Audio432476 and hands it a playlist
 * of those three. The tests then pick context-menu items or send AudioCacheService intents and
 * check the cache map, the files on disk and the cache broadcasts gathered in events. Calling
 * host.run() after each action lets the queued work finish before the asserts. The last test
 * checks AudioCacheMap rules on a bare map.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 6: the download cache, through Audio432476's context groups and AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String P = "com.fensavan.iphoneringtone.iringtonex.";
    /**
     * The 12-byte header is padded with zero bytes to 3000. assertCached compares each download
     * with it byte for byte.
     */
    static final byte[] WAV = Arrays.copyOf("RIFF\0\0\0\0WAVE".getBytes(), 3000);
    Host host;
    Audio432476 activity;
    HttpServer server;
    /**
     * Opened after the server's first write, so the cancel test knows a download is under way.
     */
    final CountDownLatch sending = new CountDownLatch(1);
    /**
     * Holds the last segment of each cache broadcast action, such as "DOWNLOADED".
     */
    final List<String> events = new ArrayList<>();
    String tone, slow, page;

    @Before
    public void setUp() throws Exception {
        // A fresh Host per test keeps cache maps and playlists from an earlier test out.
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        online(true);
        // Port 0 picks any free port, which is read back when the base address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Only a path ending in "page" is served as text/html, which the cache is expected to
            // refuse.
            ex.getResponseHeaders().set("Content-Type", path.endsWith("page") ? "text/html" : "audio/x-wav");
            boolean trickle = path.endsWith("slow.wav");
            // For slow.wav, a length of 0 means a chunked body of unknown length. The others
            // declare exactly WAV.length bytes.
            ex.sendResponseHeaders(200, trickle ? 0 : WAV.length);
            try (OutputStream out = ex.getResponseBody()) {
                // slow.wav sends 200 copies 50 ms apart, about ten seconds, so there is time to
                // cancel it mid-way.
                for (int i = 0; i < (trickle ? 200 : 1); i++) {
                    out.write(WAV);
                    out.flush();
                    sending.countDown();
                    if (trickle) Thread.sleep(50);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        tone = base + "tone.wav";
        slow = base + "slow.wav";
        page = base + "page";
    }

    /** A new process: the Host starts the app's statics anew. */
    void newProcess() {
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void online(boolean connected) {
        // A null active network makes the device read as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Launches the app, then the playlist manager hands it a list of HTTP tones. */
    void start() {
        activity = Robolectric.buildActivity(Audio432476.class).setup().get();
        host.run();
        Playlist.Builder b = new Playlist.Builder("web", null);
        // The rows are tone at 0, slow at 1 and page at 2; pick uses that index as the menu item
        // id.
        b.addTracks(new String[]{tone, slow, page}, new String[]{"a", "b", "c"}, new String[]{"", "", ""}, new String[]{"URL", "URL", "URL"});
        Audio432476_PlaylistManager.setCurrentPlaylist(b.build());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(host.app);
        IntentFilter f = new IntentFilter();
        // The filter lists CATEGORY_DEFAULT too, because an intent with a category matches only a
        // filter that lists it.
        for (String a : new String[]{"DELETED", "DOWNLOADED", "ERROR", "LOADED"}) f.addAction(P + "AudioCache.broadcast." + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, f);
        // Announces the playlist as loaded, so the activity takes up the playlist set above.
        lbm.sendBroadcast(new Intent(P + "Audio432476.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    void pick(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // true means the activity handled the item.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Starts AudioCacheService with an intent of its own, as the activity does while unbound. */
    void send(String action, String extra, Object value) {
        // The explicit component lets Host find which service receives the intent.
        Intent i = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        // Boolean values go in for ONLY_IF_CHANGED, strings for the rest, and a null value adds no
        // extra.
        if (value instanceof Boolean) i.putExtra(P + "extra." + extra, (Boolean) value);
        else if (value != null) i.putExtra(P + "extra." + extra, (String) value);
        host.app.startService(i);
        host.run();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    File file(String uri) {
        return new File(cache().getPath(uri));
    }

    AudioCacheMap saved(String name) throws Exception {
        return AudioCacheMap.load(host.app, name);
    }

    void assertCached(String uri) throws Exception {
        assertTrue(cache().isCached(uri));
        // The file must lie directly in the map's folder and hold exactly the served bytes.
        assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(uri));
        assertEquals(new File(cache().cacheMap.getDirectory()), file(uri).getParentFile());
        assertArrayEquals(WAV, Files.readAllBytes(file(uri).toPath()));
    }

    @Test
    public void queueDownloadsSavesAndNextStartLoads() throws Exception {
        start();
        // After group 12 on row 0, the tone is expected to be cached, announced and written to
        // audio_cache.dat.
        pick(12, 0);
        host.run();
        assertCached(tone);
        assertTrue(events.contains("DOWNLOADED"));
        assertTrue(saved("audio_cache.dat").isCached(tone));
        // the next start: a new process loads the file
        newProcess();
        start();
        assertTrue(cache().isCached(tone));
    }

    @Test
    public void downloadAndPlay() throws Exception {
        start();
        // Group 11 is expected both to cache the tone and to start AudioService playing it.
        pick(11, 0);
        host.run();
        assertCached(tone);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(tone, player.getCurrentItem().uri);
    }

    @Test
    public void cancelRunningDownload() throws Exception {
        start();
        pick(12, 1);
        // Unlike run(), this returns at once, so the slow download is still running when the
        // cancel is picked.
        host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        // Group 13 on the same row must leave CANCELLED, with neither the file nor its ".part"
        // left behind.
        pick(13, 1);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(slow));
        assertFalse(cache().isCached(slow));
        assertFalse(file(slow).exists());
        assertFalse(new File(file(slow) + ".part").exists());
    }

    @Test
    public void deleteCachedTone() throws Exception {
        start();
        pick(12, 0);
        host.run();
        File f = file(tone);
        // Group 19 is expected to remove both the file and the cached flag.
        pick(19, 0);
        host.run();
        assertFalse(f.exists());
        assertFalse(cache().isCached(tone));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void stopPlayingTone() throws Exception {
        start();
        pick(12, 0);
        host.run();
        // Group 14 plays through SoundboardService, and group 18 must stop it and mark the entry
        // STOPPED.
        pick(14, 0);
        host.run();
        SoundboardService player = host.service(SoundboardService.class);
        assertTrue(player.isPlaying());
        pick(18, 0);
        host.run();
        assertTrue(player.isStopped());
        assertEquals(CacheItem.Status.STOPPED, cache().cacheMap.getStatus(tone));
    }

    @Test
    public void noNetworkQueuesNothingAndHtmlIsRefused() throws Exception {
        // The device is offline before the app starts.
        online(false);
        start();
        pick(12, 0);
        host.run();
        // While offline nothing is queued, download refuses, and no foreground notification
        // appears.
        assertFalse(cache().hasEntry(tone));
        assertFalse(cache().download(tone));
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        online(true);
        // Back online, the HTML page must end in ERROR with no file kept.
        pick(12, 2);
        host.run();
        assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(page));
        assertFalse(cache().isCached(page));
        assertFalse(file(page).exists());
        assertTrue(events.contains("ERROR"));
    }

    @Test
    public void activityCacheFileIsMergedAndDeleted() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null), shared = new AudioCacheMap(null);
        cached(own, tone);
        // The activity's own file is expected to be merged into the shared map and then deleted.
        own.save(host.app, "Audio432476_cache.dat");
        cached(shared, slow);
        shared.save(host.app, "audio_cache.dat");
        start();
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        assertSame(cache().cacheMap, map);
        assertTrue(map.isCached(tone) && map.isCached(slow));
        assertFalse(host.app.getFileStreamPath("Audio432476_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("Audio432476_cache.dat"));
    }

    /** A cached entry whose file is on disk, as the rows' check requires. */
    void cached(AudioCacheMap map, String uri) throws Exception {
        // createPath gives the file's place under the map's folder, and the parent folders are
        // made before writing.
        File f = new File(map.createPath(uri));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), WAV);
        map.setPath(uri, f.getPath());
        map.setFlag(uri, true);
    }

    @Test
    public void serviceIntents() throws Exception {
        start();
        send("DOWNLOAD", "FROM_URI", tone);
        assertCached(tone);
        File f = file(tone);
        send("DELETE", "FROM_URI", tone);
        assertFalse(f.exists() || cache().isCached(tone));
        assertTrue(events.contains("DELETED"));
        // After the delete, the copy still has the tone's entry but no longer marks it cached.
        send("SAVE_CACHE", "FILENAME", "copy.dat");
        assertTrue(saved("copy.dat").hasEntry(tone));
        assertFalse(saved("copy.dat").isCached(tone));
        // This overwrites audio_cache.dat with only page cached. LOAD_CACHE without a filename
        // must add page while keeping the tone's entry.
        AudioCacheMap disk = new AudioCacheMap(null);
        disk.setFlag(page, true);
        disk.save(host.app, "audio_cache.dat");
        send("LOAD_CACHE", null, null);
        assertTrue(cache().isCached(page) && cache().hasEntry(tone));
        assertTrue(events.contains("LOADED"));
        // a file that is not the current one loads into its own map, each time it is asked for
        for (String uri : new String[]{tone, page}) {
            // The second pass rewrites other.dat with only page, so a stale map from the first
            // pass would fail the check.
            AudioCacheMap other = new AudioCacheMap(null);
            other.setFlag(uri, true);
            other.save(host.app, "other.dat");
            send("LOAD_CACHE", "FILENAME", "other.dat");
            assertTrue(AudioCacheService.getCacheMap("other.dat").isCached(uri));
        }
    }

    @Test
    public void serviceSavesOnlyIfChanged() throws Exception {
        start();
        File file = host.app.getFileStreamPath("audio_cache.dat");
        // Nothing has changed since start, so no file is written yet.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(file.exists());
        cache().setStatus(tone, CacheItem.Status.QUEUED);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(saved("audio_cache.dat").hasEntry(tone));
        assertTrue(file.delete());
        // The map is unchanged since the last save, so the deleted file is not rewritten until
        // false forces it.
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(file.exists());
        send("SAVE_CACHE", "ONLY_IF_CHANGED", false);
        assertTrue(file.exists());
    }

    @Test
    public void cacheMapRules() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap a = new AudioCacheMap(null), b = new AudioCacheMap(null);
        a.statusListener = (uri, status) -> heard.add(uri + " " + status);
        // status notices: only a change is told, and setStatus makes the entry
        a.setStatus("u1", CacheItem.Status.QUEUED);
        a.setStatus("u1", CacheItem.Status.QUEUED);
        a.setStatus("u1", null);
        a.setStatus("u1", CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("u1 QUEUED", "u1 DOWNLOADED"), heard);
        // merge: takes missing entries and cached over uncached, never uncached over cached
        a.setFlag("u2", true);
        b.setFlag("u1", true);
        b.setPath("u1", "/x/one.wav");
        b.setStatus("u2", CacheItem.Status.ERROR);
        b.setStatus("u3", CacheItem.Status.QUEUED);
        // u1 comes from b with its path, u2 stays cached despite b's ERROR, and u3 is added as
        // QUEUED.
        a.merge(b);
        assertTrue(a.isCached("u1") && a.isCached("u2"));
        assertEquals("/x/one.wav", a.getPath("u1"));
        assertEquals("one.wav", a.getItem("u1").fileName);
        assertEquals(CacheItem.Status.QUEUED, a.getStatus("u3"));
        // Still two: merging sent a's listener no notices.
        assertEquals(2, heard.size());
        // paths: one file per uri under the folder, keeping a plain extension only
        String dir = a.getDirectory() + "/";
        // The same uri gives the same path and another uri a different one. The extension is
        // lowercased.
        String p = a.createPath("http://h/a/Tone.WAV?x=1#f");
        assertTrue(p.startsWith(dir) && p.endsWith(".wav"));
        assertEquals(p, a.createPath("http://h/a/Tone.WAV?x=1#f"));
        assertNotEquals(p, a.createPath("http://h/b/Tone.WAV"));
        // The dot in "a.b" is part of a folder, so no extension is kept.
        assertFalse(new File(a.createPath("http://h/a.b/tone")).getName().contains("."));
        // An unknown uri has the empty path.
        assertEquals("", a.getPath("none"));
    }
}
