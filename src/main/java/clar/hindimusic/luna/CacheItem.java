package clar.hindimusic.luna;

/**
 * One entry of an AudioCacheMap: where the file of a URI is kept, whether it is there (ready),
 * its status, the playback progress and the temporary path of a running download.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean ready;
    /**
     * path and tempPath start empty rather than null.
     */
    public String path = "";
    public String tempPath = "";
    public ItemStatus status = ItemStatus.NONE;
    public int progress;

    /**
     * A fresh item: not ready, status NONE, progress 0 and both paths empty.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
