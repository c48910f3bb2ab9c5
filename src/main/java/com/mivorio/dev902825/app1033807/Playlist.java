/*
 * Playlist model that keeps the tracks, a current index and the navigation rules in one object.
 * next and previous go through orderPosition and indexAt, which map between track indices and
 * positions in play order. In sequential mode the mapping is the identity; in shuffle mode it uses
 * shuffleOrder, which is rebuilt when it no longer fits the list. PlaylistLoader converts a list
 * to JSON and back under a shared file lock. PlaylistExpander turns four parallel string arrays
 * into items and then builds a new list.
 */
package com.mivorio.dev902825.app1033807;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its play and repeat modes, its current index and, in shuffle
 * mode, the order the tracks play in. PlaylistExpander builds one from resource arrays, and
 * PlaylistLoader saves and reads one as JSON in the app's files.
 */
public final class Playlist {
    /**
     * Only SHUFFLE changes navigation; the shuffle boolean is stored and saved, but next and
     * previous never read it.
     */
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only by next, and only for AdvanceMode.AUTOMATIC.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionType { AUTOMATIC }

    /**
     * MANUAL is the user's next; AUTOMATIC is the end of a track, which honours the repeat mode.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Held while a playlist file is read or written.
     */
    private static final Object FILE_LOCK = new Object();

