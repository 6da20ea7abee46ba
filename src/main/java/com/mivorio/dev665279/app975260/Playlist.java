/*
 * Holds a station's ordered tracks plus a cursor, and decides which track plays next or before it
 * under the repeat and shuffle modes. A playlist comes from PlaylistBuilder, which copies its
 * public String fields by reflection into the playlist's fields of the same name and can expand
 * .pls and .m3u entries by downloading them. It can also come from PlaylistLoader, which writes
 * those String fields, the cursor and the items to a private JSON file and reads them back. Only
 * these two nested classes fill the item list. The cursor and the cached shuffle order are not
 * synchronized.
 */
package com.mivorio.dev665279.app975260;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A station's list of tracks with its current index and play modes. The current index is -1 when
 * no track is current: in an empty list, and after next() ran past the end with repeat off.
 */
public class Playlist {
    /**
     * OFF stops after the last track. ONE_TRACK repeats the current track only when that track
     * ends by itself. ALL_TRACKS wraps around at both ends of the play order.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE plays a random order that stays fixed until next() wraps it under ALL_TRACKS;
     * SEQUENTIAL plays in index order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** AUTOMATIC: build() expands the expandable entries by itself. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * The list's identity: isSameAs and matches compare it, and a screen's builder sets it to the
     * screen's class name.
     */
    public String id;
    public String title;
    // Metadata copied between a playlist and its builder
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String version;
    public String copyright;
    public String year;
    public String subtitle;
    public String createdDate;
    public String modifiedDate;
    public String savedDate;
    public String expandedDate;
    public String extras;
    public String metadata;
    public String properties;
    public String settings;
    public String nowPlayingUrl;
    public String nowPlayingUrlType;
    public String websiteUrlType;
    public String color;
    public String episode;
    public String encoder;
    public String sourceType;
    public String type;
    /** The assets folder that holds the playlist's ASSET items. */
    public String folder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Copied from the builder; next() and previous() read it on every call, so changing it takes
     * effect at the next move.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The first move under SHUFFLE builds an order that starts at the current track, and that
     * order stays cached afterwards.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /** Makes the shuffle orders of all playlists; set up by ensureInitialized. */
    private static Random random;

    /**
     * Filled only by build() and PlaylistLoader.load; no method adds or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The item indexes in shuffled play order, made when SHUFFLE first needs them. */
    private List<Integer> shuffleOrder;

