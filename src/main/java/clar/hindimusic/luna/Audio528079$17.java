package clar.hindimusic.luna;

final class Audio528079$17 implements TrackDetailsListener {
	final AudioItem item;
	final Audio528079 owner;

	Audio528079$17(Audio528079 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		// Dialog 3 is dropped before dialog 2 is shown, so the two are never up together.
		this.owner.removeDialog(3);
		this.owner.onTrackInfoLookupFinished();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, with the item's title and description and
		// empty text in place of artist, album and year.
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// This runs after every trackInfo field is set, so the cover art URL is built from this
		// item's values and not from the previous one's.
		this.owner.createCoverArtUrlFromTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.pushDialogState();
		this.owner.showDialog(2);
	}
}
