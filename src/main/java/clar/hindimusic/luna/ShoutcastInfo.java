package clar.hindimusic.luna;

/**
 * The figures of a Shoutcast v1 stats page (/7.html), whose body is
 * CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. empty() is the one "no data" value,
 * compared by identity.
 */
class ShoutcastInfo {
    /**
     * Callers compare with == against empty(), so every failure in parse returns this one object.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    interface InfoReceiver {
        void onInfoReceived(ShoutcastInfo shoutcastInfo);
    }

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String description;

    private ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Reads a stats page; empty() when it has no body of seven comma-separated fields. */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        // Either tag missing, or a closing tag before the opening one, means there is no stats
        // body.
        if (start < 0 || end < start) {
            return EMPTY;
        }
        // The song title is last and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // A short body, such as "1,1,5", is not a stats page.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // "3,1,10,100,7,128,Raga, Live" gives 3 listeners, bitrate 128 and the title "Raga,
            // Live".
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** The stream's current song title, "" when none. */
    String getDescription() {
        return description;
    }
}
