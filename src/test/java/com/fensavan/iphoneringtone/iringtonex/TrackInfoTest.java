/*
 * Tests the track info dialog that the activity opens when context menu group 6 is chosen on a
 * list row. Before each test, a loopback HTTP server is started whose only page, /7.html, returns
 * a comma-separated status line with the HTTP code held in the status field; then the activity is
 * set up and the Host is run. The stream tests load a one-item live-stream playlist that points at
 * that server. The helpers open the dialog in two steps: choose expects a showing ProgressDialog,
 * and infoOf then expects managed dialog 2 to replace it.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 5: the track info dialog opened by context group 6 on a row. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected multi-line dialog texts are joined with the platform separator, so the tests
     * match on any operating system.
     */
    private static final String N = System.lineSeparator();
    private HttpServer server;
    /**
     * The field is volatile because the handler reads it on the server's own thread for each
     * request, after the test thread has set it.
     */
    private volatile int status = 200;
    private Host host;
    private ActivityController<Audio432476> controller;
    private Audio432476 a;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which loadStream reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            // statusPageParsing shows how this line maps: 3 current listeners, status 1, peak 9,
            // max 100, unique 7, bitrate 128, and the rest as the song title.
            byte[] body = "<html><body>3,1,9,100,7,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // The same body is sent even with status 500, so the failing test depends on the
            // status code alone.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        host = new Host();
        controller = Robolectric.buildActivity(Audio432476.class).setup();
        a = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Puts a one-item playlist with a live stream on this machine's server into the activity, as the playlist manager does. */
    private void loadStream(String description) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        item.title = "Radio";
        item.description = description;
        item.type = AudioItem.Type.LIVE_STREAM;
        Playlist.Builder list = new Playlist.Builder(host.app);
        list.path = "Audio432476/playlist_858608_699030_432476";
        list.items = new ArrayList<>(Collections.singletonList(item.build()));
        Audio432476_PlaylistManager.setCurrentPlaylist(list.build());
        // LocalBroadcastManager delivers only to receivers whose filter matches both the action
        // and the default category.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** Chooses track info (group 6) on row index; returns the progress dialog it shows. */
    private Dialog choose(int index) {
        // The item id carries the row index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /**
     * The info dialog that followed the progress, showing. Robolectric's removeDialog only forgets
     * the dialog (a device also dismisses it), so the progress is checked as removed.
     */
    private Dialog infoOf(int index) {
        choose(index);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        // Dialog id 3 is the progress and id 2 is the info. rotationKeepsInfoTextsAndScroll shows
        // id 2 again by that same id.
        assertTrue(shadowOf(a).getDialogById(3) == null && info == shadowOf(a).getDialogById(2) && info.isShowing());
        return info;
    }

    /** A row's text, or null when the row is hidden. */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // GONE and INVISIBLE both count as hidden, so assertNull on a row means it is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetToneShowsTitleAndDescription() {
        // With no playlist loaded, row 0 is the built-in tone, which has only a title and a
        // description.
        Dialog d = infoOf(0);
        assertEquals("Chime", text(d, R.id.title_text));
        assertEquals("A short rising chime", text(d, R.id.description_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertNull(text(d, id));
        }
    }

    @Test
    public void liveStreamShowsSongAndStreamBlock() {
        loadStream("Live radio");
        Dialog d = infoOf(0);
        // The song from the status page follows the item title after one empty line.
        assertEquals("Radio" + N + N + "Band - Song", text(d, R.id.title_text));
        // Fields one and five give "Listeners: 3 (7 unique)", and status 1 gives "Stream is
        // online".
        assertEquals("Stream is online" + N + "Listeners: 3 (7 unique)" + N + "Peak listeners: 9" + N
                + "Max listeners: 100" + N + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertEquals("Live radio", text(d, R.id.description_text));
    }

    @Test
    public void failingStatusPageShowsTitleAndDescriptionOnly() {
        // The status is set before the stream loads, so the handler answers 500. Then the title
        // falls back to the plain item title and the stream block stays hidden.
        status = 500;
        loadStream("Live radio");
        Dialog d = infoOf(0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("Live radio", text(d, R.id.description_text));
    }

    @Test
    public void cancellingProgressCancelsTask() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is held in this list and not run, so the task is still pending when the
        // progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Dialog progress = choose(0);
        MetadataTask<?> task = a.metadataTask;
        assertNotNull(task);
        // cancel(), unlike dismiss(), fires the dialog's cancel listener.
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        // The held work runs only after cancellation, which checks that a late result neither
        // shows dialog 2 nor replaces the latest dialog.
        queued.forEach(Runnable::run);
        host.run();
        assertTrue(!progress.isShowing() && ShadowDialog.getLatestDialog() == progress && shadowOf(a).getDialogById(2) == null);
    }

    @Test
    public void rotationKeepsInfoTextsAndScroll() {
        // The 80 extra lines make the description tall enough that a scroll to 120 can be kept.
        StringBuilder lines = new StringBuilder("Live radio");
        for (int i = 0; i < 80; i++) {
            lines.append(N).append("line ").append(i);
        }
        loadStream(lines.toString());
        Dialog d = infoOf(0);
        host.play(100);
        View scroll = d.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());
        String title = text(d, R.id.title_text), stream = text(d, R.id.shoutcast_text);
        // recreate() builds a new activity instance, so a must be fetched again.
        controller.recreate();
        a = controller.get();
        // Robolectric keeps no managed dialogs to save; a device's restoreManagedDialogs shows dialog 2 again.
        a.showDialog(2);
        host.play(100);
        Dialog again = ShadowDialog.getLatestDialog();
        // A different instance proves the texts and the scroll offset were carried over rather
        // than kept on the old dialog.
        assertTrue(again != d && again.isShowing());
        assertEquals(title, text(again, R.id.title_text));
        assertEquals(stream, text(again, R.id.shoutcast_text));
        assertEquals(lines.toString(), text(again, R.id.description_text));
        assertEquals(120, again.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        // The tags and the outer spaces are stripped and the numbers are trimmed. Everything after
        // the sixth comma stays as the title, so "Band, live" keeps its comma.
        TrackMetadata m = StreamMetadataTask.parse("<html><body> 3, 1,9,100,7,128,Band, live </body></html>");
        assertEquals("3 1 9 100 7 128 Band, live", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners + " "
                + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
        // Each malformed input returns the one shared empty instance: fewer than seven fields, a
        // non-numeric status, or null.
        assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("3,1,9,100,7,128"));
        assertSame(TrackMetadata.empty(), StreamMetadataTask.parse("3,on,9,100,7,128,Song"));
        assertSame(TrackMetadata.empty(), StreamMetadataTask.parse(null));
    }
}
