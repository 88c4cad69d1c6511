package clar.hindimusic.luna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast stats page (/7.html on the server of a live stream uri) and hands the figures to
 * its receiver, or ShoutcastInfo.empty() when the page cannot be had or read.
 */
class TrackLookupTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * Applies to connecting and to each read, so a stalled server ends the lookup with empty().
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final ShoutcastInfo.InfoReceiver receiver;

    TrackLookupTask(ShoutcastInfo.InfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    ShoutcastInfo lookUp(String uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server answers /7.html with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode makes the request. A redirect between http and https is not
            // followed, so its 3xx gives empty().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Reads the whole body. The read timeout bounds each read, not the total.
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                }
                // The digits and commas that parse needs decode the same in UTF-8 and ASCII.
                return ShoutcastInfo.parse(page.toString("UTF-8"));
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
        finally {
            if (connection != null) {
                // Runs after every return, including the early one for a status other than 200.
                connection.disconnect();
            }
        }
    }

    @Override
    void deliver(ShoutcastInfo shoutcastInfo) {
        receiver.onInfoReceived(shoutcastInfo);
    }
}
