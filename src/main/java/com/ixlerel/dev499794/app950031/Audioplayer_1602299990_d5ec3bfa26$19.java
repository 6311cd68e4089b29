package com.ixlerel.dev499794.app950031;

import android.widget.Toast;

final class Audioplayer_1602299990_d5ec3bfa26$19 implements Runnable
{
	final Audioplayer_1602299990_d5ec3bfa26 activity;

	Audioplayer_1602299990_d5ec3bfa26$19(Audioplayer_1602299990_d5ec3bfa26 audioplayer_1602299990_d5ec3bfa)
	{
		activity = audioplayer_1602299990_d5ec3bfa;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// No info field changes on this path, so earlier values stay in place.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
