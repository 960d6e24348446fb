/*
 * Exercises the long-press actions of Audio432476 that set a tone as ringtone, notification or
 * alarm sound, or share it. FakeMedia answers for MediaStore.AUTHORITY: it keeps every insert in a
 * static map keyed by the row uri it returns, and the test finds a type's device default by
 * looking that uri up again. setUp clears the map, registers the provider, mounts external storage
 * and grants the storage permission, so each test starts able to save. Tests then take rights away
 * through app-op modes, permission grants or storage state, and drive context items by group and
 * row.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Issue 4: a long press sets a tone as ringtone, notification or alarm sound, or shares it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /** The media store: records what is inserted, gives every uri an audio type. */
    public static class FakeMedia extends ContentProvider {
        static final Map<Uri, ContentValues> rows = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and grow with the map, so after setUp's clear the first insert of a
            // test gets id 1.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        /**
         * No query results are given, because the tests only read rows from the map.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    private Host host;
    private Audio432476 a;
    private ShadowActivity sa;

    @Before
    public void setUp() {
        FakeMedia.rows.clear();
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a = Robolectric.buildActivity(Audio432476.class).setup().get();
        sa = shadowOf(a);
        host.run();
    }

    @Test
    public void eachTypeBecomesTheDefaultFromItsPublicFolder() throws Exception {
        // Groups 1, 2 and 3 set ringtone, notification and alarm. Rows 0, 1 and 2 are Chime, Beep
        // and Bell, with files chime.wav, beep.wav and bell.wav.
        assertDefault(TYPE_RINGTONE, 1, 0, Environment.DIRECTORY_RINGTONES, "chime.wav", "Chime");
        assertDefault(TYPE_NOTIFICATION, 2, 1, Environment.DIRECTORY_NOTIFICATIONS, "beep.wav", "Beep");
        assertDefault(TYPE_ALARM, 3, 2, Environment.DIRECTORY_ALARMS, "bell.wav", "Bell");
    }

    private void assertDefault(int type, int group, int pos, String dir, String name, String title) throws Exception {
        // The item comes from the real context menu, so a missing group fails here instead of
        // passing with a made-up item.
        MenuItem item = menu(pos, group);
        assertNotNull("menu has group " + group, item);
        a.onContextItemSelected(item);
        host.run();
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        // The tone is copied from its asset under Audio432476/ into the type's public folder, and
        // the media row of the default points at that path.
        assertEquals(file.getAbsolutePath(), row(type).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, title(type));
        try (InputStream in = a.getAssets().open("Audio432476/" + name)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void writeSettingsRationaleOpensTheSettingsScreenAndResumes() {
        canWrite(false);
        // Without the write-settings right, setting Beep as notification first shows the
        // rationale. Its positive button opens the system screen for this package.
        pick(2, 1);
        rationale(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals("package:" + a.getPackageName(), request.intent.getDataString());
        canWrite(true);
        // The result is delivered only after the right is granted, and the pending choice then
        // completes.
        sa.receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertEquals("Beep", title(TYPE_NOTIFICATION));
        // The negative button, a cancel, or a result still without the right drops the request.
        canWrite(false);
        // Each refusal is followed by resume(), which grants the right and delivers an OK result
        // with the same code. The title stays Beep, a single row exists and no screen opens, so a
        // dropped request is not revived by a later result.
        pick(2, 0);
        rationale(R.string.write_settings_permission_request).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        resume(request.requestCode);
        pick(2, 0);
        rationale(R.string.write_settings_permission_request).cancel();
        resume(request.requestCode);
        pick(2, 0);
        a.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        resume(request.requestCode);
        assertEquals("Beep", title(TYPE_NOTIFICATION));
        assertEquals(1, FakeMedia.rows.size());
        assertNull(sa.getNextStartedActivityForResult());
    }

    private void resume(int requestCode) {
        // What the refusal queued runs before the right is granted, so the late OK result arrives
        // after the request was dropped. The right is then taken away again for the next step.
        host.run();
        canWrite(true);
        a.onActivityResult(requestCode, Activity.RESULT_OK, null);
        host.run();
        canWrite(false);
    }

    @Test
    public void storagePermissionIsRequestedAndOnlyTheGrantSetsTheSound() {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        pick(3, 2);
        // Here the request code is 3 for the alarm and, below, 1 for the ringtone. A denial sets
        // no alarm.
        answer(3, PERMISSION_DENIED);
        assertNull(title(TYPE_ALARM));
        pick(3, 2);
        answer(3, PERMISSION_GRANTED);
        assertEquals("Bell", title(TYPE_ALARM));
        // When the system asks for it, the rationale comes first; its positive button requests.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(1, 0);
        // While the rationale shows, nothing has yet been started for a result.
        assertNull(sa.peekNextStartedActivityForResult());
        rationale(R.string.file_save_permission_request).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        answer(1, PERMISSION_GRANTED);
        assertEquals("Chime", title(TYPE_RINGTONE));
    }

    /** The system's permission screen was asked for storage with that code, and answers. */
    private void answer(int requestCode, int result) {
        String[] perms = {WRITE_EXTERNAL_STORAGE};
        assertEquals(requestCode, sa.getLastRequestedPermission().requestCode);
        assertArrayEquals(perms, sa.getLastRequestedPermission().requestedPermissions);
        // The answer comes back as the result of the activity that the request started, carrying
        // the names and results arrays.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.run();
    }

    @Test
    public void refusalsAreToldAndStartNothing() {
        // A single live-stream item replaces the list, so row 0 is that stream and row 5 lies
        // outside the list.
        load(item(null, null, null, null, "http://127.0.0.1/live", AudioItem.Type.LIVE_STREAM));
        pick(2, 0);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Groups 2 and 4 both answer an index beyond the list with the same toast.
        pick(2, 5);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        pick(4, 5);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // Read-only storage refuses the alarm before any copy is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        load(item("Song", null, null, null, "chime.wav", AudioItem.Type.ASSET));
        // Without a phone, the context menu leaves out the ringtone group, and a group-1 item
        // given anyway is refused with a toast.
        assertNull(menu(0, 1));
        pick(1, 0);
        assertEquals("This device has no phone: no ringtone can be set", ShadowToast.getTextOfLatestToast());
        // None of these refusals inserted a media row or started an activity.
        assertTrue(FakeMedia.rows.isEmpty());
        assertNull(sa.getNextStartedActivity());
    }

    @Test
    public void shareSendsTheListeningText() {
        a.onContextItemSelected(menu(1, 4));
        Intent send = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Beep", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listeningTextRules() {
        String link = "https://127.0.0.1/song.mp3";
        load(item("Song", "Artist", "Album", "2001", "a.wav", AudioItem.Type.ASSET),
                item("Song", null, "Album", "", "a.wav", AudioItem.Type.ASSET),
                item("Song", "", null, "2001", "a.wav", AudioItem.Type.ASSET),
                item("Song", "Artist", null, null, link, AudioItem.Type.URL),
                item("", "Artist", "Album", "2001", "a.wav", AudioItem.Type.ASSET),
                item(null, null, null, null, link, AudioItem.Type.URL),
                item(null, "Artist", null, null, null, AudioItem.Type.FILE));
        // Each text is the title followed, in brackets, by whichever of artist, album and year are
        // neither null nor empty, joined by ", ". A URL item adds its link after a space. An empty
        // or null title gives the uri alone, "a.wav" or the link, and with neither title nor uri
        // "iRingtone X" stands.
        String[] expected = {"Song (Artist, Album, 2001)", "Song (Album)", "Song (2001)", "Song (Artist) " + link,
                "a.wav", link, "iRingtone X"};
        for (int i = 0; i < expected.length; i++) {
            // Group 4 shares, and the row index serves as the item id.
            pick(4, i);
            assertEquals("Listening to " + expected[i], sa.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The item of that group in the real context menu of the row, or null. */
    private MenuItem menu(int pos, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, pos);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int group, int pos) {
        // A bare RoboMenuItem, whose id is the row and whose group picks the action, skips the
        // menu, so groups the menu would leave out can still be tried.
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.run();
    }

    private AlertDialog rationale(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and carry the expected message, so a wrong rationale
        // fails here.
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void canWrite(boolean yes) {
        // The write-settings right follows this app-op mode for the test's uid and package:
        // allowed when yes, errored otherwise.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store row that is the device's default of the type, and its title. */
    private ContentValues row(int type) {
        // The type's default uri, as RingtoneManager reports it, keys the FakeMedia map. No
        // default, or a uri not in the map, gives null.
        return FakeMedia.rows.get(RingtoneManager.getActualDefaultRingtoneUri(a, type));
    }

    private String title(int type) {
        ContentValues row = row(type);
        return row != null ? row.getAsString(MediaStore.MediaColumns.TITLE) : null;
    }

    private static AudioItem item(String title, String artist, String album, String year, String uri, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.title = title;
        b.artist = artist;
        b.album = album;
        b.year = year;
        b.uri = uri;
        b.type = type;
        return b.build();
    }

    /** Hands the activity a list the way the playlist manager does. */
    private void load(AudioItem... items) {
        Playlist.Builder b = new Playlist.Builder("Audio432476/playlist_test", null);
        // The items are set on the builder directly, without addTracks.
        b.items = Arrays.asList(items);
        Audio432476_PlaylistManager.setCurrentPlaylist(b.build());
        // The broadcast carries CATEGORY_DEFAULT, and host.run() then lets the activity take up
        // the new list.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(Audio432476_PlaylistManager.PLAYLIST_LOADED_BROADCAST).addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }
}
