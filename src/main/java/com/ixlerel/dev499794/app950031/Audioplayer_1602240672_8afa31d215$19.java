package com.ixlerel.dev499794.app950031;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure instead of opening the info dialog.
 */
final class Audioplayer_1602240672_8afa31d215$19
  implements Runnable
{
  final Audioplayer_1602240672_8afa31d215 this$0;

  Audioplayer_1602240672_8afa31d215$19(Audioplayer_1602240672_8afa31d215 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
