package com.ixlerel.dev499794.app950031;

final class Audioplayer_1602299990_d5ec3bfa26$16 implements Callbacks.Listener
{
	final AudioItem item;
	final Audioplayer_1602299990_d5ec3bfa26 activity;

	Audioplayer_1602299990_d5ec3bfa26$16(Audioplayer_1602299990_d5ec3bfa26 audioplayer_1602299990_d5ec3bfa26, AudioItem audioitem)
	{
		activity = audioplayer_1602299990_d5ec3bfa26;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		Audioplayer_1602299990_d5ec3bfa26.access$3200(activity, item, loadresult);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 are kept; others are ignored. Each kept message overwrites the
		// previous one.
		if (code == -3 || code == -1)
		{
			activity.lastErrorMessage = message;
		}
	}
}
