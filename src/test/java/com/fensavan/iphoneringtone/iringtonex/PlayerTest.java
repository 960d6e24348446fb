/*
 * Drives Audio432476 and its SoundboardService through rows, buttons, menus, context groups and
 * service intents, then reads back the service's state and current item. Each helper performs one
 * action and then calls host.run(), so the check after it sees the result. now() condenses the
 * service into a string such as "PLAYING Beep". The list shows Chime, Beep and Bell at rows 0 to
 * 2, so the track names in the checks stand for positions. Tone ends are reached with
 * host.play(END), which runs 100 ms past a tone's length.
 */
package com.fensavan.iphoneringtone.iringtonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: playing tones through the launched Audio432476 and its SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final int END = Host.TONE_MILLIS + 100;
    private Host host;
    private ActivityController<Audio432476> c;
    private Audio432476 a;

    @Before
    public void setUp() {
        host = new Host();
        open(null);
    }

    private void open(Intent intent) {
        c = Robolectric.buildActivity(Audio432476.class, intent).setup();
        a = c.get();
        host.run();
    }

    private AudioService svc() {
        return host.service(SoundboardService.class);
    }

    /** "PLAYING Beep", "PAUSED Beep", "STOPPED". */
    private String now() {
        AudioItem item = svc().getCurrentItem();
        // getServiceState() is read as an ordinal of AudioService.State, so the enum order must
        // match the numbers the service reports. Without a current item, only the state is shown.
        return AudioService.State.values()[svc().getServiceState()] + (item != null ? " " + item.title : "");
    }

    private View row(int i) {
        return Host.list(a).getChildAt(i);
    }

    private boolean lit(int i) {
        // Rows are painted with a ColorDrawable, and a colour of 0 marks a row that is not lit.
        return ((ColorDrawable) row(i).getBackground()).getColor() != 0;
    }

    private void tap(int i) {
        row(i).performClick();
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void context(int group, int index) {
        // The item id carries the row index and the group id picks the action, which is the pair
        // onContextItemSelected receives from a long-press menu.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.run();
    }

    private void send(String action, int index) {
        // Explicit intents to the service carry the action string the service itself reports, plus
        // the row index in EXTRA_TRACK_INDEX.
        host.app.startService(new Intent(action, null, host.app, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.run();
    }

    private String share() {
        menu(R.id.share);
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tapRowPlaysItsTone() {
        tap(1);
        assertEquals("PLAYING Beep", now());
        assertTrue(lit(1) && !lit(0));
    }

    @Test
    public void buttons() {
        tap(1);
        click(R.id.next);
        assertEquals("PLAYING Bell", now());
        click(R.id.prev);
        // Beep plays for 200 ms before the pause, so the later position check can tell a resume
        // from a restart.
        host.play(200);
        click(R.id.pause);
        assertEquals("PAUSED Beep", now());
        click(R.id.play);
        assertEquals("PLAYING Beep", now());
        assertTrue(svc().getPosition() >= 200); // resumed, not restarted
        click(R.id.stop);
        assertEquals("STOPPED", now());
        // The service holds another list: next only moves ours.
        svc().setPlaylist(new Playlist.Builder("other", null).build());
        click(R.id.next);
        assertEquals("STOPPED", now());
        assertTrue(lit(2) && !lit(1));
        // No list yet: the load is not run.
        Audio432476 bare = Robolectric.buildActivity(Audio432476.class).setup().get();
        bare.findViewById(R.id.next).performClick();
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatMode() {
        // Each click on the repeat indicator moves one step through current song, all songs and
        // off, as the three toasts show.
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        Menu options = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        // The menu choice is stored under REPEAT_MODE, as the enum's name, in preferences named
        // after the package plus ".SoundBoardActivity".
        assertEquals("ALL_TRACKS", a.getSharedPreferences(a.getPackageName() + ".SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The next start reads it back and the service follows it: after the last tone, the first.
        c.pause().stop().destroy();
        open(null);
        // Bell is the last row, so under ALL_TRACKS its end wraps to Chime at row 0.
        tap(2);
        host.play(END);
        assertEquals("PLAYING Chime", now());
    }

    @Test
    public void shuffleMode() {
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // After the menu turns shuffle on, a single indicator click gives the off toast, so the
        // menu and the indicator share one setting.
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenu() {
        // With no track yet, the share text falls back to the app name.
        assertEquals("Listening to " + a.getString(R.string.app_name), share());
        tap(1);
        assertEquals("Listening to Beep", share());
        menu(R.id.stop);
        assertEquals("STOPPED", now());
        click(R.id.next); // stopped: only the current row moves
        // While stopped, next moved the current row from Beep to Bell, so the share names Bell,
        // yet there is still no current track to go to.
        assertEquals("Listening to Bell", share());
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtra() {
        // The AutoPlayTrack extra starts row 2 as soon as the activity opens.
        open(new Intent(host.app, Audio432476.class).putExtra("AutoPlayTrack", 2));
        assertEquals("PLAYING Bell", now());
    }

    @Test
    public void leavingStopsRotationKeepsPlaying() {
        tap(0);
        c.userLeaving(); // home
        // Leaving through home asks the service to stop with an intent that carries its stop
        // action. That intent only takes effect at host.run().
        assertEquals(svc().getStopAction(), shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        assertEquals("STOPPED", now());
        tap(0);
        c.pause();
        assertEquals(svc().getStopAction(), shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        assertEquals("STOPPED", now());
        c.resume();
        tap(0);
        // Rotating and then recreating sends no stop, so Chime, tapped before, still plays in the
        // new activity.
        shadowOf(((WindowManager) a.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        c.recreate();
        a = c.get();
        host.run();
        assertEquals("PLAYING Chime", now());
    }

    @Test
    public void contextGroups() {
        // Group 14 plays the given row. Group 16 pauses only when its row is the current one.
        // Group 15 plays its row. Group 17 stops only for the current row.
        context(14, 1);
        assertEquals("PLAYING Beep", now());
        context(16, 0); // not the current row
        assertEquals("PLAYING Beep", now());
        context(16, 1);
        assertEquals("PAUSED Beep", now());
        context(15, 2);
        assertEquals("PLAYING Bell", now());
        context(17, 0);
        assertEquals("PLAYING Bell", now());
        context(17, 2);
        assertEquals("STOPPED", now());
    }

    @Test
    public void serviceRules() {
        // End of a tone: off goes on and stops after the last, one track repeats, all wraps.
        tap(1);
        host.play(END);
        assertEquals("PLAYING Bell", now());
        host.play(END);
        assertEquals("STOPPED", now());
        // Under single repeat, Beep restarts itself at its end. Under all tracks it then moves on
        // to Bell, and Bell, the last, wraps to Chime.
        menu(R.id.repeat_mode_single);
        tap(1);
        host.play(END);
        assertEquals("PLAYING Beep", now());
        menu(R.id.repeat_mode_all);
        host.play(END);
        assertEquals("PLAYING Bell", now());
        host.play(END);
        assertEquals("PLAYING Chime", now());
        // Previous at the first, next at the last: wrap with all tracks, stay otherwise.
        send(svc().getPrevAction(), 0);
        assertEquals("PLAYING Bell", now());
        send(svc().getNextAction(), 0);
        assertEquals("PLAYING Chime", now());
        menu(R.id.repeat_mode_off);
        send(svc().getPrevAction(), 0);
        // With repeat off, previous at row 0 keeps Chime, and next at the last row keeps Bell.
        assertEquals("PLAYING Chime", now());
        tap(2);
        send(svc().getNextAction(), 0);
        assertEquals("PLAYING Bell", now());
        // An index outside the list plays nothing and leaves what plays.
        send(svc().getPlayAction(), 3);
        assertEquals("PLAYING Bell", now());
        send(svc().getStopAction(), 0);
        // Once the service is stopped, an index of -1 leaves it stopped.
        send(svc().getPlayAction(), -1);
        assertEquals("STOPPED", now());
    }
}
