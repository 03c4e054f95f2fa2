package com.sylarel.evillaughsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable because the screen keeps the item whose track info is
 * being fetched in its saved instance state, and hands an item to the ringtone service's intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The strings of the Audio246190_track_types array are the names of these constants.
     */
    public enum Type {
        FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String title;
    String album;
    String artist;
    String year;
    String url;
    String description;
    AudioItem.Type type;

    /**
     * Album, artist and year start null; the arrays the lists are built from carry none.
     */
    AudioItem(String url, String title, String description, AudioItem.Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that matches no track: the screen uses it as the current item while the service
     * plays another list. Its url is empty rather than null so comparisons can still read it.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * A bundled sound is named by a plain file name under the playlist's folder: it has no scheme
     * (a scheme ends in ':') and is not an absolute path.
     */
    boolean isAsset() {
        return url != null && url.length() > 0 && url.indexOf(':') < 0 && !url.startsWith("/");
    }

    /**
     * Only http and https URLs can be fetched into the cache, and a live stream never ends, so
     * it cannot be downloaded.
     */
    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * A remote URL (a file or a stream) means something to whoever receives it; a bundled asset's
     * name or a local path does not.
     */
    boolean shouldShareUrl() {
        return isRemote();
    }

    private boolean isRemote() {
        String lower = url != null ? url.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Surrounding blanks and trailing slashes do not change what a URL names, so they are dropped
     * before two URLs are compared. Null stays null.
     */
    static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Items are equal when every field is, so an item read back from a saved list equals the one
     * that was saved.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public final int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public final AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(url, title, description, Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public final AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
