/*
 * Static helpers that build intents from links and start them. Links whose scheme is sms or smsto
 * become SENDTO and all others VIEW. App links start one of the screens listed in
 * activity_000_classes, and a share chooser carries the app name and package.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Intents that hand links to other apps or to the app's own screens.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /** An intent for a link of the given scheme: sms and smsto write a message, others view it. */
    static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            // SENDTO with an sms or smsto URI offers the link to apps that compose a message to
            // that number.
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Starts the screen that an app link names by its class name.
     * Returns false when the link names none of the app's screens.
     */
    static boolean openAppUri(Activity activity, Uri uri) {
        final String name = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
        // Only names in activity_000_classes are started, so a link can open no other class of the
        // package.
        if (!Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(name)) {
            return false;
        }
        final Intent intent = new Intent();
        // The class is looked up inside the app's own package under the given simple name.
        intent.setClassName(activity, activity.getPackageName() + "." + name);
        activity.startActivity(intent);
        return true;
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none can. */
    static void openUrl(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A chooser to share the app with others. */
    static Intent createShareIntent(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // share_app_text is formatted with the app name and the package name as its two arguments.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                activity.getString(R.string.app_name), activity.getPackageName()));
        return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
    }
}
