/*
 * Reads the tags of one audio source as a TrackInfoTask. lookUp runs on AsyncTask's background
 * thread and builds an AudioInfo from a MediaMetadataRetriever, or null when the source cannot be
 * read. deliver then passes that result to the receiver on the main thread.
 */
package clar.hindimusic.luna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a stream (http/https uri) or a file path; hands null to the receiver on failure. */
class StreamInfoTask extends TrackInfoTask<String, AudioInfo> {
    private final InfoReceiver receiver;

    StreamInfoTask(InfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    AudioInfo lookUp(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris take the overload with a header map, which the retriever needs for remote
            // sources; anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri);
            }
            return new AudioInfo(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // The retriever is released on every path, failed ones included; release throws the
            // checked IOException here, so it needs its own catch.
            try {
                retriever.release();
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
