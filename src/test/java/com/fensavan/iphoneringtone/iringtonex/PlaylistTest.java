/*
 * Checks the playlist manager service and the Playlist class through broadcasts, launches and
 * direct calls. setUp registers one local receiver for the five manager broadcasts. It records
 * each broadcast as its action without BROADCAST_PREFIX, plus ":" and the status extra when there
 * is one. seen(...) compares that record in order and then clears it. The launch tests follow the
 * file Audio432476_playlist.json across start, stop and restart, while the lower tests build
 * Playlist objects from one fixed name with titles that also serve as files and descriptions.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static com.fensavan.iphoneringtone.iringtonex.Audio432476_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7: the tone list, the playlist manager and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static final String FILE = "Audio432476_playlist.json";
    final List<String> seen = new ArrayList<>();
    Host host;

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST, PLAYLIST_EXPANDED_BROADCAST, PLAYLIST_SAVED_BROADCAST, ERROR_BROADCAST}) {
            f.addAction(a);
        }
        // The filter also names CATEGORY_DEFAULT, because an intent matches only if the filter
        // lists every category it carries. Intents that carry that category, like the loaded
        // broadcast in RingtoneTest, therefore still match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(EXTRA_STATUS);
                seen.add(i.getAction().substring(BROADCAST_PREFIX.length()) + (s != null ? ":" + s : ""));
            }
        }, f);
    }

    private ActivityController<Audio432476> launch() {
        ActivityController<Audio432476> c = Robolectric.buildActivity(Audio432476.class).setup();
        host.run();
        return c;
    }

    private Intent manager(String action, String file) {
        Intent i = new Intent(action, null, host.app, Audio432476_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
        // Every manager intent carries the four resource arrays used for the tracks, alongside a
        // file name that may be null.
        return i.putExtra(EXTRA_FILES_RES_ID, R.array.Audio432476_track_files).putExtra(EXTRA_TITLES_RES_ID, R.array.Audio432476_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio432476_track_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio432476_track_types);
    }

    private static Playlist.Builder builder(String... titles) {
        // The name holds a folder before the slash, which the built playlist exposes as folder.
        // Every type is ASSET.
        Playlist.Builder b = new Playlist.Builder("Audio432476/playlist_858608_699030_432476", null);
        String[] types = new String[titles.length];
        Arrays.fill(types, "ASSET");
        return b.addTracks(titles, titles, titles, types);
    }

    private void write(Playlist p, long timestamp) throws Exception {
        Playlist.Storage s = new Playlist.Storage(p);
        // The timestamp is set before writing, so tests can make the file look old or dated in the
        // future.
        s.timestamp = timestamp;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            s.write(out);
        }
    }

    private void seen(String... expected) {
        assertEquals(Arrays.asList(expected), seen);
        seen.clear();
    }

    @Test
    public void firstLaunchExpandsShowsAndSavesTheList() {
        Audio432476 a = launch().get();
        // No file exists yet, so the load reports NOT_FOUND, and the list is expanded from the
        // arrays and saved.
        seen("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Chime", "Beep", "Bell"), Host.rows(a));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextLaunchLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        launch().pause().stop().destroy();
        host.run();
        seen.clear();
        ActivityController<Audio432476> c = launch();
        // The file saved by the first launch is recent, so it loads without an expand.
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertFalse(seen.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList("Chime", "Beep", "Bell"), Host.rows(c.get()));
        c.pause().stop().destroy();
        host.run();
        // A file dated two days back, 2 * 86400000 ms, counts as stale. The launch expands and
        // saves anew, and the rows come from the arrays rather than from "Old".
        write(builder("Old").build(), System.currentTimeMillis() - 2 * 86400000L);
        seen.clear();
        Audio432476 a = launch().get();
        seen("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Chime", "Beep", "Bell"), Host.rows(a));
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrExpandError() {
        Audio432476 a = launch().get();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        seen.clear();
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        // The refresh item's action view expands at once, and the list position is stored under
        // listIndex before the manager has run.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(a.getPreferences(0).contains("listIndex"));
        host.run();
        seen("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The expanded broadcast collapses it again.
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        setCurrentPlaylist(null); // no template: the expand fails
        host.run();
        seen("ERROR:ERROR_EXPANDING");
        // An error broadcast collapses it as well.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void rowTapPlaysItAndLongPressMenuChoiceReachesTheActivity() {
        Audio432476 a = launch().get();
        Host.rows(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.run();
        SoundboardService s = host.service(SoundboardService.class);
        assertTrue(s.isPlaying());
        assertEquals("Beep", s.getCurrentItem().title);
        Host.rows(a); // the playing row is told apart
        assertNotEquals(((ColorDrawable) list.getChildAt(0).getBackground()).getColor(), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // A long press on row 2 opens its context menu as a dialog titled Bell. The item in group
        // 4 shares, and its text names that row.
        assertTrue(list.getChildAt(2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bell", shadowOf(menu).getTitle());
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getGroupId() == 4) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void expect(PlaylistStatus status, Intent... intents) {
        // The manager's worker looper is read from its mServiceLooper field by reflection. Pausing
        // it holds every started intent until host.run().
        Looper worker = ReflectionHelpers.getField(host.service(Audio432476_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause(); // the CANCEL arrives while the job waits
        for (Intent i : intents) {
            host.start(i);
        }
        host.run();
        seen("ERROR:" + status);
        // The same status is also kept for getStatus, so it can still be read after the broadcast.
        assertEquals(status, getStatus(host.app));
    }

    @Test
    public void managerErrorPathsBroadcastTheirStatus() {
        // Each action ends with its own error status: a load without a file name, then an expand
        // and a save for FILE.
        expect(PlaylistStatus.ERROR_LOADING, manager(ACTION_LOAD, null));
        expect(PlaylistStatus.ERROR_EXPANDING, manager(ACTION_EXPAND, FILE));
        expect(PlaylistStatus.ERROR_SAVING, manager(ACTION_SAVE, FILE));
        expect(PlaylistStatus.CANCELLED_LOADING, manager(ACTION_LOAD, FILE), manager(ACTION_CANCEL, null));
        // With an empty playlist set as current, the queued expand ends as cancelled rather than
        // failing.
        setCurrentPlaylist(builder().build());
        expect(PlaylistStatus.CANCELLED_EXPANDING, manager(ACTION_EXPAND, FILE), manager(ACTION_CANCEL, null));
    }

    @Test
    public void restartPicksUpWhatTheManagerDidMeanwhileAndStopSaves() {
        ActivityController<Audio432476> c = launch();
        // The file is deleted, so only the save done on stop can bring it back, which the
        // existence check confirms.
        host.app.deleteFile(FILE);
        seen.clear();
        c.pause().stop();
        host.run();
        seen("PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        setCurrentPlaylist(builder("Chime").build());
        // An expand started outside the activity while it is stopped, with no file name,
        // broadcasts EXPANDED and saves nothing.
        host.start(manager(ACTION_EXPAND, null));
        host.run();
        seen("PLAYLIST_EXPANDED");
        c.restart();
        host.run();
        // On restart the activity expands and saves again, and ends with the three tones rather
        // than the single Chime set meanwhile.
        seen("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(3, Host.rows(c.get()).size());
        c.stop();
        host.run();
        seen("PLAYLIST_SAVED");
        c.restart();
        host.run();
        // The last restart finds the recent file, so it only loads it before saving.
        seen("PLAYLIST_LOADED", "PLAYLIST_SAVED");
    }

    @Test
    public void matchesIndexBoundsAndBuilder() {
        Playlist p = builder("A", "B", "C").build();
        // folder is the part of the name before the slash.
        assertEquals("Audio432476", p.folder);
        // Matching goes by the whole name, not by the items. A different track list under the same
        // name matches, while the same folder under another name does not.
        assertTrue(p.matches(builder("X").build()));
        assertFalse(p.matches(new Playlist.Builder("Audio432476/other", null).build()));
        assertFalse(p.matches(null));
        assertFalse(p.isValidIndex(-1) || p.isValidIndex(3));
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        // An index beyond the end leaves no current item, which reads back as -1.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        String[] one = {"a"};
        // One title, file and description with an empty type array build no track at all.
        assertEquals(0, new Playlist.Builder("a/b", null).addTracks(one, one, one, new String[0]).build().size());
        Playlist.Builder cancelled = new Playlist.Builder("a/b", null);
        // A builder cancelled before addTracks builds an empty playlist whose state records the
        // cancel.
        cancelled.cancel();
        Playlist none = cancelled.addTracks(one, one, one, new String[] {"ASSET"}).build();
        assertEquals(0, none.size());
        assertEquals(Playlist.Builder.State.CANCELLED, none.state);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = builder("A", "B", "C").build();
        // A fresh playlist has no current index, so the first manual next moves to row 0. Previous
        // at row 0 returns false.
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        for (Playlist.RepeatMode m : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            p.repeatMode = m;
            // At the last row, a manual next fails under OFF and ONE_TRACK alike and keeps index
            // 2.
            assertFalse(p.next(Playlist.Advance.MANUAL));
            assertEquals(2, p.getCurrentIndex());
        }
        assertTrue(p.previous());
        assertEquals("B", p.getCurrentItem().title);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // Only ALL_TRACKS wraps: next from 2 gives 0, and previous from 0 gives 2.
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void storageRoundTripAndStaleCheck() throws Exception {
        Playlist p = builder("A", "B").build();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long old = System.currentTimeMillis() - 2 * 86400000L;
        write(p, old);
        Playlist.Storage s = new Playlist.Storage();
        s.load(host.app, FILE);
        // Loading restores the timestamp as written. A Playlist built from the storage has the
        // same name, items and repeat mode.
        assertEquals(old, s.timestamp);
        Playlist q = new Playlist(s, host.app);
        assertTrue(q.matches(p));
        assertEquals(p.items, q.items);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        host.start(manager(ACTION_LOAD, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L)); // 0: any age
        host.run();
        seen("PLAYLIST_LOADED");
        write(p, System.currentTimeMillis() + 86400000L); // from the future: stale
        host.start(manager(ACTION_LOAD, FILE));
        host.run();
        seen("PLAYLIST_NOT_LOADED:STALE");
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            // A lone "{" is not a readable list, so load returns with state FAILED instead of
            // throwing.
            out.writeBytes("{");
        }
        s.load(host.app, FILE);
        assertEquals(Playlist.Storage.State.FAILED, s.state);
        try {
            // A missing file, by contrast, leaves load as a FileNotFoundException.
            s.load(host.app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