    /**
     * The public String fields of a class: for a playlist its id, title, folder and metadata, for
     * a builder the same and its path.
     */
    private static List<Field> getStringFields(Class<?> type) {
        // getFields returns only public fields, in no fixed order; order does not matter here
        // because every use goes by field name. Example: for Playlist this picks id, title and
        // folder, but not repeatMode, which is not a String.
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Sets up the state that all playlists share. Calling it again does nothing. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that threads racing on the first call create a single shared Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the types array has an expandable entry (type PLAYLIST) with its file. */
    public static boolean isExpandable(Activity activity, int typesId, int filesId) {
        Resources res = activity.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Only indexes present in both arrays count. Example: with 3 types, 2 files and PLAYLIST
        // at index 2, the result is false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Compares with the constant's exact name, so "playlist" in lower case does not count.
            if (AudioItem.Type.PLAYLIST.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Accepts any value without a range check. An index outside the list reads as no current track
     * in getCurrentItem, and next() then starts again from the first track in the order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current item, or null when no track is current. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null for an index outside the list. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the first item that is the same track (AudioItem.isSameAs), or -1. */
    public int indexOf(AudioItem item) {
        // The first match wins when the same track appears more than once.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null also count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same content: a playlist with the same id and the same tracks in the same order. */
    public boolean matches(Object other) {
        // Example: the same id with items [a, b] against [b, a] gives false; [a, b] against [a2,
        // b] gives true when a2 isSameAs a.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)
                || ((Playlist) other).items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in play order. With ONE_TRACK, a track that ended (AUTOMATIC) stays
     * current. At the end of the order, ALL_TRACKS starts again from its start (a new shuffle in
     * SHUFFLE), otherwise no track is current (-1).
     */
    public void next(AdvanceReason reason) {
        // With an empty list there is nothing to move to, and the index stays -1.
        if (items.isEmpty()) {
            return;
        }
        // Only an AUTOMATIC advance repeats the track; a MANUAL advance moves on as usual, and
        // without a valid current track the repeat does not apply.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> order = getPlayOrder();
        // This is a position in the play order, not an item index. A current index of -1, or any
        // index missing from the order, gives indexOf -1 and so position 0, the first track.
        // Example: SEQUENTIAL order [0, 1, 2] at index 1 moves to 2; at index 2 the position
        // becomes 3, the end.
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Passing -1 lets the new round start with any track, including the one that just
                // ended.
                shuffleOrder = makeShuffleOrder(-1);
                order = shuffleOrder;
            }
            position = 0;
        }
        currentIndex = order.get(position);
    }

    /**
     * Moves to the previous track in play order; from -1 (past the end) to the last one. At the
     * start of the order, ALL_TRACKS goes to its last track, otherwise the first track stays.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = getPlayOrder();
        // A current index past the end (-1) maps to the position size, so the step back lands on
        // the last track of the order.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = order.size();
        }
        // Example: at position 0 with OFF or ONE_TRACK, nothing changes; with ALL_TRACKS the
        // cursor wraps to the last track.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /** The item indexes in the order they play under the shuffle mode. */
    private List<Integer> getPlayOrder() {
        // The shuffle order is cached between calls, while SEQUENTIAL builds the order 0..size-1
        // again on every call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null) {
                // Built with the current track first, so the running track keeps its place and the
                // rest follow it in random order.
                shuffleOrder = makeShuffleOrder(currentIndex);
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** A random order of all item indexes, beginning with first when that is a valid index. */
    private List<Integer> makeShuffleOrder(int first) {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Uses the shared Random, so every playlist draws from one generator.
        Collections.shuffle(order, random);
        if (isValidIndex(first)) {
            // Integer.valueOf selects remove(Object), which removes the value first rather than
            // the element at position first.
            order.remove(Integer.valueOf(first));
            // Example: the shuffle [2, 0, 3, 1] with first 3 becomes [3, 2, 0, 1].
            order.add(0, first);
        }
        return order;
    }

    /**
     * Makes a playlist from tracks. Screens build lists without expandable entries on the main
     * thread; a PlaylistManager builds on its worker thread, where build() downloads each
     * expandable entry's playlist file and puts its streams in the entry's place. cancel() stops
     * that from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * In milliseconds: the limit for connecting, and for each read, while downloading an
         * expandable entry.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        // Metadata copied between a playlist and its builder
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String version;
        public String copyright;
        public String year;
        public String subtitle;
        public String createdDate;
        public String modifiedDate;
        public String savedDate;
        public String expandedDate;
        public String extras;
        public String metadata;
        public String properties;
        public String settings;
        public String nowPlayingUrl;
        public String nowPlayingUrlType;
        public String websiteUrlType;
        public String color;
        public String episode;
        public String encoder;
        public String sourceType;
        public String type;
        /** The assets folder of the playlist's ASSET items. */
        public String path;
        /**
         * AUTOMATIC is the only source, so build() always expands PLAYLIST entries.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are volatile because cancel() and the state queries run on threads other
         * than the one running build().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /** The download of an expandable entry in progress, so cancel() can stop it. */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A builder for a screen's playlist: the screen's class name is the id. */
        public PlaylistBuilder(Activity activity) {
            // The title is null when the screen has none.
            this(activity.getClass().getName(),
                    activity.getTitle() != null ? activity.getTitle().toString() : null);
        }

        /** Adds one track per index of the parallel arrays; types holds AudioItem.Type names. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count. The other arrays must be at least as long, and each types
            // entry must name an AudioItem.Type, otherwise valueOf throws
            // IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public PlaylistBuilder fromResources(Activity activity, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = activity.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * The playlist, its first track current. Null when cancelled or when an expandable
         * entry's playlist file could not be read.
         */
        public Playlist build() {
            // Set first, so isRunning is true and isPending false for the whole build, including
            // one that ends in an exception.
            started = true;
            try {
                Playlist playlist = new Playlist();
                // The id, title and metadata go to the playlist's fields of the same name.
                for (Field field : getStringFields(PlaylistBuilder.class)) {
                    try {
                        // The builder's value replaces the playlist's field, nulls included.
                        Playlist.class.getField(field.getName()).set(playlist, field.get(this));
                    } catch (NoSuchFieldException e) {
                        // path, which becomes the folder below
                    }
                }
                playlist.folder = path;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Checked between tracks; a cancel during an expansion breaks its download, and
                // this check then returns null.
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (track.type == AudioItem.Type.PLAYLIST && source == PlaylistSource.AUTOMATIC) {
                        // The entry is replaced by all of its streams, possibly none, so the
                        // indexes of later tracks shift.
                        playlist.items.addAll(expand(track));
                    } else {
                        playlist.items.add(track);
                    }
                }
                if (cancelled) {
                    return null;
                }
                // The first track, or -1 when the list came out empty.
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
                return playlist;
            } catch (IOException e) {
                // A cancel disconnects in mid-download and causes an IOException, which is
                // expected and so is not logged.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // cancel()'s disconnect can also fail the download inside HttpURLConnection.
                if (!cancelled) {
                    throw e;
                }
                return null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                // Set on every exit, including null results and exceptions, so isRunning turns
                // false.
                finished = true;
            }
        }

        /**
         * Downloads the entry's .pls or .m3u file and gives a STREAM item for each stream in it:
         * FileN=url with its TitleN=title in a .pls, each line that is not a # comment in an
         * .m3u. A stream without its own title gets the entry's title.
         */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            // Parallel lists: urls[i] and titles[i] describe one stream, and a null title means
            // the entry's title is used.
            List<String> urls = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            HttpURLConnection http = (HttpURLConnection) new URL(entry.uri).openConnection();
            // Published before any network use, so a cancel() from another thread can disconnect
            // it.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Checked after publishing: a cancel that came earlier is seen here, and one that
                // comes later finds the connection to disconnect.
                if (cancelled) {
                    return new ArrayList<>();
                }
                // getInputStream makes the connection; the body is always decoded as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                try {
                    boolean pls = false;
                    List<String> numbers = new ArrayList<>();
                    Map<String, String> plsFiles = new HashMap<>();
                    Map<String, String> plsTitles = new HashMap<>();
                    String line;
                    // Reading stops at end of file or on a cancel; streams from a cut-off read are
                    // still built, and build() then returns null.
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        int equals = line.indexOf('=');
                        // The [playlist] header, in any letter case, switches the rest of the file
                        // to .pls parsing; non-comment lines before it are read as .m3u entries.
                        if (line.equalsIgnoreCase("[playlist]")) {
                            pls = true;
                        } else if (pls && equals > 0) {
                            String key = line.substring(0, equals).trim();
                            String value = line.substring(equals + 1).trim();
                            // Example: File2=u2 and Title2=Radio are both stored under the number
                            // "2"; regionMatches ignores case, so file2 matches as well.
                            if (key.regionMatches(true, 0, "File", 0, 4)) {
                                numbers.add(key.substring(4));
                                plsFiles.put(key.substring(4), value);
                            } else if (key.regionMatches(true, 0, "Title", 0, 5)) {
                                plsTitles.put(key.substring(5), value);
                            }
                        } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                            urls.add(line);
                            titles.add(null);
                        }
                    }
                    // Streams follow the order of the File lines, not numeric order; a Title with
                    // no File adds nothing, and a File with no Title gets null.
                    for (String number : numbers) {
                        urls.add(plsFiles.get(number));
                        titles.add(plsTitles.get(number));
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() no longer reaches this
                // finished connection.
                connection = null;
                http.disconnect();
            }
            List<AudioItem> streams = new ArrayList<>();
            for (int i = 0; i < urls.size(); i++) {
                // An empty or missing stream title falls back to the entry's title, and every
                // stream takes the entry's description.
                String title = TextUtils.isEmpty(titles.get(i)) ? entry.title : titles.get(i);
                streams.add(new AudioItem(urls.get(i), title, entry.description, AudioItem.Type.STREAM));
            }
            return streams;
        }

