/*
 * A receiver that registers itself with the local broadcast manager for the given actions when
 * built and keeps a list of what it heard. Tests run code and then call take, which flushes the
 * main looper and hands back the lines gathered since the last call. Each line is the part of the
 * action after the last dot, plus the named string extra when the intent carries it.
 */
package com.ixlerel.dev499794.app950031;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records local broadcasts as "ACTION" or "ACTION value", value being the given string extra. */
final class Broadcasts extends BroadcastReceiver {

    private final List<String> received = new ArrayList<>();
    private final String extra;

    Broadcasts(Context context, String extra, String... actions) {
        this.extra = extra;
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // A filter without categories rejects any intent that carries one, so the default category
        // is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String value = intent.getStringExtra(extra);
        final String action = intent.getAction();
        received.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
    }

    /** Delivers what is pending and returns what came since the last call. */
    List<String> take() {
        // Local broadcasts are delivered through the main looper, so nothing is recorded until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> taken = new ArrayList<>(received);
        received.clear();
        return taken;
    }
}
