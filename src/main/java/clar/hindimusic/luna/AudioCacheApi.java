package clar.hindimusic.luna;

/**
 * What a cache service offers its clients; a StatusListener hears every status change of an item.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * fileName receives the item's URI, which is the key of its map entry.
         */
        void onStatusChanged(String fileName, CacheItem.ItemStatus status);
    }
}
