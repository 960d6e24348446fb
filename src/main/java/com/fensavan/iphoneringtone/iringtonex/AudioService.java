/*
 * Responds to start intents whose actions are PLAY, PAUSE, STOP, PREV and NEXT and to binding, and
 * sends every change out as local broadcasts. play() releases any earlier player and creates a new
 * MediaPlayer for the chosen item: assets are opened from the playlist folder, and other items are
 * opened from the uri string. Local items are prepared and started at once; URL and live stream
 * items are prepared asynchronously and started by onPrepared. Each state change passes through
 * setState, which broadcasts the state name. A play request for a playlist that is not held yet
 * waits until onPlaylistLoaded or onPlaylistExpanded hands that list to every running instance on
 * the main thread.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the current item of its playlist with the platform MediaPlayer and reports its state
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    static final String PACKAGE_NAME = "com.fensavan.iphoneringtone.iringtonex";

    public static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    public static final String STATE_CHANGED_BROADCAST = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED_BROADCAST = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED_BROADCAST = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    public static final String ERROR_BROADCAST = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * getServiceState returns the ordinal, so the order is part of the interface: STOPPED 0,
     * PREPARING 1, PLAYING 2, PAUSED 3.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    public interface MetadataCallback {
        void metadataAvailable(AudioItem item, TrackMetadata metadata);
    }

    /** Running instances, touched on the main thread only. */
    private static final List<AudioService> running = new ArrayList<AudioService>();

    public int startMode;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.STOPPED;
    /**
     * -1 while no track is loaded; releasePlayer resets it together with playingItem and
     * streaming.
     */
    private int playingIndex = -1;
    private AudioItem playingItem;
    private boolean streaming;
    private boolean skipSilence;
    /**
     * Taken from each start or bind intent, keeping the previous value when the extra is absent,
     * and sent with every state broadcast.
     */
    private int playerType;

    /** A play request waiting for the playlist with this id to be loaded. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Every action name derives from this prefix, for example PACKAGE_NAME + ".audio.action.PLAY".
     */
    protected String getActionPrefix() {
        return PACKAGE_NAME + ".audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // handOn finds the instances to give loaded playlists to through this list.
        running.add(this);
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                move(false);
            } else if (getNextAction().equals(action)) {
                move(true);
            }
        }

        // The system does not recreate the service after killing it, so playback does not restart
        // by itself.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // With no playlist and no index, -1 is passed on, and play() then returns at its
        // null-playlist check.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // A list already held by the manager with the same id is used at once, with no load
            // round trip.
            Playlist current = Audio432476_PlaylistManager.getCurrentPlaylist();

            if (current != null && id.equals(current.id)) {
                playlist = current;
            } else {
                // Ask for the list and play once onPlaylistLoaded/onPlaylistExpanded hands it on
                pendingPlaylistId = id;
                pendingTrackIndex = index;

                // Without a load intent the request just waits until a playlist with this id is
                // handed on.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The pending id stays set, so a later hand-off of that list still starts
                        // playback.
                        broadcastError(e.toString());
                    }
                }
                return;
            }
        }

        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Resumes from the paused position only for the same index and uri; for example, paused on
        // index 2, a PLAY for index 3 releases the player and loads from the start.
        if (state == State.PAUSED && player != null && index == playingIndex && AudioItem.same(item, playingItem)) {
            player.start();
            setState(State.PLAYING);
            return;
        }

        // Must come before the fields are set, because releasePlayer clears playingIndex,
        // playingItem and streaming.
        releasePlayer();
        playlist.setCurrentIndex(index);
        playingIndex = index;
        playingItem = item;
        streaming = item.type == AudioItem.Type.URL || item.type == AudioItem.Type.LIVE_STREAM;

        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.type == AudioItem.Type.ASSET) {
                String folder = playlist.folder;
                // A folder of "tones" and a uri of "a.mp3" give the asset "tones/a.mp3"; with a
                // null or empty folder the uri alone is used.
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);

                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            // Sent before preparing, so listeners see the new track while the state is still
            // PREPARING.
            broadcast(new Intent(TRACK_CHANGED_BROADCAST));
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST));
            broadcast(new Intent(POSITION_CHANGED_BROADCAST).putExtra(EXTRA_SEEK_POSITION, 0));

            if (streaming) {
                player.setOnPreparedListener(this);
                setState(State.PREPARING);
                player.prepareAsync();
            } else {
                // The synchronous prepare blocks the calling thread until the local item is ready.
                player.prepare();
                player.start();
                setState(State.PLAYING);
            }
        } catch (IOException | RuntimeException e) {
            // The player is released and STOPPED is reported before the error message goes out.
            halt();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // A PREPARING stream cannot be paused; the request is ignored.
        if (state == State.PLAYING && player != null) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    /** Moves the playlist's index and plays the new track if one was playing. */
    private void move(boolean forward) {
        if (playlist == null) {
            return;
        }

        // PREPARING counts as playing, so skipping while a stream buffers loads the new track.
        boolean wasPlaying = state == State.PLAYING || state == State.PREPARING;
        boolean moved = forward ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous();

        if (moved) {
            if (wasPlaying) {
                play(playlist.getCurrentIndex());
            } else if (state == State.PAUSED) {
                // A paused player still holds the old track, so it is released; when stopped, only
                // the playlist index moves.
                halt();
            }
        }
    }

    public void stop() {
        // Cleared so a playlist that arrives later does not start playback after the stop.
        pendingPlaylistId = null;
        halt();
        stopSelf();
    }

    /** Releases the player and reports the stopped state. */
    private void halt() {
        releasePlayer();

        // The guard stops repeated halts from sending the same broadcasts again.
        if (state != State.STOPPED) {
            setState(State.STOPPED);
            broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST));
            broadcast(new Intent(POSITION_CHANGED_BROADCAST).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        playingIndex = -1;
        playingItem = null;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from players that a later play() already replaced, and streams that
        // were halted while preparing.
        if (mp == player && state == State.PREPARING) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        // ONE_TRACK replays the same index; otherwise the playlist advances, and at its end the
        // whole service stops.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            play(playingIndex);
        } else if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Captured first, because halt() clears playingItem.
        AudioItem item = playingItem;

        halt();
        broadcastError("Unable to play " + (item != null ? item.uri : "") + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State state) {
        this.state = state;

        Intent intent = new Intent(STATE_CHANGED_BROADCAST);

        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(ERROR_BROADCAST).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setSkipSilence(boolean skipSilence) {
        this.skipSilence = skipSilence;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return streaming && state != State.STOPPED;
    }

    /** Playback position in ms, -1 when nothing is loaded. */
    public int getPosition() {
        // Is -1 while PREPARING, when the player exists but no position is reported.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /** The item loaded in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return state != State.STOPPED ? playingItem : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasActiveTrack() {
        return (state == State.PLAYING || state == State.PAUSED) && getCurrentItem() != null;
    }

    public String getNowPlayingTitle() {
        AudioItem item = getCurrentItem();

        // Falls back to the no_track string when stopped or when the title is null or empty.
        return item != null && item.title != null && item.title.length() > 0 ? item.title : getString(R.string.no_track);
    }

    public int getServiceState() {
        return state.ordinal();
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOn(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /** Called from the playlist manager's worker thread: the hand-off runs on the main thread. */
    private static void handOn(final Playlist playlist) {
        if (playlist == null) {
            return;
        }

        // Posting to the main looper keeps every use of running on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    service.receivePlaylist(playlist);
                }
            }
        });
    }

    private void receivePlaylist(Playlist loaded) {
        // A waiting request takes precedence: the loaded list replaces the held one and the stored
        // index plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.matches(playlist)) {
            int index = playlist.getCurrentIndex();

            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }

            playlist = loaded;
        }
    }
}
