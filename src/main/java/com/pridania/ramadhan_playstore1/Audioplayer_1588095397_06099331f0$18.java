package com.pridania.ramadhan_playstore1;

final class Audioplayer_1588095397_06099331f0$18
  implements Runnable
{
   
    Audioplayer_1588095397_06099331f0$18(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1588095397_06099331f0.access$5300(outer);
        Audioplayer_1588095397_06099331f0.access$5500(outer);
        // Used when there is no metadata: title and location come from the item, and the other
        // fields are left empty.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer_1588095397_06099331f0.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1588095397_06099331f0 outer;
}
