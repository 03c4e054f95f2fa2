/*
 * Runs the screen that lists one bundled sound playlist with play, pause, skip, seek, shuffle and
 * repeat controls. Playback goes through a bound AudioService, and downloads go through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service; those results arrive by broadcast and are handed over
 * through the manager's static playlist slot. currentPlaylist and audioService are the shared
 * state, and service broadcasts update the seek bar, title and rows only while the service plays
 * currentPlaylist. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them.
 */
package com.sylarel.evillaughsounds;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * the playlist adapter, which refreshList creates with this instance in all three roles. The
 * activity keeps its own Playlist in currentPlaylist while the bound AudioService may hold a
 * different one, so most UI updates first check isPlayingCurrentPlaylist.
 */
public class Audio246190 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the state, position, now-playing text, track-changed and error
     * broadcasts of the audio service, and unregistered in onStop, so it only touches the screen
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Broadcasts are dropped when the service is absent or plays a list other than
            // currentPlaylist, so playback started from another screen never moves this seek bar
            // or title. An action with no branch below, such as the registered TRACK_CHANGED, does
            // nothing further.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
                
            if ("com.sylarel.evillaughsounds.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.sylarel.evillaughsounds.extra.STATE");
                intent.getIntExtra("com.sylarel.evillaughsounds.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the extra names no PlaybackState
                // constant, and NullPointerException when the extra is missing, so the service
                // must always send a constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, any paused blink stops, and the position readout resets to
                    // zero until POSITION_CHANGED broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateTransportButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateTransportButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // service was stopped externally -- clear the title
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackControls reads duration and position from the service and
                    // starts the one-second progressUpdater loop.
                    case Playing:
                        updatePlaybackControls();
                        updateTransportButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button visible and makes the current-time text blink
                    // through the blinker.
                    case Paused:
                        updateTransportButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redrawing every row lets the adapter show the new state on the playing row;
                // onCreate sets recyclerView before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sylarel.evillaughsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updatePlaybackControls takes from getDuration; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.sylarel.evillaughsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.sylarel.evillaughsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sylarel.evillaughsounds.extra.NOW_PLAYING_TEXT");
                String newTitle = null;
                // A missing or empty text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    newTitle = getString(R.string.no_track);
                }
                else {
                    newTitle = nowPlayingText;
                    // While the service is stopped and a real title is showing, the new text
                    // becomes an empty title, in line with the Stopped branch above, so a stopped
                    // player shows no track name.
                    if (audioService != null 
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null 
                        && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            }
            else if ("com.sylarel.evillaughsounds.broadcast.ERROR".equals(action)) {
                // Only an error that carries a message replaces the title; a missing message
                // leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for cache download results; it is registered and unregistered together with the
     * other receivers in onStart and onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download asked for with autoplay (context group 11) plays its row once the file is
            // in the cache, through the same path as a tap.
            if (("com.sylarel.evillaughsounds.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.sylarel.evillaughsounds.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", false)
                    && currentPlaylist != null) {
                // The row is found by comparing the source URI exactly with each playlist URL. The
                // first match plays, and a missing extra or no match plays nothing. Example: a
                // FROM_URI equal to the URL at index 4 leads to playTrack(4).
                String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");
                for (int i = 0; fromUri != null && i < currentPlaylist.size(); i++) {
                    if (fromUri.equals(currentPlaylist.getUrl(i))) {
                        playTrack(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the playlist manager service started by loadPlaylistFile and
     * expandPlaylist. The manager hands the resulting list back through its static
     * getCurrentPlaylist slot, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the service takes the new list only
                // if it has no list yet or holds one matching the old currentPlaylist. A list that
                // another screen is playing is therefore left in place.
                boolean startPlayback = audioService != null 
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(currentPlaylist));
                // Modes are read from shared preferences before the swap and applied to the loaded
                // list, so choices made while the load ran in the background win over the values
                // stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio246190_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // preserve mode choices made while activity is in background
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Gives the service the new list, with the playing track's index and player
                    // state carried over, before the adapter is pointed at it.
                    syncServicePlaylist(currentPlaylist);

                    // update activity visuals based on current playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylistToFile();
                    if (startPlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackControls();
                    // A paused track in the new list starts the blinking time readout, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() 
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored file, the list is rebuilt from resources through the
                // manager, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the PLAYLIST_LOADED branch. No save is requested here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean startPlayback = audioService != null 
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio246190_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // preserve mode choices made while activity is in background
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    // update activity visuals based on current playlist
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws on a status string that names no LoadStatus constant. Only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh spinner.
                    LoadStatus status = LoadStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both actions are accepted and leave the screen
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.sylarel.evillaughsounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // activity and state
    int activityIndex;
    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so a recreated activity shows
     * the same title, and it is compared with the no_track placeholder to tell a real title from
     * the placeholder.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Inflated view of the track info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info dialog contents outlive the dialog. They are saved and restored with the
     * instance state, so a recreated activity shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows. Non-null means a request
     * is pending, and onSaveInstanceState saves it as GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata loader; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL that isNewHtml compares against: a stream whose URL equals it gets empty
     * metadata without a fetch. Being volatile, a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist is built through the manager service rather than straight from
     * resources. It decides the refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    
    // alternative player support
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    
    /**
     * Shared by all instances; isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    
    // UI, building and loading the playlist
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while needRefresh is set, so the spinner can be swapped onto
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is asked for before the options menu exists; onCreateOptionsMenu starts
     * the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be refreshed; only then does the menu keep the refresh item.
     */
    private boolean needRefresh;

    // playlist 
    private Playlist currentPlaylist;

    // color scheme
    private int swatchColor;
    /**
     * Tints for active and inactive controls; applyTheme recomputes both from the toolbar theme or
     * the swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // audio service
    private AudioService audioService;
    /**
     * The constructor builds these binding callbacks. serviceBound and bindRequested keep onStart
     * from binding twice while a bind is still pending.
     */
    private ServiceConnection audioConnection;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver stateReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // audio cache service
    private CacheStore cacheStore;
    /**
     * The connection sets cacheStore to this same object and clears cacheStore on disconnect.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;

    // "UI"
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blinks the current-time text while paused; startBlinking starts it and stopBlinking stops
     * it.
     */
    private PeriodicBlinker blinker;
    /**
     * Visibility that the next blink applies; it is flipped after each toggle.
     */
    private boolean blinkOn = false;
    /**
     * Updates the seek bar and the current time every 1000 ms while the service is playing.
     */
    private Runnable progressUpdater;

    // set ringtone menu handling
    private int pendingRequestCode;
    /**
     * Ringtone action and row waiting for a permission or settings answer, -1 when nothing is
     * pending. Codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context menu
     * groups.
     */
    private int pendingPosition;
    private SetRingtoneReceiver ringtoneReceiver;

    // per-track menu options
    private boolean ringtoneMenuEnabled;
    /**
     * Per-track menu switches; the constructor sets all of them true.
     */
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;

    /**
     * shareMenuEnabled governs the per-track share item, and shareActionEnabled governs the share
     * button pinned to the toolbar.
     */
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; loader
     * results reach the dialogs through it.
     */
    private final Handler handler;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Pass over the cache flags, started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the two service connections, the blink runnable and the progress loop up front, so
     * onStart can bind and the UI can schedule updates without creating them again.
     */
    public Audio246190() {
        // initializers
        activityIndex = -1;
        pendingRequestCode = -1;
        pendingPosition = -1;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        
        handler = new Handler();
        
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder wraps a reference to the service; the cast throws if the binder is
                // not a LocalBinder.
                audioService = (AudioService)((LocalBinder)service).serviceRef.get();
                serviceBound = true;
                updatePlaybackControls();

                // A service that is already paused starts the blink at once.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                
                if (currentPlaylist != null 
                    && audioService != null) {

                    Playlist newPlaylist = audioService.getPlaylist();
                    // A service with no list or an empty list takes this activity's list, with the
                    // error counter reset and stop-after-current cleared.
                    if (newPlaylist == null
                        || newPlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);
                    } else {
                        // When the service already plays an equivalent list, the activity adopts
                        // the service's instance so both share one current index, and the adapter
                        // is repointed to it. A different list in the service is left as it is.
                        if (currentPlaylist.isSameAs(newPlaylist)) {
                            currentPlaylist = newPlaylist;
                            audioService.errorCount = 0;
                            audioService.setStopAfterCurrent(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }

                    // A refresh that was waiting for the service starts the first track now.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                // Mode indicators show the stored preferences, which may differ from the modes of
                // the service's list.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // cacheService and cacheStore refer to the same object.
                cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
                cacheStore = cacheService;
                cacheBound = true;
                // Load the user's cache file, saving any other cache file that is currently loaded first
                String userCacheFilename = "Audio246190_cache.dat";
                if (userCacheFilename.length() > 0) {
                    if (cacheService.loadedFile == null || cacheService.loadedFile.length() == 0) {
                        cacheService.startLoad(userCacheFilename);
                    }
                    else if (!userCacheFilename.equals(cacheService.loadedFile)) {
                        cacheService.pendingFile = userCacheFilename;
                        cacheService.startSave(cacheService.loadedFile);
                    } else {
                        cacheService.pendingFile = "";
                    }
                }
                // Starts the background pass that brings the cache flags in line with storage and
                // the player; it reads the activity's fields through the activity reference.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio246190.this;
                cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheStore = null;
            }
        };
        
        blinker = new PeriodicBlinker(new Runnable() {
            @Override
            public final void run() {
                // Each run toggles the current-time text between visible and invisible; while the
                // view is null, blinkOn stays as it is.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Progress is the service position; -1 means unknown and shows 0:00. The runnable
                // reposts itself after 1000 ms only while playing, so the loop ends by itself on
                // pause or stop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text from an item: the title, with any of album, artist and year in
     * parentheses, then the URL when the item allows sharing it. Example: title T, no album,
     * artist A, year Y gives T (A, Y), and album B alone gives T (B). Without a title the URL
     * stands alone, and with neither the inner text is empty. Every result passes through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String albumName = item.album;
            String artistName = item.artist;
            String year = item.year;
            boolean hasAlbum = albumName != null && albumName.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += albumName;
                    if (hasArtist) {
                        text += ", " + artistName;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artistName;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            // The URL follows the title text after a single space.
            if (item.shouldShareUrl()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        }
        else {
            if (item != null && item.url != null && item.url.length() > 0) {
                text = item.url;
            } else {
                text = "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request so the asynchronous permission answer can resume it, then asks for
     * storage write permission when it is missing, showing a rationale dialog first when the
     * platform suggests one. With permission already held, the sound is set at once and the
     * pending request is cleared. Example: code 2 for row 5 with permission held calls
     * setRingtone(5, TYPE_NOTIFICATION).
     */
    private void handleStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override 
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code passed on lets onRequestPermissionsResult
                                    // map the answer back to the ringtone type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask for permission
                                        ActivityCompat.requestPermissions(Audio246190.this, 
                                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                                        pendingRequestCode);
                                        break;
                                    // Any other button, cancel included, drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // user canceled
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override 
                            public final void onCancel(DialogInterface dialog) {
                                // user canceled
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // ask for permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else { 
            // Codes 1 to 3 match the context menu groups; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks storage, playlist and row, then refuses live streams and, on devices without a phone
     * radio, the ringtone type. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose answer arrives through SetRingtoneReceiver. Every refusal shows a
     * long toast.
     */
    private void setRingtone(int position, int type) {
        // Read-only storage is refused.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                // An out-of-range position gives no item and leads to the
                // could-not-get-selected-item toast.
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras of the service intent.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sylarel.evillaughsounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sylarel.evillaughsounds.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAgeMillis is passed to the manager unchanged. Callers use DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager reads the stored playlist file and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, both handled by PlaylistManagerReceiver.
        Intent managerIntent = new Intent("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.LOAD", null, Audio246190.this, Audio246190_PlaylistManager.class);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.FILENAME", "Audio246190_playlist.json");
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Asks the manager to write currentPlaylist to the same file that loadPlaylistFile reads;
     * called after a load and from onStop for refreshable playlists.
     */
    private void savePlaylistToFile() {
        Intent managerIntent = new Intent("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.SAVE", null, Audio246190.this, Audio246190_PlaylistManager.class);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.FILENAME", "Audio246190_playlist.json");
        // The list goes into the manager's static slot before the service starts, because the
        // intent carries only the file name.
        Audio246190_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(managerIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service, carrying over the
     * service's current track and playback state where the service is playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a list. A service with no list yet gets the new list
        // with no index or state carried over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                boolean isEqual;
                // The field-by-field test compares currentPlaylist with the service's list. At
                // both call sites currentPlaylist has just been set to the argument, so this tests
                // the new list. An identical or equal list skips the index search.
                if (currentPlaylist == servicePlaylist) {
                    isEqual = true;
                } else if (currentPlaylist instanceof Playlist) {
                    isEqual = ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                        && ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                        && ObjectUtils.equal(servicePlaylist.location, currentPlaylist.location)
                        && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                        && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                        && ObjectUtils.equal(servicePlaylist.loadMode, currentPlaylist.loadMode)
                        && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                        && ObjectUtils.equal(servicePlaylist.ownerClass, currentPlaylist.ownerClass)
                        && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                        && ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                } else {
                    isEqual = false;
                }
                // A different list that is not the same playlist as the service's is not handed
                // over, and the service keeps its own.
                if (!isEqual) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise that item is searched for in the new list, first by
                    // equals, then by URL ignoring case. Example: a service playing a.mp3 matches
                    // row 3 with URL A.MP3 in the second loop.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 
                        || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // look for the service's current item in the new list
                        AudioItem item = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (item != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int index = 0; index < size; index++) {
                                    if (item.equals(playlist.items.get(index))) {
                                        trackIndex = index;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                // try harder to find a matching item
                                String url = item.url;
                                if (playlist.items != null && url != null) {
                                    int size = playlist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (url.equalsIgnoreCase(playlist.items.get(index).url)) {
                                            trackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // preserve playback state, since playlist transition can occur in mid-play
                playlist.playerState = audioService.getState();
            }
            // Past the checks above, the service always gets the new list with a reset error
            // count.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Called from the metadata loaders' callbacks. The work is posted to the handler so the
     * dialogs change on the handler's thread: the progress dialog is removed, the info fields are
     * filled, and the info dialog is shown. The listener statistics block is built only from
     * non-empty metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        // The request is finished here, so a later cancel of the progress dialog finds nothing to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        // replace progress bar dialog with the track info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String newline = System.getProperty("line.separator");
                    // Null metadata, or the shared empty instance, gives just the item title and
                    // no statistics.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        // A stream title appears under the item title after a blank line.
                        if (meta.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + meta.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                    + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(meta.currentListeners), Integer.valueOf(meta.uniqueListeners))
                                    + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(meta.peakListeners))
                                    + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(meta.maxListeners))
                                    + newline + getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; onSaveInstanceState overwrites this only
                    // while the dialog is shown.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, stores it under
     * PLAYLIST_MODE, and shows the message if there is one. With SHUFFLE, the service list copies
     * the activity's shuffle order when the sizes agree or the service list is empty, so both play
     * in the same order; otherwise it reshuffles itself. Example: a five-item order and a
     * five-item service list means copy, six items means reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = audioService != null
                    ? audioService.getPlaylist()
                    : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean restoredShuffleOrder = false;
                if (currentPlaylist != null) {
                    if (currentPlaylist.shuffleOrder != null
                        && (serviceList.items == null
                            || serviceList.items.size() == 0
                            || currentPlaylist.shuffleOrder.size() == serviceList.items.size())) {
                        // A separate list, so reshuffling one playlist later leaves the other's
                        // order untouched.
                        serviceList.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        restoredShuffleOrder = true;
                    }
                }
                if (!restoredShuffleOrder) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode getters and setters share this preferences file; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.sylarel.evillaughsounds.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Sets the service first, then the activity's list, updates the indicator, stores the mode
     * under REPEAT_MODE, and shows the message if there is one. The service gets the mode even
     * when it plays another list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.sylarel.evillaughsounds.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; every other mode sets the plain shuffle
     * icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * OFF and any other mode show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio246190.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener);
        // negative button shares the listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Swaps the play and pause buttons: pause shows only when playing is true and the service is
     * playing currentPlaylist. Each button is looked up on demand while its field is still null.
     */
    private void updateTransportButtons(boolean playing) {
        boolean showPause = false; 
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, and false for null. Example: with
     * lastBadHtml null, any non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml); 
    }

    /**
     * Records the request, then offers to open the system screen where this package can be allowed
     * to write settings. The result comes back to onActivityResult with code 50, which resumes
     * through handleStoragePermission once the permission is held.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override 
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask for permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sylarel.evillaughsounds"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user canceled
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override 
                    public final void onCancel(DialogInterface dialog) {
                        // user canceled
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so quick successive messages replace each other's text instead of queuing;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none, and the active color becomes the foreground color for the toolbar
     * theme's color; any other value is used as it is. The inactive color starts equal to the
     * active one. Example: -1 with no toolbar theme attribute leaves activeColor unchanged.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarColor(this, resId));
            }
        }
        else {
            this.activeColor = swatchColor;
        }
        
        this.inactiveColor = this.activeColor;

        // When the theme attribute does not resolve (resource id 0), the inactive tint stays equal
        // to the active one.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, resId), this.activeColor);
        }

        // Play, pause, skip and the time texts take the active tint; shuffle and repeat start
        // inactive until their indicator updates run.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }            
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Gives audio_event; the lowercase conversion uses the default locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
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

    /**
     * Keeps statusText in step with the shown title; the view is looked up again after onStop or
     * playTrack clears the field.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Posts the first toggle once, after the blinker's interval; the running flag keeps repeated
     * calls from stacking posts.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing while currentTimeView is null. Otherwise it removes pending toggles and leaves
     * the text visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A URL counts as cached only while the cache service is bound and a file exists at the path
     * the service computes for it.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Moves the list's cursor to the row. When the adapter has an item there and the service
     * exists, it gives the service this list and sends the play action with the row index. A down
     * connection is rebound with the same intent; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // The index changes even when nothing plays below.
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter's list, which refreshList keeps equal to
        // currentPlaylist.
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setStopAfterCurrent(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio246190.this, audioService.getClass());
            intent.putExtra("com.sylarel.evillaughsounds.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset title to force visibility
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        }
    }
    
    /**
     * Rebuilds the playlist from the bundled track resources through the manager service. An empty
     * list carrying the path, modes and owner goes into the manager's static slot, and the intent
     * carries the resource array ids plus the file to save to afterwards. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.EXPAND", null, 
                                            getApplicationContext(), 
                                            Audio246190_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio246190/playlist_726984_667721_246190";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        Audio246190_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246190_track_files);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246190_track_titles);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246190_track_descriptions);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246190_track_types);
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.FILENAME", "Audio246190_playlist.json");
        managerIntent.putExtra("com.sylarel.evillaughsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use, with this activity as its click and menu listener, and
     * afterwards only swaps its playlist. The scroll position saved by savePosition is restored
     * each time.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio246190.this, Audio246190.this, Audio246190.this, currentPlaylist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Written by savePosition; 0 when nothing has been saved yet.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts the first track only when the service is stopped, or paused
            // on a different list, so a service that is playing keeps playing. The flag clears
            // only once both the list and the service exist.
            if (refreshPending) {
                if (currentPlaylist != null && audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !samePlaylist)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }
    
    /**
     * The stored preference comes first, with OFF as default. Because valueOf never returns null,
     * the fallbacks to the list, then the service, then OFF run only when no preferences object
     * comes back. A stored value naming no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode modeOut = null;
        SharedPreferences prefs = getSharedPreferences("com.sylarel.evillaughsounds.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            modeOut = Playlist.RepeatMode.valueOf((prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
        }
        if (modeOut == null) {
            if (currentPlaylist != null) {
                modeOut = currentPlaylist.repeatMode;
            } 
            else if (audioService != null) {
                modeOut = audioService.getRepeatMode();
            } 
            else {
                modeOut = Playlist.RepeatMode.OFF;
            }
        }
        return modeOut;
    }
    
    /**
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode modeOut = null;
        SharedPreferences prefs = getSharedPreferences("com.sylarel.evillaughsounds.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            modeOut = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (modeOut == null) {
            if (currentPlaylist != null) {
                modeOut = currentPlaylist.shuffleMode;
            } 
            else if (audioService != null) {
                modeOut = audioService.getShuffleMode();
            } 
            else {
                modeOut = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeOut;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex in this activity's
     * own preferences, where refreshList reads it back. It also stores the list's player state and
     * current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * True only when both exist and the service's list is the same playlist as currentPlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean is = audioService != null && currentPlaylist != null;
        if (is) {
            Playlist servicePlaylist = audioService.getPlaylist();
            is = currentPlaylist.isSameAs(servicePlaylist);
        }
        return is;
    }

    /**
     * Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the result
     * stays true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True unless the telephony service reports no phone type; a device with no telephony service
     * also counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isCapable = false;
            }
        }
        return isCapable;
    }

    /**
     * Swaps a progress view onto the refresh item; if the menu does not exist yet, the start is
     * deferred to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // menu not created yet -- defer until it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later starts no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Enables and fills the seek bar only while the service plays this activity's list; otherwise
     * the bar is disabled. With a prepared player, the max is the duration, position and total
     * time are shown, and the one-second loop starts while playing. Runs from onStart, the service
     * connection and state broadcasts.
     */
    private void updatePlaybackControls() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the view field is null, which happens after
                    // playTrack or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. setProgress calls from the update loop arrive with
                // fromUser false and do not feed back into the service. The time text follows the
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { 
                    }
                });
                updateTransportButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override 
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each menu item's id is the row position and its group is the action, which
     * onContextItemSelected reads back. Track info (group 6) appears only for a non-null item, and
     * ringtone (1) only on phone-capable devices. Notification, alarm and share (2, 3, 4) follow
     * their switches.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null 
            && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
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

    /**
     * Fixed answers to the base activity's questions about this screen: toolbar on, analytics
     * title and type, no custom window color, and not a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override 
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246190_activity_title);
    }
    
    @Override 
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override 
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override 
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the controls and the list and restores the track-info and title state. It then gets
     * the playlist in one of three ways: load the stored file for refreshable lists, build it at
     * once from resources otherwise, or wait for the manager's broadcasts when the manager is
     * already working. It ends by binding the volume keys to the music stream and loading the
     * banner, the display rotation and the default theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio246190_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) keeps the id
        // declared in the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The transport and mode buttons all route to onClick; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list uses a fixed-size layout and a linear layout manager, kept in layoutManager for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches this class against the parent's class list, whose entries are relative to the
        // package. Example: entry "Audio246190" under package "com.sylarel.evillaughsounds"
        // matches this class. No match leaves -1.
        if (activityIndex == -1) {
            // find this activity among the parent's activity classes
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        // True when a track-info request was pending or the info dialog was showing at save time;
        // it picks the playlist file age below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title shows before any playlist or service is ready.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // No automatic first-track start at creation; refreshList and onServiceConnected start
        // track 0 only while this flag is true.
        refreshPending = false;
        // When the manager reports it is not active, the playlist is obtained here; otherwise the
        // running load or expand answers by broadcast.
        if (!Audio246190_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // The stored file is accepted if younger than one day. While track info is shown or
                // being restored, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-refreshable playlist is built synchronously from the four parallel
                // resource arrays of files, titles, descriptions and types, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio246190/playlist_726984_667721_246190";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = getResources();
                expander.addTracks(resources.getStringArray(R.array.Audio246190_track_files),
                        resources.getStringArray(R.array.Audio246190_track_titles),
                        resources.getStringArray(R.array.Audio246190_track_descriptions),
                        resources.getStringArray(R.array.Audio246190_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // A fresh start computes whether the list can be refreshed; a restored one keeps the
            // saved flags.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expand already under way shows the spinner until its broadcast arrives.
            if (Audio246190_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Default theme, -1 meaning no swatch; onToolbarSwatchReady may repaint later.
        applyTheme(-1);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this activity's list and starts it at the list's current
                // index, or at 0 without a list. Nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sylarel.evillaughsounds.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.sylarel.evillaughsounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the list's cursor moves and the rows redraw, and without a list a
                // toast shows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns into
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * The item id holds the row position and the group id holds the action, as set in
     * onCreateItemContextMenu. Known groups count as handled even when their action is skipped;
     * other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm need the write-settings permission first, then
                // storage permission. The code 1, 2 or 3 follows the request through both steps,
                // and the selected row goes along as pendingPosition.
                case 1: // set ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2: // set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3: // set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the chosen row's text rather than the playing track's; an empty result
                // falls back to the activity title.
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio246190.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio246190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stores the row and shows the progress dialog; onPrepareDialog then starts the
                // metadata loader for it.
                case 6: { // show track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                }
                // Only downloadable, non-live items. With the cache service bound, the download is
                // asked for directly. Otherwise an intent starts the service with AUTOPLAY true,
                // and AudioCacheServiceReceiver plays the row once the file arrives or is already
                // cached.
                case 11: { // download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null 
                            && audioItem.isDownloadable() 
                            && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.sylarel.evillaughsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", true);
                                startService(cacheServiceIntent);
                            }
                            
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as group 11, but with AUTOPLAY false, so the row does not play afterwards.
                case 12: { // download
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null 
                            && audioItem.isDownloadable() 
                            && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.sylarel.evillaughsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", audioItem.url);
                                cacheServiceIntent.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Needs a bound cache service, and a cancel request goes to FileDownloader only
                // while the row's status is DOWNLOADING.
                case 13: { // cancel download
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(url);
                                if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.sylarel.evillaughsounds.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", url);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; the error count and the stop-after-current flag are reset first.
                case 16: { // pause current track
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: { // stop current track
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setStopAfterCurrent(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Restart: for the current row, the player seeks to 0 and the row's saved cache
                // position is reset. For any other row, only the saved position is reset, which
                // needs the cache service. Either way the rows redraw.
                case 18: { // restart track from the beginning
                    if (audioService != null && currentPlaylist != null) {
                        boolean restarted;
                        if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setStopAfterCurrent(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(currentPlaylist.getUrl(position), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemPosition(currentPlaylist.getUrl(position), 0);
                            restarted = true;
                        }
                        else {
                            restarted = false;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the row's cached file, directly or, when the cache service is not bound,
                // through a DELETE intent.
                case 19: { // remove from cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.url);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.sylarel.evillaughsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", audioItem.url);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }
        }
        // Unhandled groups and the -1 id reach the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs once per id; onPrepareDialog fills their contents each time
     * showDialog runs. Closing the info dialog by OK or cancel clears showingTrackInfo, so it is
     * not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(Audio246190.this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio246190.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override 
                        public void onCancel(DialogInterface dialog) {
                            Audio246190.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Cancelling the progress dialog stops a running loader and removes the dialog, so the
            // next request builds a fresh one.
            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override 
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields and hides a section's
     * heading, rule and text when its field is null or empty. For the progress dialog, starts the
     * loader that matches the pending item; its callback goes through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null 
                            && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null 
                        && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null 
                        && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null 
                        && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null 
                        && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null 
                        && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the current layout pass has placed the text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override 
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Without a pending item, the progress dialog is removed in a posted step instead of
            // starting a loader.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams are queried by URL with TrackInfoLoader, unless the URL equals
                // lastBadHtml, in which case empty metadata shows at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void processTrackMetadata(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void processTrackMetadata(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Bundled assets are read through an asset file descriptor at folder/url, or
                    // at url alone when the folder is null or empty; any other item is read by URL
                    // with FileTrackInfoLoader. Example: folder f and url a.mp3 open f/a.mp3.
                    if (item.isAsset()) {
                        StreamTrackInfoLoader loader = new StreamTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String name = item.url;
                            String folder = currentPlaylist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {        
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileTrackInfoLoader loader = new FileTrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.url });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now held, the stored request continues to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingPosition = -1; 
            } else {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    handleStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the list menu and either pins the share item to the toolbar or removes it. The
     * refresh item is kept only for refreshable playlists, and a deferred spinner starts on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text when a track is prepared,
                // skipping the no_track placeholder, and adds the URL if the item allows it. With
                // no prepared track it uses the list's current item, and empty text falls back to
                // the activity title.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio246190.this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves the scroll position before rebuilding, so refreshList can restore it
            // afterwards.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the base
            // class also receives them.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored shuffle and repeat
     * modes; a repeat mode outside the three checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Cancels a running metadata loader and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Requests 1 to 3 set the matching type for pendingPosition when the first result is a grant.
     * The pending request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted = false;

        switch (requestCode)
        {
            case 1:
                granted = grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // permission granted for external storage
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // permission granted for external storage
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults [0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    // permission granted for external storage
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1; 
    }    
    
    /**
     * Only for refreshable playlists: the last status the manager recorded decides the reload.
     * EXPANDED rebuilds from resources, SAVED reloads the file if it is younger than a day, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    
        if (playlistExpandable) {
            AdManager.refresh();
            
            LoadStatus status = Audio246190_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    { 
        super.onRestoreInstanceState(savedInstanceState);
    } 

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /** Saves the pending track info request, the track info dialog contents and the playlist UI state. */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These keys mirror the ones onCreate reads; changing one side alone loses that state.
        if (pendingTrackItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        out.putString("LastBad7Html", this.lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate then reads 0.
        if (showingTrackInfo 
            && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }
    
    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded so
     * a repeated onStart neither binds nor registers twice, and onStop undoes each one.
     */
    @Override 
    protected void onStart() 
    { 
        super.onStart(); 

        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested covers the gap between bindService and onServiceConnected.
        if (!serviceBound && !bindRequested) { 
            bindRequested = true;
            Intent intent = new Intent("com.sylarel.evillaughsounds.audio.action.START", null, Audio246190.this, AudioService.class);
            intent.putExtra("com.sylarel.evillaughsounds.extra.PLAYER_TYPE", 0);
            // Connect to audio service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } 
        if (!cacheBound) {
            bindService(new Intent("com.sylarel.evillaughsounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
            
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.sylarel.evillaughsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sylarel.evillaughsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.sylarel.evillaughsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.sylarel.evillaughsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerReceiver(stateReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.sylarel.evillaughsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sylarel.evillaughsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date from a service that may already be bound.
        updatePlaybackControls();
    }

    /**
     * Saves a refreshable playlist unless a save is already under way, cancels the cache pass,
     * unbinds both services and unregisters every receiver. It then drops the cached views, so the
     * next start looks them up anew.
     */
    @Override 
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable
            && !Audio246190_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        
        // stop the background tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // bindRequested is cleared together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Set this null so we can pick up a new TextView on next service attach
        titleView = null;
        
        // Remove the SeekBar reference so we can pick up a new SeekBar
        seekBar = null;

        hideRefreshProgress();
    } 
    
    /**
     * A swatch of -1 leaves the controls' background unchanged; the fallback color then drives
     * applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(fallbackColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The parent check and the class list both come from shared resources; onCreate searches the
     * same array to find activityIndex.
     */
    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Brings the cache statuses of the playlist's tracks in line with the files on storage and the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads and writes the activity's fields directly from its
         * background thread.
         */
        Audio246190 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available for checking existing files.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = NetworkChecker.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays another list, current is the empty item, and both
                    // status updates below also need samePlaylist, so no row is treated as
                    // current.
                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            // URLs are normalized and compared ignoring case.
                            if (current != null && item.url != null && current.url != null) {
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A row marked cached loses the flag when storage is unavailable
                                // or its file is gone.
                                if (cacheItem.cached && !(storageAvailable && activity.hasCachedFile(url))) {
                                    activity.cacheService.setItemCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued rows are resubmitted for download while the network is
                                // connected, but only if they are downloadable and not live.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track goes to STOPPED. Example: when the service
                                    // moves from row 2 to row 3, row 2 becomes STOPPED here and
                                    // row 3 gets PLAYING below.
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. changed is set even when
                            // the status already matched, so these cases always redraw.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
                                    && !(storageAvailable && activity.hasCachedFile(url))) {
                                activity.cacheService.setItemCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
