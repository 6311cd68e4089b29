package com.ixlerel.dev499794.app950031;

/**
 * Fills the activity's info fields for one item from looked-up track info, then shows dialog 2.
 */
final class Audioplayer_1602240672_8afa31d215$17
  implements InfoCallback
{
  final Audioplayer_1602240672_8afa31d215 this$0;
  final AudioItem val$a;

  Audioplayer_1602240672_8afa31d215$17(Audioplayer_1602240672_8afa31d215 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1602240672_8afa31d215.access$4900(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // A null trackInfo blanks artist, album and genre. Title and location always come from the
    // item, and the comment is always empty.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.location;
    Audioplayer_1602240672_8afa31d215.access$4700(this.this$0);
    this.this$0.infoDialogRequested = true;
    Audioplayer_1602240672_8afa31d215.access$5100(this.this$0);
    // Every info field and the request flag are assigned before showDialog(2) is called.
    this.this$0.showDialog(2);
  }
}
