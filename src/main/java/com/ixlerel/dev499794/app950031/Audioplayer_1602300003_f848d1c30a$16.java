package com.ixlerel.dev499794.app950031;

/**
 * Listener tied to one activity and one item. Results go to showLoadResult.
 */
final class Audioplayer_1602300003_f848d1c30a$16 implements Callbacks.Listener {

    final Audioplayer_1602300003_f848d1c30a activity;
	final AudioItem audioItem;

	Audioplayer_1602300003_f848d1c30a$16(Audioplayer_1602300003_f848d1c30a activityArg, AudioItem audioArg) {
		activity = activityArg;
		audioItem = audioArg;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1602300003_f848d1c30a.showLoadResult(activity, audioItem, result);
	}

	@Override
	public final void onMessage(String message, int statusCode) {
		// Only status codes -3 and -1 keep the message. Every other code is dropped.
		if (statusCode == -3 || statusCode == -1) activity.lastBadHtml = message;
	}

}
