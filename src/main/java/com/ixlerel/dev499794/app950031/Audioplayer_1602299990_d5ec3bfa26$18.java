package com.ixlerel.dev499794.app950031;

final class Audioplayer_1602299990_d5ec3bfa26$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1602299990_d5ec3bfa26 activity;

	Audioplayer_1602299990_d5ec3bfa26$18(Audioplayer_1602299990_d5ec3bfa26 audioplayer_1602299990_d5ec3bfa26, AudioItem audioitem)
	{
		activity = audioplayer_1602299990_d5ec3bfa26;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows title and path only, with empty artist, album and genre. Unlike the trackinfo
		// callback, access$5100 runs before the fields are set.
		activity.removeDialog(3);
		Audioplayer_1602299990_d5ec3bfa26.access$4900(activity);
		Audioplayer_1602299990_d5ec3bfa26.access$5100(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1602299990_d5ec3bfa26.access$4700(activity);
		activity.infoAvailable = true;
		activity.showDialog(2);
	}
}
