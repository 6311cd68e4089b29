package com.ixlerel.dev499794.app950031;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audioplayer_1602300003_f848d1c30a$19 implements Runnable {

	final Audioplayer_1602300003_f848d1c30a activity;

	Audioplayer_1602300003_f848d1c30a$19(Audioplayer_1602300003_f848d1c30a activityArg) {
		activity = activityArg;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
