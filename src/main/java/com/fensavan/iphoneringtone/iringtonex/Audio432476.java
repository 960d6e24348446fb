/*
 * Runs a soundboard screen that lists audio tracks and drives a separate audio service that plays
 * them. The playlist is either built on the spot from four parallel string-array resources or,
 * when it is expandable, loaded, expanded and saved through the Audio432476_PlaylistManager
 * service, whose results come back as local broadcasts. onStart binds the soundboard service and
 * the audio cache service and registers the receivers, and onStop undoes all of it; the two
 * ServiceConnection callbacks finish the playlist hand-off and any pending autoplay once a service
 * is connected. Controls, option items and a per-track context menu send play, pause, stop,
 * download and cache intents to those services, and they also start the ringtone flow, which
 * passes through the write-settings and storage-permission checks. A background CacheStateUpdater
 * brings each track's cache entry in line with the files on storage and with what the player is
 * doing, then redraws the list.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class Audio432476 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches it, and it is kept apart from the codes 1 to 3 that the
     * storage-permission requests use.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Only one service for audio playing programs. */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when the field is
     * null, and onStop unregisters it and sets it back to null. The ringtone and playlist
     * receivers below follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;

    /** We are connected to the audio cache service. */
    private boolean cacheBound;

    /**
     * Set when cacheConnection connects. CacheStateUpdater reads it on a background thread, so it
     * is shared between the UI thread and that task.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver mPlaylistReceiver;

    private LocalBroadcastManager m_LocalBroadcastManager;

    /**
     * The cache check that is currently running, if any. updateCacheStatus cancels it before
     * starting a new one, and onStop cancels it and clears the field.
     */
    private CacheStateUpdater cacheStateUpdater;

    /**
     * Inflated once by prepareTrackInfoDialog and reused each time the track info dialog is built
     * or refreshed.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState writes it, onCreate restores it
     * with a default of 0, updateTrackInfoViews applies it, and showTrackInfo resets it to 0 when
     * new info arrives.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are filled by setTrackInfo, survive recreation through the saved
     * state, and are shown by updateTrackInfoViews, which hides any section whose string is null
     * or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /** The item whose track info is being fetched. */
    AudioItem pendingTrackItem;

    /** Fetches track info for the track info dialog. */
    MetadataTask metadataTask;

    /** The last HTML we got from station metadata. */
    volatile String lastHtml;

    /**
     * When true, the playlist comes from the playlist manager service instead of the resource
     * arrays, the refresh action is offered, and onStop asks the manager to save the playlist.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the service and the playlist are ready. onCreate
     * clears it, and it is cleared again once it has been acted on.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onUserLeaveHint and onDestroy leave playback running.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null until the menu is created, and stays null when the refresh
     * action has been removed from the menu.
     */
    private MenuItem refreshItem;

    /**
     * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * sees it and shows the progress then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu; otherwise onCreateOptionsMenu removes
     * it. It is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo opens the track info dialog until its OK button or a
     * cancel clears it. It is saved so the dialog's state can be restored.
     */
    boolean showingTrackInfo;

    /**
     * Can be replaced by the service's own instance when the two match, or by the manager's
     * playlist when a load or expand finishes. Index changes then act on whichever object is
     * current.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusObserver pendingLoadTask;

    private SeekBar progressBar;

    private TextView timeCurrentView;

    /**
     * The title and time views are looked up lazily on first use. This one is set back to null in
     * onStop and after playTrack, so the next setStatusText looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Updated by onToolbarSwatchReady only when a real color is delivered (not -1).
     */
    private int m_toolbarColor;

    /**
     * Last status message shown in the title view. It is kept in the saved state so onCreate can
     * show it again.
     */
    private String statusText;

    // Appearance theme color
    int m_themeColor = -1;

    // Menu item tracking
    private int pendingRequestCode = -1;

    // The ID of the menu item that was selected
    private int pendingItemId = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Kept as a member so repeated messages replace each other
    private Toast toast = null;

    /** We are connected to the audio service. */
    private boolean audioBound = false;

    /**
     * Set when a bind to the audio service is issued, so onStart does not bind twice while the
     * first bind is still waiting to connect. It is reset when onStop unbinds.
     */
    private boolean bindRequested = false;

    /** Whether ringtone menu option is enabled. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether notification menu option is enabled. */
    private boolean notificationMenuEnabled = true;

    /** Whether alarm menu option is enabled. */
    private boolean alarmMenuEnabled = true;

    /** Whether share menu option is enabled. */
    private boolean shareMenuEnabled = true;

    /** Whether share action menu option is enabled. */
    private boolean shareActionEnabled = true;

    /** For blinking timer while streaming. */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the UI thread. Metadata callbacks use it
     * to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // What our rotation is
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra. -1 means no track was passed; it is set
     * back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * When the soundboard service connects, this decides which playlist the service and the
     * activity will share, refreshes the cache state and then performs any autoplay that was
     * waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() returns it. The cast
            // assumes the bound service returns this binder type.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            audioBound = true;

            updateControls();

            // Initial audio service playlist setup
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when it matches ours. If it does
                // not match, the service keeps playing its own list untouched; if the service has
                // no playlist or an empty one, ours is handed over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // After this assignment the activity and the service hold the same
                        // Playlist object, so a current-index change made by either side is seen
                        // by the other.
                        playlist = servicePlaylist;
                        audioService.startMode = 1;
                        // updateCacheStatus starts a cache check and returns false, so
                        // skip-silence is switched off here.
                        audioService.setSkipSilence(updateCacheStatus());
                        updateCacheStatus();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If there is no current playlist ours becomes the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startMode = 1;
                    audioService.setSkipSilence(updateCacheStatus());
                }

                updateCacheStatus();

                // A passed track wins over a pending autoplay
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * When the cache service connects, this points it at the shared cache file, asks a loader to
     * merge this activity's own cache file into it, and then refreshes the cache state of the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            AudioCacheService cache = cacheService;
            String baseFilename = "audio_cache.dat";

            if (baseFilename.length() > 0) {
                // Three cases. If no cache map is loaded, the base file is selected with false. If
                // a map is loaded but no file name is held, it is selected with true. If a
                // different file is current, that file is saved and closed before switching. When
                // the base file is already current, nothing is done.
                if (cache.cacheMap != null) {
                    if (!baseFilename.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null || cache.currentFilename.length() <= 0) {
                            // No filename in memory yet
                            cache.selectFile(baseFilename, true);
                        } else {
                            // Save to the current file, then switch to the base file
                            cache.saveFile(cache.currentFilename);

                            cache.closeCache(cache.currentFilename);
                            cache.selectFile(baseFilename, false);
                        }
                    }
                } else {
                    cache.selectFile(baseFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityFilename = "Audio432476_cache.dat";

            // The merge is started only when the activity's file is not already loaded as a cache
            // map and is not the current file. This keeps it from being merged again while it is
            // in use.
            if (activityFilename.length() > 0 && AudioCacheService.getCacheMap(activityFilename) == null
                    && !activityFilename.equals(cache.currentFilename)) {
                // The loader is started from the cache service's context, and the MERGE_AND_DELETE
                // extra is set to true.
                Intent startServiceIntent = new Intent(cache, AudioCacheLoader.class);

                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FILENAME", activityFilename);
                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.MERGE_AND_DELETE", true);
                cache.startService(startServiceIntent);
            }

            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoadTask = null;
            updateCacheStatus();
        }
    };

    /**
     * Each tick of the blink timer applies the current blinkVisible value to the time view and
     * then flips it. Example: with false, the first tick hides the time and the next tick shows it
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the progress bar and the elapsed time from the service. While playback continues
     * it reposts itself every 1000 ms; once playback stops it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position. The bar is still set to
                    // -1, and the time reads "0:00" instead of a formatted value.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the progress bar ties the next update to that view, and nothing
                    // new is queued when playback is paused or stopped.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio432476.this.progressUpdater, 1000L);
                    }

                    return;
                }

                updateControls();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared helper, which decides reachability for this
        // activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Define any parents that reference this activity
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio432476_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int localVibrantSwatchRes) {
        // -1 means the swatch gave no color, and the previous toolbar color is kept.
        if (vibrantColor != -1) {
            m_toolbarColor = vibrantColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, restores dialog, metadata and menu state from a saved bundle, and
        // then either asks the playlist manager for a playlist or builds one directly from
        // resources. Binding to the services waits until onStart.
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart and onStop register and unregister all three receivers
        // through it.
        m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio432476_activity_title);

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks an unresolved theme color, so it is read from the theme only once per instance.
        if (m_themeColor == -1) {
            m_themeColor = ThemeUtils.getThemeColor(this);
        }

        // True when a track info dialog or a pending metadata fetch is being restored. It selects
        // the cache age passed to loadPlaylistFromCache further down.
        boolean startProgress;
        if (savedInstanceState != null) {
            startProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startProgress;
            // The saved keys must match those written in onSaveInstanceState. A key that is
            // missing comes back null, false or 0.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was destroyed counts as restoring
            // progress, even when no dialog was showing.
            if (pendingTrackItem != null) {
                startProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the restored status message again in the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            startProgress = false;
        }

        // Get parameters from the caller
        Intent starter = getIntent();

        // -1 is the default, which means no track was requested by the caller.
        if (starter != null) {
            autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);

            starter.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is still loading or expanding, no new request is made, because its
        // broadcast will deliver the playlist. Otherwise an expandable playlist is requested from
        // the cache, and a plain one is built right here.
        if (!Audio432476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !startProgress) {
                    loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS); // Accept a playlist up to a day old
                } else {
                    // While a track info dialog or fetch is being restored, 0 is passed as the
                    // maximum age instead of 86,400,000 ms (one day).
                    loadPlaylistFromCache(0L);
                }
            } else {
                // Builds the playlist from the four resource arrays. Entry i of files, titles,
                // descriptions and types together describe track i.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.path = "Audio432476/playlist_858608_699030_432476";
                playlistBuilder.state = Playlist.Builder.State.STARTED;

                Resources res = getResources();

                String[] files = res.getStringArray(R.array.Audio432476_track_files);
                String[] titles = res.getStringArray(R.array.Audio432476_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio432476_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio432476_track_types);

                playlistBuilder.items = null;
                playlistBuilder.state = Playlist.Builder.State.STARTED;

                // The label lets the cancellation check leave the loop and also skip the timestamp
                // and FINISHED steps. If the arrays do not line up (for example 3 files but 2
                // titles), items stays null but the build is still stamped FINISHED.
                build:
                {
                    // Create the list of AudioItems when all arrays line up
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == trackTypes.length) {
                        playlistBuilder.items = new ArrayList<AudioItem>(files.length);

                        for (int i = 0, fl = files.length; i < fl; ++i) {
                            if (playlistBuilder.state == Playlist.Builder.State.CANCELLED) {
                                // Building was stopped; the playlist is left unfinished
                                break build;
                            }

                            // Enum valueOf throws IllegalArgumentException when a type string is
                            // not exactly the name of an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);

                            AudioItem.Builder itemBuilder = new AudioItem.Builder();

                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = trackType;

                            AudioItem item = itemBuilder.build();

                            playlistBuilder.items.add(item);
                        }
                    }

                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.state = Playlist.Builder.State.FINISHED;
                }

                playlistBuilder.type = Playlist.Type.MANUAL;
                // The modes are read before the playlist field is set. Shuffle therefore comes
                // from the service or falls back to SEQUENTIAL, and repeat comes from the saved
                // preferences.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                // Installs or updates the adapter and restores the saved scroll position; the
                // autoplay part waits until the service is bound.
                refreshAdapter();
            }
        } else {
            // When state was saved, these flags were already restored above, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress is shown while an expand is still running; the EXPANDED
            // broadcast hides it again.
            if (Audio432476_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The starting rotation is stored so onPause can tell a rotation apart from the activity
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    private static String getEventKey() {
        // Gives "soundboard_event" as the analytics event key.
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds to both services and registers the three local receivers. The null and flag checks
        // keep each step from running twice when onStart repeats before onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the time between the bind call and onServiceConnected, when
        // audioBound is still false.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.soundboard.action.START", null, this,
                    SoundboardService.class);
            bindIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if it is not already running. The playlist
            // hand-off happens later, in audioConnection.
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound by its own action; cacheConnection selects the shared cache
        // file once it connects.
        if (!cacheBound) {
            bindService(new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts. AudioServiceReceiver ignores them unless the service is playing this
            // activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (mPlaylistReceiver == null) {
            // Listens for the loaded, not-loaded, saved, expanded and error replies that the
            // playlist manager sends for this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistReceiver = new PlaylistManagerReceiver();

            if (mPlaylistReceiver != null) {
                m_LocalBroadcastManager.registerReceiver(mPlaylistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // While the activity was stopped, the manager may have finished expanding or saving. Its
        // status is checked here because the receiver was unregistered in the meantime.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Maybe the manager finished expanding or saved the file meanwhile
            PlaylistStatus status = Audio432476_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expand request, whose broadcast will deliver the playlist.
            // SAVED reloads the file from the cache with the one-day age limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // If playback is running and the rotation is unchanged, the activity is leaving the
        // screen, so a stop is sent to the service. On a rotation the rotation differs and
        // playback continues. The scroll position is saved in both cases.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int currentRotation = display.getRotation();

                if (rotation == currentRotation) {
                    // Not rotating, so the activity is going to the background
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            }
        }

        savePosition();

        // Cleared so that a later onDestroy that is not part of a configuration change stops
        // playback.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same ad container used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
        // A user-initiated leave, such as pressing home, stops playback unless a configuration
        // change is keeping the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startServiceIntent);
        }
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist, cancels the cache check, unbinds both services and
        // unregisters all receivers. The save happens first, while the playlist and the bindings
        // are still in place.
        super.onStop();

        // The save is skipped while the manager is still saving or expanding, so a second request
        // does not overlap a running one.
        if (playlistExpandable && !Audio432476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateUpdater != null) {
            cacheStateUpdater.cancel(true);
            cacheStateUpdater = null;
        }

        if (audioBound) {
            // bindRequested is reset as well, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (mPlaylistReceiver != null) {
            m_LocalBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // The cached title view is dropped so it is looked up again on its next use.
        trackTitleView = null;
        progressBar = null;

        // Collapses any refresh progress, because the manager's broadcasts can no longer reach
        // this activity.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Stops playback unless the activity is being destroyed for a configuration change, then
        // cancels any metadata fetch so its callback does not reach a destroyed activity.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startServiceIntent);
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The system calls this during a configuration change before onDestroy, so onDestroy sees
        // the flag and leaves playback running.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Writes the keys that onCreate reads back. The scroll offset is saved only while the
        // track info dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedState.putString("LastBad7Html", lastHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read live from the dialog's scroll view, so the position the
            // user left is the one that is restored.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand a template playlist into the full track list and to
        // save the result to the JSON file. The answer comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio432476_PlaylistManager.class);

        // Template playlist the manager expands
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.path = "Audio432476/playlist_858608_699030_432476";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template is handed over through the manager's static slot before the service starts,
        // so it is already in place when the manager reads it.
        Audio432476_PlaylistManager.setCurrentPlaylist(builder.build());

        // The same four arrays that onCreate builds from are passed by resource id, so both ways
        // of building give the same tracks.
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio432476_track_files);
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio432476_track_titles);
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio432476_track_descriptions);
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio432476_track_types);

        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.FILENAME",
                "Audio432476_playlist.json");
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startServiceIntent);

        // Shows refresh progress, or defers it until the menu exists.
        showRefreshItem();
    }

    private void refreshAdapter() {
        // Shows the current playlist in the list, scrolls to the position saved by savePosition,
        // and carries out a requested autoplay once the service is bound.
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both the click listener and the
        // context-menu listener; later calls only swap the playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // "listIndex" is written by savePosition; with nothing stored, the list starts at the
            // top (0).
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Track will have autoplay when starting from notification or widget
        if (playlist != null && audioService != null) {
            // A passed track plays only when the service is stopped, or paused on a different
            // playlist. Example: paused on this same playlist with autoPlayTrack 2, nothing is
            // played, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    // If not playing anything or playing a different list we play what was passed.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a passed track and without a pending autoplay, the method returns here
                // and the flags are left as they are.
                if (!autoPlayPending) {
                    return;
                }

                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackOrdinal) {
        // A negative ordinal means no row was hit, so nothing plays.
        if (trackOrdinal < 0) {
            return;
        }

        playTrack(trackOrdinal);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackOrdinal) {
        // Moves the playlist's current index first, then asks the service to play that index.
        // Without an adapter, an item or a bound service, only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(trackOrdinal);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        // The item is read through the adapter's playlist, which refreshAdapter keeps set to this
        // activity's playlist.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackOrdinal) : null) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 1;
            audioService.setSkipSilence(false);

            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the playlist it was just given to play.
            startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TRACK_INDEX", trackOrdinal);
            startService(startServiceIntent);

            // Dropped so setStatusText finds the title view again.
            trackTitleView = null;

            // If the service is not yet bound, it is bound with the same play intent;
            // onServiceConnected then finishes the playlist setup.
            if (!audioBound) {
                bindRequested = true;
                bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the repeat mode, stores it and shows an optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the playlist, and writes its enum name under
        // "REPEAT_MODE" in the shared preferences, where getRepeatMode reads it first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.fensavan.iphoneringtone.iringtonex.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The one Toast is created lazily and reused, so quick repeated taps update a single
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved preference first. The playlist and the service are only asked when there
        // are no preferences.
        Playlist.RepeatMode repeatMode = null;

        // First we check the saved preferences
        SharedPreferences prefs = getSharedPreferences("com.fensavan.iphoneringtone.iringtonex.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            // valueOf either returns a constant or throws, so once preferences exist the fallbacks
            // below are not reached. A stored string that is not a RepeatMode name throws
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // Then the playlist, the service after that
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets our playlist's shuffle mode and shows an optional message; false without a playlist.
     */
    private boolean applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Only the playlist's own mode changes here; the service and the preferences are left
        // untouched.
        if (playlist == null) {
            return false;
        }

        playlist.shuffleMode = shuffleMode;

        if (message != null && message.length() > 0) {
            // A new Toast is made each time, unlike the shared one in applyRepeatMode.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Unlike the repeat mode, shuffle is not kept in the preferences: it is read from the
        // playlist, then the service.
        Playlist.ShuffleMode shuffleMode;

        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Receives audio service state updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only changes to the playlist we're managing matter
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fensavan.iphoneringtone.iringtonex.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.STATE");
                intent.getIntExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYER_TYPE", 0);

                // A state change can change any row's icon, so the whole list is redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fensavan.iphoneringtone.iringtonex.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in SEEK_POSITION (0 when absent) moves the progress bar and the
                // elapsed-time text. Without a progress bar, the controls are updated instead.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.fensavan.iphoneringtone.iringtonex.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    updateControls();
                }
            } else if ("com.fensavan.iphoneringtone.iringtonex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlaying();
            } else if ("com.fensavan.iphoneringtone.iringtonex.broadcast.TRACK_CHANGED".equals(action)) {
                //
            } else if ("com.fensavan.iphoneringtone.iringtonex.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the status line; a null message is
                // ignored.
                String message = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives set ringtone service updates.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or has one matching the old playlist, so the new one may safely take
                // over the service.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio432476.this.playlist));

                // Keep our shuffle and repeat mode before replacing our playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio432476_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio432476.this.playlist = playlist;
                    Audio432476.this.playlist.repeatMode = repeatMode;
                    Audio432476.this.playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track onto the new playlist and hands the
                    // playlist to the service.
                    syncWithServicePlaylist(Audio432476.this.playlist);

                    refreshAdapter();

                    // The freshly loaded playlist is written back through the manager, which also
                    // stores it in the manager's current-playlist slot.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(Audio432476.this.playlist);
                        audioService.startMode = 1;
                    }

                    updatePlaylistInfo();
                    updateControls();
                    updateCacheStatus();
                }
            } else if ("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // At this point we have a template and need to get a full list
                expandPlaylist();
            } else if ("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, except that no save is requested;
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio432476.this.playlist));

                // Keep our shuffle and repeat mode before replacing our playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio432476_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio432476.this.playlist = playlist;
                    Audio432476.this.playlist.repeatMode = repeatMode;
                    Audio432476.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio432476.this.playlist);

                    refreshAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(Audio432476.this.playlist);
                        audioService.startMode = 1;
                    }

                    updateCacheStatus();
                }

                // The refresh progress is hidden even when the manager returned no playlist, so it
                // does not keep spinning.
                hideRefreshItem();
            } else if ("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; valueOf throws if the extra is not one of
                // its constants.
                String contentStatus = intent.getStringExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.STATUS");

                if (contentStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(contentStatus);

                    // Only ERROR_EXPANDING changes the screen: it stops the refresh progress. Save
                    // and load errors are returned without any change.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheStateUpdater extends AsyncTask {
        /**
         * Set by updateCacheStatus before execute; fields of the activity are read through it from
         * the background thread.
         */
        Audio432476 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changeMade = false;

            if (playlist != null && activity.cacheService != null) {
                // The files can be checked only when storage is mounted, either read-write or
                // read-only.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean connected = ConnectionChecker.isConnected();

                // With the audio service bound, both the file state and the player state are
                // checked. The else branch, for no service, checks only the files.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no track here counts as current.
                    AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changeMade = false;

                    // Checking isCancelled on every pass lets a newer check, or onStop, end this
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String originalUrl = item.uri;

                        // An item is current when both URIs are present and match after
                        // normalizeUri, ignoring case.
                        boolean isCurrent = current != null && item.uri != null && current.uri != null
                                ? AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri)) : false;

                        if (activity.cacheService.hasEntry(originalUrl)) {
                            CacheItem cache = activity.cacheService.getCacheItem(originalUrl);

                            // A cached flag with no file behind it is cleared. A DOWNLOADED entry
                            // gets the flag if its file exists, and is set back to NONE if it does
                            // not.
                            if (cache.cached) {
                                if (!(externalStorageAvailable && activity.cachedFileExists(cache.fileName))) {
                                    // The file is gone, so the item is no longer cached
                                    activity.cacheService.setFlag(originalUrl, false);
                                    changeMade = true;
                                }
                            } else if (cache.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorageAvailable && activity.cachedFileExists(cache.fileName)) {
                                    activity.cacheService.setFlag(originalUrl, true);
                                } else {
                                    // No file means the memory cache is bogus
                                    activity.cacheService.setStatus(originalUrl, CacheItem.Status.NONE);
                                }

                                changeMade = true;
                            }

                            CacheItem.Status sourceStatus = cache.status;

                            // While online, entries still QUEUED are requested again, but only
                            // when the item can be cached and is not a live stream.
                            if (connected && sourceStatus == CacheItem.Status.QUEUED) {
                                // Re-queue, but never a live stream
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((sourceStatus == CacheItem.Status.PLAYING || sourceStatus == CacheItem.Status.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(originalUrl, CacheItem.Status.STOPPED);

                                changeMade = true;
                            }
                        }

                        // Set current state of player item
                        if (playingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(originalUrl, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(originalUrl, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                activity.cacheService.setStatus(originalUrl, CacheItem.Status.PAUSED);
                            }

                            changeMade = true;
                        }
                    }
                } else {
                    // Without the service, only the cached flag and DOWNLOADED status are
                    // reconciled with the files, using the same rules as above.
                    int count = activity.playlist.size();
                    changeMade = false;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String originalUrl = item.uri;

                        if (activity.cacheService.hasEntry(originalUrl)) {
                            CacheItem cache = activity.cacheService.getCacheItem(originalUrl);

                            if (cache.cached) {
                                if (externalStorageAvailable && activity.cachedFileExists(cache.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setFlag(originalUrl, false);
                            } else {
                                if (cache.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (externalStorageAvailable && activity.cachedFileExists(cache.fileName)) {
                                    activity.cacheService.setFlag(originalUrl, true);
                                } else {
                                    activity.cacheService.setStatus(originalUrl, CacheItem.Status.NONE);
                                }
                            }

                            changeMade = true;
                        }
                    }
                }
            }

            return changeMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changeMade = (Boolean) result;

            // The list is redrawn only when something changed and this task was not replaced or
            // stopped in the meantime.
            if (!isCancelled() && changeMade && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a playlist exists, and the service's playlist
        // matches it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Check that we have a list and a position context
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification, alarm and share only need their
            // enabled flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index
        int itemId = item.getItemId();

        // An id of -1 means the entry is not bound to a track, so the default handling applies.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the
        // metadata fetch for pendingTrackItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        boolean done = false;

        switch (groupId) {
            // Ringtone, notification and alarm all first need permission to write system settings,
            // then storage permission. Each step keeps the group number as its request code.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    Intent actionIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Builds the share text from the track's details, falling back on the
                            // site name when that text is empty.
                            String listeningTo = buildListeningText(audioItem);

                            if (listeningTo.length() == 0) {
                                // Fall back on site name
                                listeningTo = getString(R.string.listening_to, ThemeUtils.getSiteName(this, m_themeColor));
                            }

                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            String reason = getString(R.string.error_could_not_get_selected_item);

                            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String reason = getString(R.string.error_no_playlist);

                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                    }

                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            }
            // Download-and-play: a PendingIntent that plays this index is handed to the cache,
            // which can fire it once the download ends.
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two request codes are taken, so that this play PendingIntent and the
                        // nested load PendingIntent are not mistaken for, and do not overwrite,
                        // other PendingIntents for the same service.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio432476_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TITLE", title);
                        }

                        // The nested intent lets the play step reload this activity's playlist
                        // file through the manager.
                        Intent loadIntent = Audio432476_PlaylistManager.createLoadIntent(this, "Audio432476_playlist.json");
                        playIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // With the cache bound, the download starts directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", audioItem.uri);
                                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", true);
                                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(startServiceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Add to download queue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Queues a download for cacheable items that are not live streams, calling the
                    // cache directly when bound and sending an intent otherwise.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", audioItem.uri);
                            startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUTOPLAY", false);
                            startService(startServiceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        AudioCacheService cache = cacheService;
                        String uri = audioItem.uri;

                        if (cache.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cache.cacheMap.getStatus(uri);

                            // Only downloads that are queued or running are cancelled. The request
                            // carries the URI, the current time and the cache file in use.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.FileDownloader.action.CANCEL",
                                        null, cache.getApplicationContext(), FileDownloader.class);

                                cancelIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when this row is the current item of the
                // playlist that the service is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startMode = 1;
                    audioService.setSkipSilence(false);

                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(startServiceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startMode = 1;
                    audioService.setSkipSilence(false);

                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(startServiceIntent);
                }
                break;
            case 18:
                // Stop playing and stop the download
                if (audioService != null && playlist != null) {
                    // For the track that is playing, playback is stopped on the service itself and
                    // its download entry is stopped. For any other track, only the download entry
                    // is stopped, and only when the cache is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startMode = 1;
                        audioService.setSkipSilence(false);

                        audioService.stop();

                        if (cacheService != null) {
                            cacheService.stopEntry(playlist.getEntry(itemId), 0);
                        }

                        done = true;
                    } else if (cacheService != null) {
                        cacheService.stopEntry(playlist.getEntry(itemId), 0);

                        done = true;
                    }

                    // The list is redrawn only when something was stopped.
                    if (done) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.FROM_URI", audioItem.uri);
                            startService(startServiceIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void checkStoragePermission(int requestCode, int itemId) {
        // The request is remembered, so the dialog callbacks and onRequestPermissionsResult know
        // which action and which track to finish.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Without storage permission, a rationale is shown first when the platform asks for one;
        // otherwise the permission is requested directly. The group number (1 to 3) serves as the
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. OK requests the permission,
                                // while cancel or any other button forgets the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio432476.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already granted, the ringtone type is applied at once and the
            // pending request is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and cancel use the same listener, which tells them apart by the button id; a
        // dismissal goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingItemId. An empty grantResults, as when the request is
        // interrupted, or a denial does nothing, and the pending request is cleared in all cases.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(int requestCode, int itemId) {
        // Kept across the trip to the system settings screen, because onActivityResult continues
        // with these values.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            // Opens the write-settings screen for this package; the answer comes
                            // to onActivityResult under REQUEST_WRITE_SETTINGS.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fensavan.iphoneringtone.iringtonex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // From API level M on, this permission is checked at run time; below that, the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the pending request at once, then on the UI thread closes the progress dialog,
        // fills the info fields and opens dialog 2. Metadata callbacks may call this from a
        // background thread.
        onTrackInfoRequestFinished();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    setTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasMetadataChanged(item.uri);
                }
            });
        }
    }

    /**
     * The track info request is over: nothing is pending any more.
     */
    void onTrackInfoRequestFinished() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Makes the track info dialog's view, once.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);

            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // With no metadata, or the empty instance, only the title is shown and the stream status
        // section stays hidden.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineEnd = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Chime" with song title "Song" becomes "Chime", a blank
                // line, then "Song", using the platform's line separator.
                trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status block has five lines: online or offline depending on whether streamStatus
            // is non-zero, then current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd + getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        // Artist, album and year are cleared, so their sections are hidden; the description is
        // taken from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasMetadataChanged(String html) {
        // True only for a non-null value that differs from lastHtml. Example: with lastHtml null,
        // "x" gives true, and null gives false.
        return html != null && !html.equals(lastHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Dialog 2 shows the shared track info view, and both OK and cancel clear
                // showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
                // aborts the running fetch.
                prepareTrackInfoDialog();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlog) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlog) {
                        // Only a running fetch is cancelled and its dialog removed; with no task,
                        // the cancel just closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 refreshes its views only while it is meant to be showing. Dialog 3 starts the
        // metadata fetch for the pending track each time it is prepared.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams fetch stream metadata only when hasMetadataChanged is true;
                // otherwise the info is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasMetadataChanged(item.uri)) {
                        pendingTrackItem = item;

                        AudioService.MetadataCallback callback = new AudioService.MetadataCallback() {
                            @Override
                            public void metadataAvailable(AudioItem track, TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);

                        metadataTask = streamTask;

                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // For non-live tracks, the callback ignores the metadata it receives and
                    // passes null, so the dialog shows only the title and description.
                    final AudioService.MetadataCallback callback = new AudioService.MetadataCallback() {
                        @Override
                        public void metadataAvailable(AudioItem track, TrackMetadata metadata) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);

                        this.metadataTask = assetTask;

                        try {
                            String assetFolder = playlist.folder;
                            // Example: folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3";
                            // with a null or empty folder, "bell.mp3" is opened.
                            String filename = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + item.uri : item.uri;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);

                        this.metadataTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a status message is shown instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            setStatusText(getString(R.string.could_not_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            // The title falls back to a fixed string when empty. The artist, album, year, status
            // and description sections each show their heading, line and text only when their
            // string is non-empty, and are GONE otherwise.
            TextView textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is restored only when there is a description. The
                    // scroll is posted so it runs after the text just set has been laid out.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, permission is checked again. If it was granted and
        // a request is pending, the storage step continues; otherwise the pending request is
        // dropped. The resultCode is not used.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. The first check that fails shows a toast
        // and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String reason = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtone on devices without telephony
                        String reason = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type are passed to
                        // SetRingtoneService, which does the actual setting.
                        Intent startServiceIntent = new Intent(this, SetRingtoneService.class);

                        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(startServiceIntent);
                    }
                } else {
                    // There is no playlist item at the position associated with the menu
                    String reason = getString(R.string.error_could_not_get_selected_item);

                    Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no Playlist
                String reason = getString(R.string.error_no_playlist);

                Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            }
        } else {
            // There is no external storage
            String reason = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String typeLabel;

        // Only the three RingtoneManager types used by the context menu have labels; any other
        // value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    // Utility to get listening text
    private String buildListeningText(AudioItem item) {
        // Builds "listening to" text from the title, adding artist, album and year in brackets.
        // Example: title "Chime", artist "Band", album "Tones" gives "Chime (Band, Tones)", which
        // is then put into the listening_to string.
        String itemDescription = "";

        if (item != null) {
            String programName = item.title;

            // With no title, the URI is used as the text; with neither, the result is an empty
            // string.
            if (programName == null || programName.length() <= 0) {
                itemDescription = item.uri;

                if (itemDescription == null || itemDescription.length() <= 0) {
                    itemDescription = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The separators are added only between parts that are present. Example: artist
                // and year without an album give "(Band, 7)".
                if (hasArtist || hasAlbum || hasYear) {
                    programName += " (";

                    if (hasArtist) {
                        programName += artist;
                    }

                    if (hasAlbum) {
                        if (hasArtist) {
                            programName += ", ";
                        }

                        programName += album;
                    }

                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            programName += ", ";
                        }

                        programName += year;
                    }

                    programName += ")";
                }

                // A link item has its URI appended after a space.
                if (item.isLink()) {
                    if (programName.length() > 0) {
                        programName += " ";
                    }

                    programName += item.uri;
                }

                itemDescription = programName;
            }
        }

        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    @Override
    public void onClick(View view) {
        // Routes the player buttons. Play, pause and stop go to the service. Previous and next go
        // to the service when it is playing this playlist, and otherwise just move the local
        // index. The shuffle and repeat indicators toggle and cycle the modes.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent, which names the playlist's
                // current index (0 when there is no playlist).
                audioService.setPlaylist(playlist);
                audioService.startMode = 1;

                Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.extra.PLAYER_TYPE", 1);

                startService(startServiceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(startServiceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(startServiceIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent startServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(startServiceIntent);
            } else {
                if (playlist != null) {
                    // The service is not playing this list, so only the highlighted row moves, and
                    // the list is redrawn to show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String reason = getString(R.string.error_no_playlist);

                    Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(startServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String reason = getString(R.string.error_no_playlist);

                    Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message;

            // Toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                message = getString(R.string.audio_shuffle_is_off);
            }

            applyShuffleMode(shuffleMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step is stored and
            // announced by applyRepeatMode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    String repeatText = getString(R.string.repeating_current_song);
                    applyRepeatMode(repeatMode, repeatText);

                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatText = getString(R.string.repeating_all_songs);
                    applyRepeatMode(repeatMode, repeatText);

                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatText = getString(R.string.repeat_is_off);
                    applyRepeatMode(repeatMode, repeatText);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, the share item is always shown in the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. Progress that was requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; any mode other than
        // ONE_TRACK and ALL_TRACKS checks "off".
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;

                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatModeSubmenu.findItem(selectedId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand, so refreshAdapter can return to
                // it when the expanded list arrives.
                savePosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat choice is applied without a toast, and only when a playlist exists;
                // otherwise the item falls through to the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);

                    consumed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    consumed = true;
                }

                break;
            case R.id.share: {
                String message = "";

                // If the service has a track, share what it is playing
                if (audioService != null && audioService.hasActiveTrack()) {
                    String programName = audioService.getNowPlayingTitle();

                    if (programName != null && programName.length() > 0 && !programName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, programName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                // If nothing else gave any text, the site name is shared instead.
                if (message.length() == 0) {
                    // Fall back on site name
                    message = getString(R.string.listening_to, ThemeUtils.getSiteName(this, m_themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle items count as handled only when a playlist exists, because
                // applyShuffleMode returns false without one.
                consumed = applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = applyShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(startServiceIntent);
                }

                // Stop counts as handled even when the service is not bound.
                consumed = true;
                break;
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private void savePosition() {
        // Stores the first fully visible row under "listIndex" in the activity's private
        // preferences, where refreshAdapter reads it. NO_POSITION (-1), as on an empty list, is
        // stored as 0.
        if (layoutManager != null) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshItem() {
        // Expands the refresh action view to show progress. Before the menu exists, the flag is
        // set instead so that onCreateOptionsMenu shows it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }

        // The menu isn't ready yet; show progress once it is
        startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        // Also clears the deferred flag, so a menu created later does not start progress.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void loadPlaylistFromCache(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file, giving the maximum age in milliseconds.
        // Its answer is handled by PlaylistManagerReceiver.
        Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.action.LOAD",
                null, this, Audio432476_PlaylistManager.class);

        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.FILENAME",
                "Audio432476_playlist.json");
        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(startServiceIntent);
    }

    private void savePlaylist() {
        Intent startServiceIntent = new Intent("com.fensavan.iphoneringtone.iringtonex.Audio432476.PlaylistManager.action.SAVE",
                null, this, Audio432476_PlaylistManager.class);

        startServiceIntent.putExtra("com.fensavan.iphoneringtone.iringtonex.PlaylistManager.extra.FILENAME",
                "Audio432476_playlist.json");

        // The manager saves whatever sits in its current-playlist slot, so this activity's
        // playlist is placed there before the service starts.
        Audio432476_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startServiceIntent);
    }

    private void setStatusText(String text) {
        // Stored so onSaveInstanceState can keep it across recreation.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache is not bound or the name is null or empty; otherwise it checks for
        // the file at the path the cache service builds.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        // Turns a player position into the text shown in the elapsed-time view.
        return TimeFormatter.format(position);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track in step with
     * what the service is playing.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        // Hands the given playlist (callers pass this.playlist) to the service. When it replaces a
        // different but matching service playlist, the track the service is playing stays current
        // in the new list.
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.version();

                Playlist ownPlaylist = this.playlist;
                boolean same;

                // Two playlists count as the same when they are one object, or when every listed
                // field is equal. Only a different object needs the current index moved across.
                if (ownPlaylist != currentPlaylist) {
                    if (ownPlaylist != null) {
                        same = Objects.equals(currentPlaylist.title, ownPlaylist.title) && Objects.equals(currentPlaylist.id, ownPlaylist.id)
                                && Objects.equals(currentPlaylist.type, ownPlaylist.type) && Objects.equals(currentPlaylist.folder, ownPlaylist.folder)
                                && Objects.equals(currentPlaylist.shuffleMode, ownPlaylist.shuffleMode) && Objects.equals(currentPlaylist.state, ownPlaylist.state)
                                && Objects.equals(currentPlaylist.repeatMode, ownPlaylist.repeatMode) && Objects.equals(currentPlaylist.createdAt, ownPlaylist.createdAt)
                                && Objects.equals(currentPlaylist.items, ownPlaylist.items) && Objects.equals(currentPlaylist.path, ownPlaylist.path);
                    } else {
                        same = false;
                    }
                } else {
                    same = true;
                }

                if (!same) {
                    // A non-matching new list returns here, before the hand-over at the end of the
                    // method, so the service keeps its own playlist.
                    if (!currentPlaylist.matches(playlist)) {
                        return;
                    }

                    int index = currentPlaylist.getCurrentIndex();

                    // The service playlist's index is reused when it still points at the item that
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // by equals and then by URI ignoring case. Example: the playing item at index
                    // 4 of the old list and index 2 of the new one gives 2.
                    if (index == -1 || !AudioItem.same(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up what the service is playing in the new playlist
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = -1;

                            if (playlist.items != null) {
                                int listSize = playlist.items.size();

                                for (int i = 0; i < listSize; ++i) {
                                    if (item.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                // Fall back on matching the uri
                                String target = item.uri;

                                if (playlist.items != null && target != null) {
                                    int listSize = playlist.items.size();

                                    for (int i = 0; i < listSize; ++i) {
                                        if (target.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's current state before it is handed over.
                playlist.serviceState = audioService.getServiceState();
            }

            audioService.setPlaylist(playlist);
            audioService.startMode = 1;
        }
    }

    // The following updates always report no change.

    private static boolean updateControls() {
        return false;
    }

    private static boolean updateNowPlaying() {
        return false;
    }

    private boolean updateCacheStatus() {
        // A new check replaces one still running.
        if (cacheStateUpdater != null) {
            cacheStateUpdater.cancel(true);
        }

        cacheStateUpdater = new CacheStateUpdater();
        cacheStateUpdater.activity = this;
        cacheStateUpdater.execute();

        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }
}
