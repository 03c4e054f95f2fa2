package com.sylarel.evillaughsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list of sounds the screen shows and the player plays, with its current track and modes.
 * Lists are made by a PlaylistExpander (from the resource arrays) or read by a PlaylistLoader
 * (from the file the manager saved).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a user's previous or next; AUTOMATIC is the player moving on at the end of a
     * track.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    String id;
    String name;
    String location;
    /** The assets folder the bundled sounds (AudioItem.isAsset) are opened from. */
    String folder;
    String description;
    String category;
    String ownerClass;
    long createdTime;
    long updatedTime;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of the indices of items, the play order while shuffling. An order that does
     * not cover the list (a new list, or a mode set without shuffle()) is made afresh on the next
     * move.
     */
    List<Integer> shuffleOrder = new ArrayList<Integer>();
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    /** What the player does with this list; the screen stores its name, so never null. */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Index into items of the current track, -1 for none. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The list the loader read. The loader has already built it, so the context is not needed.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        location = p.location;
        folder = p.folder;
        description = p.description;
        category = p.category;
        ownerClass = p.ownerClass;
        createdTime = p.createdTime;
        updatedTime = p.updatedTime;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        currentIndex = p.currentIndex;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null outside the list. */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list means no current track. */
    void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    boolean isCurrentIndex(int i) {
        return i != -1 && i == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index, in shuffle order while shuffling, else in
     * list order. Past the last track ALL_TRACKS and ONE_TRACK wrap to the first, while OFF
     * returns -1 and keeps the index (the player then stops). ONE_TRACK repeats the track when the
     * player advances by itself. With no current track the first one is next.
     */
    int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advance == Advance.AUTOMATIC && currentIndex != -1) {
            return currentIndex;
        }
        return moveTo(position() + 1);
    }

    /**
     * Moves to the previous track, the mirror of a manual next: before the first track (or with no
     * current track) the repeat modes wrap to the last, while OFF returns -1 and keeps the index.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        return moveTo(position() - 1);
    }

    /**
     * The current track's position in the play order, -1 for none.
     */
    private int position() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int moveTo(int position) {
        int size = items.size();
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = position < 0 ? size - 1 : 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** A new random order of all indices. */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same list is the one with the same id, whatever its items, modes or current track: a
     * list read back from the file, or expanded again by the manager from this list's id, is
     * still this list.
     */
    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * The screen calls this right before comparing two lists field by field. That comparison
     * reads plain fields, and equals of strings, enums and lists of AudioItem and Integer; none
     * of them is computed lazily or cached here, so there is nothing to make ready.
     */
    static void prepareComparison() {
    }

    /**
     * Online, the list goes through the playlist manager (load the saved file, else expand and
     * save); offline, the screen builds it at once from the arrays.
     */
    static boolean isExpandable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a list from the resource arrays. The id is the path when none is given, and the
     * folder is the path, else the id: the manager expands again from the current list's id and
     * name alone, and the folder (and isSameAs) must come out the same.
     */
    static class PlaylistExpander {

        enum Source { RESOURCES }

        enum ExpanderState { CREATED, RUNNING, CANCELLED, DONE }

        /** Written by cancel() on the main thread while addTracks runs on the manager's thread. */
        volatile ExpanderState state = ExpanderState.CREATED;

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        String path;
        Source source = Source.RESOURCES;
        LoadMode loadMode = LoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        String description;
        String category;
        long createdTime;
        long updatedTime;

        /** The list is named after the app; its id follows from the path. */
        PlaylistExpander(Context context) {
            this.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per file name; the other arrays give the same track's title,
         * description and type (a Type constant's name). A cancel stops the loop.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** The list, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : path;
            p.name = name;
            p.folder = path != null ? path : id;
            p.description = description;
            p.category = category;
            p.ownerClass = ownerClass;
            p.createdTime = createdTime;
            p.updatedTime = updatedTime;
            p.items = new ArrayList<AudioItem>(items);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.loadMode = loadMode;
            state = ExpanderState.DONE;
            return p;
        }
    }

    /**
     * Reads and writes a list as one JSON document: the save time and the whole list, with its
     * items, modes, current index and shuffle order, so a loaded list plays on as it was saved.
     */
    static class PlaylistLoader {

        enum LoaderState { CREATED, RUNNING, CANCELLED, FAILED, DONE }

        /** Set to CANCELLED by the manager on the main thread while load runs on its thread. */
        volatile LoaderState state = LoaderState.CREATED;

        /** When the file was written, in ms. */
        long savedTime;

        /** The list to write, or the list read. */
        Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the list from the app's private file. A missing file throws FileNotFoundException
         * and bytes that are not JSON throw IOException; a JSON document that does not hold a
         * list leaves FAILED in state. A cancel while reading leaves CANCELLED and no list.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a JSON document: " + filename, e);
            }
            try {
                Playlist p = new Playlist();
                savedTime = json.getLong("savedTime");
                p.id = string(json, "id");
                p.name = string(json, "name");
                p.location = string(json, "location");
                p.folder = string(json, "folder");
                p.description = string(json, "description");
                p.category = string(json, "category");
                p.ownerClass = string(json, "ownerClass");
                p.createdTime = json.getLong("createdTime");
                p.updatedTime = json.getLong("updatedTime");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "url"), string(o, "title"),
                            string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                playlist = p;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            } catch (IllegalArgumentException e) {
                // a mode or type name that is no constant
                state = LoaderState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the time now (savedTime).
         */
        void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                savedTime = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTime", savedTime);
                json.put("id", orNull(p.id));
                json.put("name", orNull(p.name));
                json.put("location", orNull(p.location));
                json.put("folder", orNull(p.folder));
                json.put("description", orNull(p.description));
                json.put("category", orNull(p.category));
                json.put("ownerClass", orNull(p.ownerClass));
                json.put("createdTime", p.createdTime);
                json.put("updatedTime", p.updatedTime);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("loadMode", p.loadMode.name());
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", orNull(item.url));
                    o.put("title", orNull(item.title));
                    o.put("description", orNull(item.description));
                    o.put("type", item.type.name());
                    o.put("album", orNull(item.album));
                    o.put("artist", orNull(item.artist));
                    o.put("year", orNull(item.year));
                    items.put(o);
                }
                json.put("items", items);
                JSONArray order = new JSONArray();
                for (Integer i : p.shuffleOrder) {
                    order.put(i.intValue());
                }
                json.put("shuffleOrder", order);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("could not write the playlist", e);
            }
        }

        /** JSON drops a null value, so a null string is written as JSON null to read back null. */
        private static Object orNull(String s) {
            return s != null ? s : JSONObject.NULL;
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
