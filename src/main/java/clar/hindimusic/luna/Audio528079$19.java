package clar.hindimusic.luna;

import android.widget.Toast;

final class Audio528079$19 implements Runnable {
	final Audio528079 owner;

	Audio528079$19(Audio528079 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The literal 1 is the duration argument, which matches Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
