package com.ixlerel.dev499794.app950031;

final class Audioplayer_1602299990_d5ec3bfa26$17 implements InfoCallback
{
	final AudioItem item;
	final Audioplayer_1602299990_d5ec3bfa26 activity;

	Audioplayer_1602299990_d5ec3bfa26$17(Audioplayer_1602299990_d5ec3bfa26 audioplayer_1602299990_d5ec3bfa26, AudioItem audioitem)
	{
		activity = audioplayer_1602299990_d5ec3bfa26;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audioplayer_1602299990_d5ec3bfa26.access$4900(activity);
		activity.infoTitle = item.title;
		// A null trackinfo clears the fields instead of leaving values from a previously shown
		// item.
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// Every info field is overwritten here, so nothing from an earlier item carries into
		// dialog 2.
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1602299990_d5ec3bfa26.access$4700(activity);
		activity.infoAvailable = true;
		Audioplayer_1602299990_d5ec3bfa26.access$5100(activity);
		activity.showDialog(2);
	}
}