    String id;
    String title;
    String description;
    String path;
    /**
     * The asset folder that the items' uris are relative to.
     */
    String folder;
    ExpansionType expansionType;
    PlayMode playMode = PlayMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    boolean shuffle;
    boolean autoPlay;
    long timestamp;
    /**
     * -1 means no track. setCurrentIndex keeps the index inside the list, but fromJson and the
     * loader constructor copy the saved value as it is; getCurrentItem returns null for any value
     * out of range.
     */
    int currentIndex = -1;
    List<AudioItem> items = new ArrayList<>();
    /**
     * When set, a permutation of 0 to size-1 in play order; null until it is first needed in
     * shuffle mode.
     */
    List<Integer> shuffleOrder;
    /**
     * Volatile so it can be read across threads. It is neither saved nor copied, so every loaded
     * or built list starts as Stopped.
     */
    volatile AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Takes over the loader's list objects instead of copying them, so changes made through either
     * playlist show in both. The loader must hold a playlist, from a finished load or from its own
     * constructor, or this throws NullPointerException.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        path = loaded.path;
        folder = loaded.folder;
        expansionType = loaded.expansionType;
        playMode = loaded.playMode;
        repeatMode = loaded.repeatMode;
        shuffle = loaded.shuffle;
        autoPlay = loaded.autoPlay;
        timestamp = loaded.timestamp;
        currentIndex = loaded.currentIndex;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
    }

    /**
     * A list is expandable when the app ships track arrays to build it from.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Audio594060_track_files).length > 0;
    }

    /**
     * Waits for a playlist file that is being read or written, so a list is not compared while
     * it is still being filled.
     */
    static void ensureLoaded() {
        // Returns at once when no file operation holds the lock; it does not start a load itself.
        synchronized (FILE_LOCK) {
            // Taking the lock is the wait.
        }
    }

    public int size() {
        // Null items count as an empty list, so every index check fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isCurrent(int index) {
        // The default -1 is never current, because it fails the range check first.
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current index unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two lists are the same playlist when their ids match, whatever their contents.
     */
    public boolean isSame(Playlist other) {
        // A list whose id is null matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random order. The current track, if any, comes first, so it is not played
     * again before the others.
     */
    public void shuffle() {
        // Collects every index except the current one; when there is no valid current index, all
        // of them go in.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Example: five tracks with current index 2 may shuffle to 3, 0, 4, 1 and then become
            // 2, 3, 0, 4, 1.
            order.add(0, currentIndex);
        }
        // Replaced whatever the play mode is, so calling this in sequential mode prepares an order
        // for a later switch to shuffle.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track,
     * ONE_TRACK stays on it, and after the last track only ALL_TRACKS wraps to the first; OFF
     * returns -1 and leaves the index. A manual next always wraps.
     */
    public int next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // An invalid current index skips the repeat-one case and advances normally.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the position becomes 0, so next starts at the first track in play
        // order.
        int position = orderPosition(currentIndex) + 1;
        if (position >= count) {
            // Example with three tracks in sequential mode and current index 2: position 3 is past
            // the end, so OFF returns -1 and leaves the index at 2, while ALL_TRACKS or a MANUAL
            // advance moves to index 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // With no current track the position becomes -2 and wraps, so previous picks the last
        // track in play order.
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            // Example: with three tracks, the track at position 0 moves back to position 2.
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    private boolean shuffling() {
        if (playMode != PlayMode.SHUFFLE) {
            return false;
        }
        // Also rebuilds the order after tracks were added or removed. When there is a current
        // track, the rebuilt order starts with it, so a next call right afterwards moves to
        // position 1.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * The place of a track in play order; -1 for no track.
     */
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In shuffle mode, an index missing from shuffleOrder also gives -1, which next turns into
        // position 0 and previous into the last position.
        return shuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie between 0 and size-1; next and previous pass only values they have
        // already wrapped into that range.
        return shuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static final class PlaylistLoader {
        /**
         * load moves the state from PENDING to RUNNING and then to DONE or FAILED, and returns
         * early once the state is CANCELLED.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a change made on another thread is seen inside the read loop.
         */
        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * For writing an existing list; a null playlist throws at once.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist throws
         * IOException. Either way the state ends FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // The lock is held for the whole read, so write and ensureLoaded wait until the list
            // is complete.
            synchronized (FILE_LOCK) {
                // A loader that is already cancelled returns without changing its state or its
                // playlist.
                if (isCancelled()) {
                    return;
                }
                state = LoadState.RUNNING;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked after every read of up to 8192 bytes; the whole file
                    // is gathered in memory before it is parsed.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    // Stopping in the middle of the read keeps the previous playlist and leaves
                    // the state CANCELLED; try-with-resources still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    playlist = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                    timestamp = playlist.timestamp;
                    state = LoadState.DONE;
                } catch (JSONException | IllegalArgumentException e) {
                    // JSONException covers malformed text and missing required keys;
                    // IllegalArgumentException comes from valueOf when an enum name is unknown.
                    state = LoadState.FAILED;
                    throw new IOException("Not a saved playlist: " + filename, e);
                } catch (IOException e) {
                    // A FileNotFoundException from openFileInput also ends up here, because it is
                    // a subclass of IOException.
                    state = LoadState.FAILED;
                    throw e;
                }
            }
        }

        /**
         * The playlist must be set, or toJson throws. The stream is neither flushed nor closed
         * here.
         */
        void write(DataOutputStream out) throws IOException {
            synchronized (FILE_LOCK) {
                try {
                    out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json drops a key whose value is null, so null fields are left out of the
                // file and fromJson reads them back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            JSONObject json = new JSONObject().put("id", p.id).put("title", p.title)
                    .put("description", p.description).put("path", p.path).put("folder", p.folder)
                    .put("playMode", p.playMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffle", p.shuffle).put("autoPlay", p.autoPlay).put("timestamp", p.timestamp)
                    .put("currentIndex", p.currentIndex).put("items", items);
            // Optional keys are written only when they have a value, which matches the optional
            // reads in fromJson.
            if (p.expansionType != null) {
                json.put("expansionType", p.expansionType.name());
            }
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // An absent key gives null here, which matches the fields that toJson left out.
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            String expansion = json.optString("expansionType", null);
            p.expansionType = expansion != null ? ExpansionType.valueOf(expansion) : null;
            // playMode, repeatMode, timestamp, items, and each item's uri and type are required;
            // the getters throw JSONException when any of them is missing.
            p.playMode = PlayMode.valueOf(json.getString("playMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffle = json.optBoolean("shuffle");
            p.autoPlay = json.optBoolean("autoPlay");
            p.timestamp = json.getLong("timestamp");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = o.getString("uri");
                builder.title = o.optString("title", null);
                builder.description = o.optString("description", null);
                builder.artist = o.optString("artist", null);
                builder.album = o.optString("album", null);
                builder.year = o.optString("year", null);
                builder.type = AudioItem.TrackType.valueOf(o.getString("type"));
                p.items.add(builder.build());
            }
            // A missing index becomes -1, meaning no current track.
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }

    /**
     * Builds a playlist from the app's track arrays.
     */
    public static final class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen between items.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String id;
        String title;
        String description;
        String path;
        ExpansionType expansionType;
        PlayMode playMode = PlayMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        boolean shuffle;
        boolean autoPlay;
        long timestamp;
        /**
         * Null until addTracks succeeds; if it stays null, build leaves the playlist with its own
         * empty list.
         */
        ArrayList<AudioItem> items;

        /**
         * The list takes the screen's title.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // Any other kind of context leaves the title null.
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        /**
         * One item per entry of the four arrays, which must all have the same length; otherwise
         * no items are added. valueOf throws for a track type that is not a TrackType name.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander ignores the call entirely and keeps its earlier items.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            // Cleared first, so mismatched arrays leave no items instead of the previous ones.
            // Example: three files with two titles give null items, yet the state still ends as
            // EXPANDED.
            items = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Cancelling in the middle of the loop returns with the items made so far,
                    // with the timestamp unchanged and the state CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws here, which leaves the state RUNNING and the
                    // items partial.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // Wall-clock milliseconds of the expansion, carried into the built list and saved by
            // the loader.
            timestamp = System.currentTimeMillis();
            state = ExpandState.EXPANDED;
            return this;
        }

        /**
         * The items' folder is the expander's path. A shuffled list gets its play order here.
         */
        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.path = path;
            p.folder = path;
            p.expansionType = expansionType;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            p.shuffle = shuffle;
            p.autoPlay = autoPlay;
            p.timestamp = timestamp;
            if (items != null) {
                // Copied, so later changes to the expander's list do not reach the playlist.
                p.items = new ArrayList<>(items);
            }
            if (playMode == PlayMode.SHUFFLE) {
                // currentIndex is still -1 at this point, so the order is a full permutation of
                // all tracks.
                p.shuffle();
            }
            return p;
        }
    }
}
