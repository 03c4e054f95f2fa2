package com.sylarel.evillaughsounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items, one per URI. It is Parcelable because it travels in the intents of the
 * AudioCacheSaver and the AudioCacheLoader; the saver also stores its parcel as the cache file.
 * The methods are synchronized because CacheSyncTask changes items on a background thread while
 * the service's receivers change them on the main thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Shared placeholder; AudioCacheService replaces it with a map of its own before use. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /** Not parcelled: a map read back from a parcel has no listener until one is set. */
    private CacheStore.CacheListener listener;

    /** A download is written here beside its final path and renamed to it once complete. */
    static String tempPathOf(String filePath) {
        return filePath + ".part";
    }

    /** Items are added by the first write for their URI. */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public final synchronized void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized void setItemPosition(String uri, int position) {
        itemFor(uri).position = position;
    }

    @Override
    public final synchronized void setItemStatusAt(String atUri, int toPosition, CacheItem.CacheStatus status) {
        itemFor(atUri).position = toPosition;
        setStatus(atUri, status);
    }

    /** The listener hears of the new status only when it differs from the item's old one. */
    @Override
    public final synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public final synchronized void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    @Override
    public final synchronized void setItemCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    @Override
    public final synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    @Override
    public final synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Empty, never null, for an unknown URI, so callers can hand it to new File. */
    @Override
    public final synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The name is the SHA-1 of the URI in hex, unique per URI and safe on any file system, plus
     * the URI's file extension so the file keeps its type.
     */
    @Override
    public final String createPath(String uri) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(Charset.forName("UTF-8")));
            name = String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        return new File(getCacheDirectory(), name).getPath();
    }

    /** Beside the item's file, or beside the path createPath gives when it has none yet. */
    @Override
    public final synchronized String getTempPath(String uri) {
        String path = getFilePath(uri);
        return tempPathOf(path.length() > 0 ? path : createPath(uri));
    }

    /**
     * The app's own folder on external storage, worked out from Environment because the map is
     * made with no context.
     */
    @Override
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sylarel.evillaughsounds/cache/audio").getPath();
    }

    /** The item itself, so changes to it change the map; a fresh empty item for an unknown URI. */
    @Override
    public final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.status.name());
            out.writeString(item.filePath);
            out.writeInt(item.position);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public final AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.cached = in.readInt() != 0;
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.position = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public final AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
