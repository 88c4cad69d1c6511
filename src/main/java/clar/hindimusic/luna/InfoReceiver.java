package clar.hindimusic.luna;

/** Receives the tags read by AssetInfoTask or StreamInfoTask, or null when they could not be read. */
interface InfoReceiver {
    /**
     * Implementations must accept null, which stands for unreadable tags.
     */
    void onInfoReceived(AudioInfo audioInfo);
}
