/*
 * Turns an open asset descriptor into an AudioInfo with a MediaMetadataRetriever and passes the
 * result to the InfoReceiver given at construction: lookUp produces the value, or null when the
 * tags cannot be read, and deliver hands it on.
 */
package clar.hindimusic.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset; hands null to the receiver when they cannot be read. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioInfo> {
    private final InfoReceiver receiver;

    AssetInfoTask(InfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    AudioInfo lookUp(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor may cover a slice of a larger packaged file, so the offset and length
            // pick out just this track's bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new AudioInfo(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Runs on success and failure alike, so the retriever and the asset are always given
            // back.
            try {
                retriever.release();
                asset.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(AudioInfo audioInfo) {
        receiver.onInfoReceived(audioInfo);
    }
}
