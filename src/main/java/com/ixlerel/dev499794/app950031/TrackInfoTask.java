package com.ixlerel.dev499794.app950031;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info, such as a stream's status page or a file's tags. The
 * screen keeps the running task so that it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
