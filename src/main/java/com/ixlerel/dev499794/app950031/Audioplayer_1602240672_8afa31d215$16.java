package com.ixlerel.dev499794.app950031;

/**
 * Forwards load results for one item to the activity and keeps selected messages.
 */
final class Audioplayer_1602240672_8afa31d215$16
  implements Callbacks.Listener
{
  final Audioplayer_1602240672_8afa31d215 this$0;
  final AudioItem val$a;

  Audioplayer_1602240672_8afa31d215$16(Audioplayer_1602240672_8afa31d215 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audioplayer_1602240672_8afa31d215.access$3200(this.this$0, this.val$a, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 update lastErrorMessage. Every other code is dropped.
    if ((code == -3) || (code == -1))
      this.this$0.lastErrorMessage = message;
  }
}
