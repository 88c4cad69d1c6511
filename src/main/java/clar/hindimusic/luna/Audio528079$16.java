package clar.hindimusic.luna;

/**
 * Receives the result of looking up track information for an audio item.
 */
final class Audio528079$16 implements TrackLookup.TrackLookupListener {
	/**
	 * Both fields are set once in the constructor and are used only from the callbacks.
	 */
	final Audio528079 owner;
	final AudioItem item;

	Audio528079$16(Audio528079 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		this.owner.showTrackInfo(this.item, trackData);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only status codes -3 and -1 keep the returned HTML; every other code is ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}

}
