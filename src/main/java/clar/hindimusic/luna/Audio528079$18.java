package clar.hindimusic.luna;

final class Audio528079$18 implements Runnable {
	final AudioItem item;
	final Audio528079 owner;

	Audio528079$18(Audio528079 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This is the fallback path: it shows the info dialog with only the item's own title and
		// description. Unlike $17, it pushes the dialog state before filling in the fields.
		this.owner.removeDialog(3);
		this.owner.onTrackInfoLookupFinished();
		this.owner.pushDialogState();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.createCoverArtUrlFromTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
