package clar.hindimusic.luna;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, at most maxSize of them: one more drops the oldest entry, deleting its
 * downloaded file and reporting that to the delete listener. Downloads go to the public music
 * directory, named after the last segment of their URI (the whole URI, encoded, when it has no
 * path). The methods lock the map because the
 * service, the loader, saver and updater threads and the activity's sync task share it.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String item, String path, boolean result);
    }

    /**
     * With maxSize 0, the put that adds an entry also drops it, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteResultListener deleteListener;
    /**
     * Insertion order, not access order: reading an entry never refreshes it, and putting an
     * existing URI keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so size() already counts the new entry. With maxSize 3
                // the map holds 3 entries, and the fourth put drops the first.
                boolean remove = size() > maxSize;
                CacheItem item = eldest.getValue();
                // The entry is dropped either way; its file is deleted only when the download
                // finished and the file is still there.
                if (remove && item.ready && new File(item.path).exists()) {
                    deleteFile(eldest.getKey(), item.path);
                }
                return remove;
            }
        };
    }

    private void deleteFile(final String uri, final String path) {
        // The deletion runs as a task. The listener is read when the result arrives, so one set in
        // the meantime still hears it.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * Callers hold the lock. Creating an entry is a put, so it can evict the oldest one.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.path = pathInDirectory(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Reading never adds an entry, so it never evicts one either.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).ready;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).ready = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Called after the lock is released, so the listener never runs while this map is locked.
        notifyStatus(uri, status);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.ItemStatus status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    private void notifyStatus(String uri, CacheItem.ItemStatus status) {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call cannot give null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "clar.hindimusic.luna").getPath();
    }

    /**
     * The file of a URI is its entry's path; a name not in the map (a URI or a path itself) gets
     * its last segment in the cache directory.
     */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : pathInDirectory(uri);
    }

    private String pathInDirectory(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI ending in /a/song.mp3 gives song.mp3. URIs with the same last segment share one
        // path.
        return new File(getDirectory(), name != null ? name : Uri.encode(uri)).getPath();
    }

    /**
     * The temporary file sits beside the final one and keeps its extension, so the media store
     * accepts it in the music directory.
     */
    public synchronized String createTempPath(String uri) {
        File file = new File(getItemPath(uri));
        // For example, .../song.mp3 gives .../tmp_song.mp3.
        return new File(file.getParentFile(), "tmp_" + file.getName()).getPath();
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        item(uri).tempPath = tempPath;
    }

    public synchronized String getItemTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /**
     * The other map's entries replace this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Each map's lock is taken on its own, never both together, so two maps merging into each
        // other cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Existing URIs keep their position, and new ones go to the end. Going past maxSize
            // drops the oldest entries and deletes their downloaded files.
            items.putAll(entries);
        }
    }

    /**
     * The map file is a JSON array of the entries, oldest first.
     */
    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Insertion order, oldest first; readFrom() puts the entries back in the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("tempPath", item.tempPath).put("ready", item.ready)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is rewritten whole.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read() gives -1 at the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The read map has the default size and no listeners. A file with more entries keeps only
        // the newest, and the puts that drop older entries delete their downloaded files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.tempPath = object.getString("tempPath");
                item.ready = object.getBoolean("ready");
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                map.items.put(object.getString("uri"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
