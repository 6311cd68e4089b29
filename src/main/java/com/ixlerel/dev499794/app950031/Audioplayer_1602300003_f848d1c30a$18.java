package com.ixlerel.dev499794.app950031;

/**
 * Shows track info using only the item's own title and description. Every looked-up field is set
 * empty.
 */
final class Audioplayer_1602300003_f848d1c30a$18 implements Runnable {

	final Audioplayer_1602300003_f848d1c30a activity;
	final AudioItem audioItem;

	Audioplayer_1602300003_f848d1c30a$18(Audioplayer_1602300003_f848d1c30a activityArg, AudioItem audioArg) {
		activity = activityArg;
		audioItem = audioArg;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so the two are never visible together.
		activity.removeDialog(3);
		Audioplayer_1602300003_f848d1c30a.resetTrackInfo(activity);
		Audioplayer_1602300003_f848d1c30a.hideTrackInfoViews(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Audioplayer_1602300003_f848d1c30a.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
