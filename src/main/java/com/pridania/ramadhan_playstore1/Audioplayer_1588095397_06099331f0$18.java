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
        Audioplayer_1588095397_06099331f0.clearTrackInfoRequest(outer);
        Audioplayer_1588095397_06099331f0.prepareTrackMenu(outer);
        // Used when there is no metadata: title and URL come from the item, and the other
        // fields are left empty.
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1588095397_06099331f0.applyTrackInfo(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1588095397_06099331f0 outer;
}
