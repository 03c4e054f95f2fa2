/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. Progress is kept as a LoadStatus, both in a field and in private shared
 * preferences, so other components can poll it through the static is* helpers. A load reads a file
 * through a Playlist.PlaylistLoader and puts the result in the static currentPlaylist. An expand
 * builds a new playlist from that one plus four string-array resources and may save it; a save
 * writes currentPlaylist back out, so both need an earlier load or setCurrentPlaylist.
 */
package com.sylarel.evillaughsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio246190_PlaylistManager extends IntentService {

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
     * before it is queued.
     */
    public final static String ACTION_LOAD = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.LOAD";

    public final static String ACTION_EXPAND = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.EXPAND";

    public final static String ACTION_SAVE = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.SAVE";

    public final static String ACTION_CANCEL = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.action.CANCEL";

    /**
     * Keys for the request extras; the four resource ids read in the expand branch default to 0
     * when absent.
     */
    private final static String EXTRA_FILENAME
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.FILENAME";

    private final static String EXTRA_FILES_RES_ID
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.FILES_RES_ID";

    private final static String EXTRA_TITLES_RES_ID
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.TITLES_RES_ID";

    private final static String EXTRA_TRACK_TYPES_RES_ID
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String EXTRA_DESCRIPTIONS_RES_ID
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private final static String EXTRA_SAVE_AFTER_EXPANDING
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Age limit in milliseconds for a loaded playlist; when absent it is one day, and 0 or less
     * turns the age check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Result broadcasts, all sent with CATEGORY_DEFAULT; loaded and saved carry the file name,
     * expanded carries the playlist id, and not-loaded and error carry the status name.
     */
    private final static String BROADCAST_PLAYLIST_LOADED
            = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private final static String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private final static String BROADCAST_PLAYLIST_EXPANDED
            = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private final static String BROADCAST_PLAYLIST_SAVED
            = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private final static String BROADCAST_ERROR
            = "com.sylarel.evillaughsounds.Audio246190.PlaylistManager.broadcast.ERROR";

    /**
     * Carries LoadStatus.name(), taken from the status field at send time.
     */
    private final static String EXTRA_STATUS
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.STATUS";

    private final static String EXTRA_PLAYLIST_ID
            = "com.sylarel.evillaughsounds.PlaylistManager.extra.PLAYLIST_ID";

    // when cancelled = true, nothing more should happen
    private volatile boolean cancelled;

    /**
     * Copy of the status last written by setStatus; onDestroy reads it to leave a running save
     * alone, and the error and not-loaded broadcasts send its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call on the worker thread and read or marked
     * cancelled from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance; set by a successful load or expand, or
     * through setCurrentPlaylist, and read as input by expand and save.
     */
    private static Playlist currentPlaylist = null;

    public Audio246190_PlaylistManager() {
        super("Audio246190_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        // the status is read from the shared preferences
        return LoadStatus.EXPANDING.equals(readStatus(context));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so isActive stays true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus s = readStatus(context);
        return (LoadStatus.EXPANDING.equals(s) || LoadStatus.LOADING.equals(s));
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus s = readStatus(context);
        return (LoadStatus.EXPANDING.equals(s) || LoadStatus.SAVING.equals(s));
    }

    static boolean isActive(ContextWrapper context) {
        // Loading, expanding or saving: the screen then waits for the broadcasts.
        return isLoading(context) || isSaving(context);
    }

    static Playlist getCurrentPlaylist() {
        return Audio246190_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio246190_PlaylistManager.currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; the stored text is an enum name written by
     * setStatus, which valueOf turns back into a LoadStatus.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.sylarel.evillaughsounds.Audio246190.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = LoadStatus.valueOf(sp.getString("STATUS",LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes both the field and the shared preferences, so the static readers see the same value
     * as this instance.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(
                "com.sylarel.evillaughsounds.Audio246190.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS",newStatus.name());
                // written synchronously
                spe.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failing status first; a null file or id is
     * left out of the intent.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        if (this.status != LoadStatus.SAVING) {
            // if saving, let it happen; hope beyond hope that partial
            // data is not written.
            if ( loader != null &&
                    (Playlist.PlaylistLoader.LoaderState.CREATED.equals(loader.state) ||
                     Playlist.PlaylistLoader.LoaderState.RUNNING.equals(loader.state))){
                // mark the loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if ( expander != null &&
                (Playlist.PlaylistExpander.ExpanderState.CREATED.equals(expander.state) ||
                 Playlist.PlaylistExpander.ExpanderState.RUNNING.equals(expander.state) )){
            // cancel the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String uniqueFile;
            long acceptableStaleness;
            if (ACTION_LOAD.equals(action)) {

                this.setStatus(LoadStatus.LOADING);

                uniqueFile = intent.getStringExtra(EXTRA_FILENAME);

                // The default maximum age is one day. A value of 0 or less turns the check off.
                acceptableStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);

                // A missing or empty name is reported as ERROR_LOADING without creating a loader.
                if (uniqueFile != null && !uniqueFile.equals("")){
                    Playlist p = loadPlaylist(uniqueFile,acceptableStaleness);
                    // Cancellation is checked before the result, so a playlist built before a
                    // cancel is dropped and not published. The expander field persists from an
                    // earlier EXPAND in this instance, so a cancelled expander also marks this
                    // load as cancelled.
                    if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander !=null && expander.isCancelled())) {
                        this.setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(uniqueFile,null);
                    }
                    else if (p != null) {
                        // The status stays FRESH as set by loadPlaylist; no separate loaded status
                        // is written.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the static instance to a valid instance
                        Audio246190_PlaylistManager.currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME,uniqueFile);
                        sendBroadcast(broadcast);
                    }
                    else {
                        // A null result leaves STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or LOADING when the loader ended FAILED without throwing;
                        // that status goes out with the broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS,this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME,uniqueFile);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(uniqueFile,null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(LoadStatus.EXPANDING);

                Playlist p = Audio246190_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                if (p != null) {
                    currentPlaylistId = p.id;

                    // A missing id stays 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four ids are needed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    uniqueFile = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a name other than empty; a null name passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(uniqueFile)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point is reported here, and no expander is
                    // created.
                    if (this.cancelled) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,p.id);
                    }
                    else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id and name of the current playlist plus its
                            // description, category and times, then adds tracks from the four
                            // arrays; build() returns the expanded playlist.
                            expander = new Playlist.PlaylistExpander(p.id,p.name);

                            if(expander != null){
                                // get the resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                expander.description = p.description;
                                expander.createdTime = p.createdTime;
                                expander.category = p.category;
                                expander.updatedTime = p.updatedTime;

                                expandedPlaylist = expander.addTracks(files,titles,descs,types ).build();
                            }

                        } // end if resources != null
                    }

                    // A cancel from onStartCommand or onDestroy during addTracks or build takes
                    // precedence over any built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(LoadStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the static instance to a valid instance
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                        sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(expandedPlaylist,uniqueFile);
                        }
                    }
                    // A cancel seen before the expander was made has already been reported.
                    else if (!this.cancelled) {
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null,currentPlaylistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // no id.
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again and sends SAVED or an error; a null current
                // playlist or an empty or null name gives ERROR_SAVING.
                this.setStatus(LoadStatus.SAVING);

                uniqueFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (Audio246190_PlaylistManager.currentPlaylist,uniqueFile);

            } else if (ACTION_CANCEL.equals(action)) {

                // nothing to do here;
                // cancelling is handled in onStartCommand

            }
        }

    }

    /**
     * Runs on the main thread for each start request, so a cancel reaches work already running on
     * the worker thread, and stopSelf then leads to onDestroy. The cancelled flag is never reset,
     * so LOAD and EXPAND requests still queued in this instance are reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // cancel a running loader or expander right away
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the loader ends neither cancelled nor FAILED and the saved time
     * is within the limit, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way.
     * Example: limit 86400000 and saved two days ago gives an age of 172800000, which is over the
     * limit, so the status is STALE and null is returned; a saved time in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this,filename);
                if (!this.loader.isCancelled() && !Playlist.PlaylistLoader.LoaderState.FAILED.equals(loader.state)) {
                    // 1. if the age is negative or larger than maxAgeMillisecs, the playlist is stale
                    // 2. if maxAgeMillisecs is less than 1, there is no staleness check
                    long age = now - this.loader.savedTime;
                    if (maxAgeMillisecs <=0l
                            || ( age >=0l &&  age <= maxAgeMillisecs)) {
                        p = new Playlist(this.loader, this);
                        this.setStatus(LoadStatus.FRESH);
                    }
                    else {
                        // assumption is the build was successful, but is stale !
                        this.setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // "filename" does not exist
                this.setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                // error with filesystem/etc or corrupted data in filesystem
                e.printStackTrace();
                this.setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Wraps the playlist in a loader and writes it to an app-private file of that name, replacing
     * earlier contents. Success sets SAVED and broadcasts the name; null or empty input, or an
     * IOException, ends at ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename) ) {
            this.setStatus(LoadStatus.SAVING);
            // Replaces this.loader, so a cancel during the save marks this writer's loader;
            // onDestroy skips that while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(p);
            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        dos = new DataOutputStream ( new BufferedOutputStream (
                                this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        this.loader.write(dos);
                        loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                    } catch (IOException ie) {
                        // The loader is marked FAILED before rethrowing, and the outer catch then
                        // reaches the error report.
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        throw ie;
                    } finally {
                        // Flush and close run even after a failed write; an IOException from
                        // either also ends in ERROR_SAVING.
                        if (dos != null  ) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    this.setStatus(LoadStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(broadcast);
                }
                // Skips the error report below, which only the paths that fall through reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
