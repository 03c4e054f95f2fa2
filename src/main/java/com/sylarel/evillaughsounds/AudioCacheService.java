/*
 * Runs as an Android service that keeps an in-memory map of audio cache items keyed by URI and
 * answers every CacheStore query by forwarding to that map, with fallback values once the map has
 * been cleared. Download, delete, save and load requests come in through onStartCommand or direct
 * calls. Downloads and map persistence are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, whose result broadcasts reach the three inner receivers registered in
 * onCreate. Those receivers update item status in the map, and each status change the map reports
 * is rebroadcast as STATUS_CHANGE and passed to the optional external listener. savingFile and
 * loadingFile name the save or load in flight, so results for any other file name are dropped.
 * onDestroy unregisters the receivers, starts a save to the last loaded file and drops the map.
 */
package com.sylarel.evillaughsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/*
 An AudioCacheService keeps an AudioCacheMap, runs a FileDownloader on a cache miss, loads and saves the map through an AudioCacheLoader and an AudioCacheSaver, and starts an AudioCacheSaver on shutdown.
 The AudioCacheService itself implements the CacheStore interface by delegating to the map.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * These stay null until onCreate registers them and are set back to null in onDestroy, so the
     * null checks in both methods register and unregister each receiver at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * External listener that gets each status change after the STATUS_CHANGE broadcast has been
     * sent; when it is null, only the broadcast goes out.
     */
    private CacheStore.CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * loadedFile names the last file whose load succeeded and is where onDestroy saves the map.
     * pendingFile names a load to start once the current save reports back; an empty string means
     * there is none.
     */
    String loadedFile = "", pendingFile = "";
    /**
     * Name of the save or load now in flight. Receivers ignore results carrying any other name,
     * and startSave and startLoad skip a request for the name already in flight. Both are reset to
     * an empty string when a result arrives, and in onCreate and onDestroy.
     */
    private String savingFile, loadingFile;
    private boolean saving, loading;

    /**
     * The map that every CacheStore method forwards to. onCreate replaces it if it is null or the
     * shared EMPTY instance, a successful load swaps in the map carried by the LOADED broadcast,
     * and onDestroy sets it to null.
     */
    CacheStore cacheMap = new AudioCacheMap();

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        // Only stores the listener; the map's own listener, which calls this one, is installed in
        // onCreate and again after each load.
        this.listener = listener;
    }
    
    /**
     * Each setter below forwards to the map and does nothing once onDestroy has set the map to
     * null.
     */
    @Override
    public final void setItemPosition(String uri, int position) {
        if (cacheMap != null)
            cacheMap.setItemPosition(uri, position);
    }

    @Override
    public final void setItemStatusAt(String atUri, int toPosition, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setItemStatusAt(atUri, toPosition, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
          cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cacheMap != null)
            cacheMap.setFilePath(uri, path);
    }
      
    @Override
    public final void setItemCached(String uri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setItemCached(uri, cached);
    }

    /* Downloads a file into the cache with FileDownloader unless it is already cached */
    public final boolean download(final String uri, boolean overwrite, boolean autoPlay) {
        // A missing map or an empty URI returns false with nothing changed.
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;

        // When overwrite is false and the map flags the URI as cached, the file on disk is checked
        // as well. A flagged item whose file has gone falls through to a fresh download.
        if (!overwrite && cacheMap.isCached(uri)) {
            final String localFilePath = cacheMap.getFilePath(uri);
            final File localFile = new File(localFilePath);

            if (localFile.exists()) {
                // The file is present, so the item becomes READY and ALREADY_IN_CACHE carries the
                // URI, path and autoplay flag, letting listeners use the local copy without any
                // network access.
                cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                Intent fileCachedIntent = new Intent();
                fileCachedIntent.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                fileCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                fileCachedIntent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", uri);
                fileCachedIntent.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", localFilePath);
                fileCachedIntent.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", autoPlay);
                sendBroadcast(fileCachedIntent);
                return true;
            }
        }

        // Going offline returns false before any status is set, so the item keeps whatever status
        // it had.
        if (!NetworkChecker.isAvailable())
            return false;

        // Marks the item QUEUED, makes sure the cache directory exists and records a freshly
        // created path. The downloader's TO_PATH is then read back from the map, so it matches the
        // stored path.
        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        new File(cacheMap.getCacheDirectory()).mkdirs();
        String toPath = cacheMap.createPath(uri);
        cacheMap.setFilePath(uri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.sylarel.evillaughsounds.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", autoPlay);
        // The overwrite argument only decides whether the cached-file check above is skipped; the
        // downloader always receives false here.
        downloadIntent.putExtra("com.sylarel.evillaughsounds.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.sylarel.evillaughsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // True only means the download service was started. The outcome comes back later through
        // FileDownloaderReceiver as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        startService(downloadIntent);

        return true;
    }

    final void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, for example "DOWNLOADED", so receivers get a plain
        // string.
        statusIntent.putExtra("com.sylarel.evillaughsounds.extra.STATUS", status.name());
        statusIntent.putExtra("com.sylarel.evillaughsounds.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used for saver and loader
     * failures, and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.sylarel.evillaughsounds.extra.FILE", "");
        this.sendBroadcast(error);
    }

    @Override
    public final boolean contains(String uri) {
        // The query delegates return false, NONE, an empty string or CacheItem.empty() once the
        // map has been cleared, instead of calling into a null map.
        if (cacheMap != null)
            return cacheMap.contains(uri);
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        if (cacheMap != null)
            return cacheMap.getStatus(uri);
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(uri);
        return "";
    }

    @Override
    public final String createPath(String uri) {
        if (cacheMap != null)
            return cacheMap.createPath(uri);
        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (cacheMap != null)
            return cacheMap.getTempPath(uri);
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getCacheDirectory();
        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    final void startSave(String fileName) {
        // Empty names and a cleared map are ignored.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;
        
        // A request for the name already being saved is dropped. A different name starts another
        // saver and replaces savingFile, after which only the newer save's result is accepted.
        if (!fileName.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels to the saver as a parcelable extra, so the cast requires the
            // current map to be an AudioCacheMap.
            saveIntent.putExtra("com.sylarel.evillaughsounds.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            saveIntent.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
            saving = true;
            savingFile = fileName;
            this.startService(saveIntent);
        }
    }

    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null)
            return;
        
        // Same deduplication as startSave. The loader gets only the file name, and the map is
        // replaced later, when LOADED arrives.
        if (!fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            this.startService(loadIntent);

            // A pending load for this same name is cleared because it is now running.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    public final boolean delete(final String fromUri) {
        // Returns false for a missing map, an empty URI, no network, or an item that is not
        // flagged as cached. Otherwise it returns true even though the file delete finishes later.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable() || !cacheMap.isCached(fromUri))
            return false;

        final String filePath = cacheMap.getFilePath(fromUri);

        // An entry with no path counts as already deleted, and its cached flag and status are
        // left unchanged.
        if (filePath == null || filePath.length() <= 0)
            return true;

        final File localFile = new File(filePath);

        if (localFile.exists()) {
            // An existing file is deleted by FileDeleteTask, whose callback reports the outcome
            // afterwards as either a DELETED or an ERROR broadcast.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean wasDeleted) {
                    if (wasDeleted) {
                        // Deleting only the local file resets the entry to not flagged and READY;
                        // the entry itself stays in the map. The delegates do nothing once
                        // onDestroy has cleared the map while the delete was running.
                        setItemCached(fromUri, false);
                        setStatus(fromUri, CacheItem.CacheStatus.READY);

                        Intent deleted = new Intent();
                        deleted.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.DELETED");
                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                        deleted.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", fromUri);
                        deleted.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", filePath);
                        sendBroadcast(deleted);
                    } else {
                        // The error text comes from a string resource formatted with the local
                        // path, while the FILE extra holds the URI.
                        String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                        Intent error = new Intent();
                        error.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.sylarel.evillaughsounds.extra.FILE", fromUri);
                        sendBroadcast(error);
                    }
                }
            });
            task.execute(filePath);
        } else {
            // The file is already gone, so the flags are reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setItemCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    final void broadcastCancelled(String fileName) {
        // Shared by saver and loader cancellations; it carries the file name, not a URI.
        Intent cancelled = new Intent();
        cancelled.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
        sendBroadcast(cancelled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a LocalBinder that wraps this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again, instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        // NetworkChecker is set up first because download and delete both consult it.
        NetworkChecker.init(this);
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();

        // Every status change in the map is broadcast and then relayed to the external listener;
        // the LOADED handler installs the same pair on any map it swaps in.
        cacheMap.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                broadcastStatusChange(uri, status);

                // Relay the notice outside the service
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });

        // Each receiver is created and registered once per service life. Registering the saver and
        // loader also clears their in-flight name and flag.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sylarel.evillaughsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sylarel.evillaughsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sylarel.evillaughsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) the receivers are registered with RECEIVER_NOT_EXPORTED, so other
        // apps' broadcasts do not reach them. Earlier versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result arrives after the map is dropped.
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here means an earlier save's name cannot make the final
            // startSave below look like a duplicate.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // With no successful load, loadedFile is empty and startSave does nothing. The saver's
        // result arrives after the receiver is gone, so it is not handled.
        startSave(loadedFile);

        // Detaching the listener stops the map from calling back into this service. After the map
        // is nulled, delegate calls from pending delete callbacks do nothing.
        if (cacheMap != null)
            cacheMap.setListener(null);

        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int id) {
        // START and SET_ITEM only make sure the service is running, and any other action is
        // ignored.
        String action = startIntent.getAction();

        if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.START")) {

        } else if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = startIntent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name; loading
            // below uses the same default.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.sylarel.evillaughsounds_cache.dat";

            startSave(fileName);
        } else if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.LOAD_CACHE")) {
            String fileName = startIntent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.sylarel.evillaughsounds_cache.dat";

            startLoad(fileName);
        } else if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = startIntent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = startIntent.getBooleanExtra("com.sylarel.evillaughsounds.extra.OVERWRITE", false);
            boolean autoPlay = startIntent.getBooleanExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.sylarel.evillaughsounds.AudioCache.action.DELETE")) {
            String fromUri = startIntent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Relays the downloader's results into the map and rebroadcasts them under AudioCache actions.
     * Every branch ignores URIs the map does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.evillaughsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri))
                    return;

                final String saveTo = intent.getStringExtra("com.sylarel.evillaughsounds.extra.TO_PATH");
                // The item becomes DOWNLOADING, and the AudioCache DOWNLOADING broadcast repeats
                // the URI and target path.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                Intent downloading = new Intent();
                downloading.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", fromUri);
                downloading.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", saveTo);
                sendBroadcast(downloading);
            }

            // This if is not chained to the DOWNLOADING check, but the action strings differ, so
            // only one branch runs per intent.
            if ("com.sylarel.evillaughsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri))
                    return;

                final String saveTo = intent.getStringExtra("com.sylarel.evillaughsounds.extra.TO_PATH");
                // The cached flag is set before the status, so anything reacting to the DOWNLOADED
                // status already sees the item as cached.
                cacheMap.setItemCached(fromUri, true);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                // The autoplay flag set in download comes back from the downloader and is passed
                // on unchanged.
                boolean autoPlay = intent.getBooleanExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", false);

                Intent downloaded = new Intent();
                downloaded.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("com.sylarel.evillaughsounds.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.sylarel.evillaughsounds.extra.TO_PATH", saveTo);
                downloaded.putExtra("com.sylarel.evillaughsounds.extra.AUTOPLAY", autoPlay);
                sendBroadcast(downloaded);
            } else if ("com.sylarel.evillaughsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri))
                    return;

                // A cancelled download only changes status, which itself reaches listeners through
                // STATUS_CHANGE.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
            } else if ("com.sylarel.evillaughsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri))
                    return;
                
                // ERROR status is set first, then a detailed error is sent if the downloader
                // supplied a message, or the generic one if it did not.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                final String errorMessage = intent.getStringExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE");

                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    Intent error = new Intent();
                    error.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.sylarel.evillaughsounds.extra.ERROR_MESSAGE", errorMessage);
                    error.putExtra("com.sylarel.evillaughsounds.extra.FILE", fromUri);
                    sendBroadcast(error);
                }
            }
        }
    }

    /**
     * Each of the three outcomes clears the saving state and then starts any pending load, so a
     * load requested during a save runs only after the save reports back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                // Results for other names, such as a save replaced by a newer one, are ignored.
                if (fileName == null || !fileName.equals(savingFile))
                    return;

                Intent saved = new Intent();
                saved.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
                sendBroadcast(saved);

                saving = false;
                savingFile = "";

                // startLoad already clears pendingFile when it starts that name; the reset after
                // it covers a name that was skipped as already loading.
                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return;

                broadcastCancelled(fileName);
                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.sylarel.evillaughsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return;

                broadcastError();
                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles loader results. Only LOADED touches the map; CANCELLED and ERROR keep the current
     * map and just clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFile))
                    return;

                // The loaded name is kept so onDestroy saves back to the same file.
                loadedFile = fileName;
                // The current map is replaced wholesale, so status changes made to the previous
                // map since the load began do not carry over.
                cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.sylarel.evillaughsounds.extra.AUDIO_CACHE");
                if (fileName.equals(pendingFile))
                    pendingFile = "";

                // The replacement map needs the same listener as in onCreate, or its status
                // changes would stop being broadcast and relayed.
                cacheMap.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                        broadcastStatusChange(uri, status);

                        // Relay the notice outside the service
                        if (listener != null)
                            listener.onStatusChanged(uri, status);
                    }
                });

                Intent loaded = new Intent();
                loaded.setAction("com.sylarel.evillaughsounds.AudioCache.broadcast.LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra("com.sylarel.evillaughsounds.extra.FILENAME", fileName);
                sendBroadcast(loaded);

                loading = false;
                loadingFile = "";
            } else if ("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFile))
                    return;

                // The cancellation broadcast uses the file name, the same as for a cancelled save.
                broadcastCancelled(fileName);
                loading = false;
                loadingFile = "";
            } else if ("com.sylarel.evillaughsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.sylarel.evillaughsounds.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFile))
                    return;

                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }
}