        /** Stops a build, also in the middle of a download; build() then gives null. */
        public void cancel() {
            // The flag is set first, then the disconnect: the worker sees the flag at its next
            // check, and the disconnect breaks a read that is blocked.
            cancelled = true;
            // Read into a local once, because the worker can set the field to null between the
            // check and the call.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // True only between the start and the end of build().
            return started && !finished;
        }

        public boolean isPending() {
            // A cancelled builder never reports pending, even before build() has run.
            return !started && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * holds the time it was written (timestamp), each String field of the playlist (id, title,
     * folder, metadata) under its name, the current index and the items. Setting
     * state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save starts, RUNNING during it, then DONE or FAILED. CANCELLED is
         * set from outside; finish() never overwrites it, and load() does not start once it is
         * set.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and can watch progress.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since 1970. */
        public long timestamp;
        private Playlist playlist;
        /**
         * True only while load() runs; save() never sets it.
         */
        private volatile boolean loading;

        /** A loader that reads a playlist with load(). */
        public PlaylistLoader() { }

        /** A loader that writes this playlist with save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is none and
         * IOException when it cannot be read; a file that is no playlist leaves the loader FAILED,
         * a cancel leaves it CANCELLED, and getPlaylist then gives null.
         */
        public void load(Context context, String name) throws IOException {
            // A loader cancelled before it starts reads nothing and keeps its current playlist.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            loading = true;
            try {
                String text;
                // openFileInput throws FileNotFoundException for a missing file; the IOException
                // handler below marks FAILED before rethrowing it.
                InputStream in = context.openFileInput(name);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    // Checked once per 8192-byte chunk, so a cancel stops the reading of a large
                    // file soon.
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // A cancel during reading stops here, before any parsing.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Text that is not JSON throws JSONException, which is handled as FAILED without
                // rethrowing.
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                for (Field field : getStringFields(Playlist.class)) {
                    // A missing key gives null, which matches save(): JSONObject.put with a null
                    // value removes the key, so null fields are left out of the file.
                    field.set(loaded, json.optString(field.getName(), null));
                }
                // items, currentIndex and timestamp are required; a missing one throws
                // JSONException and fails the load.
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    JSONObject object = items.getJSONObject(i);
                    AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
                            object.optString("description", null), AudioItem.Type.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    loaded.items.add(item);
                }
                // Restored exactly as saved, without a range check; -1 means no current track.
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                // Assigned only after a complete parse, so a load that fails part-way never
                // publishes a half-built playlist.
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                // FAILED is set before the exception reaches the caller.
                finish(LoaderState.FAILED);
                throw e;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } finally {
                // Cleared on every exit, so isLoading turns false after an exception as well.
                loading = false;
            }
        }

        /** Writes the playlist to the file, with the current time as its timestamp. */
        public void save(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // A single clock reading serves both the file and the timestamp field, so the two
                // always agree.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                for (Field field : getStringFields(Playlist.class)) {
                    // A null field makes put remove the key, so the field is left out of the file.
                    json.put(field.getName(), field.get(playlist));
                }
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("type", item.type.name());
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("year", item.year);
                    items.put(object);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the file is closed, so a failed write leaves the previous
                // timestamp.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // JSON errors reach the caller as an IOException, after FAILED is set.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The playlist read by load() or given to save(); null after a failed or cancelled load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Ends a load or save with this state, unless it was cancelled meanwhile. */
        private void finish(LoaderState end) {
            // Example: a cancel that arrives after load()'s last check keeps CANCELLED even though
            // the parse succeeded and the playlist was assigned.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** A load() is reading the file. */
        public boolean isLoading() {
            // False during save(), which never sets loading.
            return loading && state == LoaderState.RUNNING;
        }
    }
}
