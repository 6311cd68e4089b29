package com.ixlerel.dev499794.app950031;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1602300003_f848d1c30a$17 implements InfoCallback {
	final Audioplayer_1602300003_f848d1c30a activity;
	final AudioItem audioItem;

	Audioplayer_1602300003_f848d1c30a$17(Audioplayer_1602300003_f848d1c30a activityArg, AudioItem audioArg) {
		activity = activityArg;
		audioItem = audioArg;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audioplayer_1602300003_f848d1c30a.resetTrackInfo(activity);
		// Title and description always come from the item. Only artist, album and year come from
		// the lookup.
		activity.trackInfoTitle = audioItem.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// A null lookup result leaves these three fields empty rather than keeping old values.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// The fields are all assigned before the views are refreshed from them.
		Audioplayer_1602300003_f848d1c30a.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audioplayer_1602300003_f848d1c30a.hideTrackInfoViews(activity);
		activity.showDialog(2);
	}
}
