package com.ixlerel.dev499794.app950031;

/**
 * Fallback that shows dialog 2 with only the item's title and location. Every other info field is
 * set to an empty string.
 */
final class Audioplayer_1602240672_8afa31d215$18
  implements Runnable
{
  final Audioplayer_1602240672_8afa31d215 this$0;
  final AudioItem val$a;

  Audioplayer_1602240672_8afa31d215$18(Audioplayer_1602240672_8afa31d215 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1602240672_8afa31d215.access$4900(this.this$0);
    // Unlike the track-info callback, this call runs before the fields are filled and before the
    // flag is set.
    Audioplayer_1602240672_8afa31d215.access$5100(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.location;
    Audioplayer_1602240672_8afa31d215.access$4700(this.this$0);
    this.this$0.infoDialogRequested = true;
    this.this$0.showDialog(2);
  }
}
