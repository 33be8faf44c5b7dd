package com.pridania.ramadhan_playstore1;

final class Audioplayer_1588095397_06099331f0$17
  implements MetadataCallback
{
   
    Audioplayer_1588095397_06099331f0$17(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audioplayer_1588095397_06099331f0.clearTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // Null metadata leaves artist, album and genre empty, never null.
        if(trackmetadata != null)
        {
            outer.infoArtist = trackmetadata.artist;
            outer.infoAlbum = trackmetadata.album;
            outer.infoGenre = trackmetadata.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audioplayer_1588095397_06099331f0.applyTrackInfo(outer);
        // All info fields and trackInfoReady are set before showDialog(2), so dialog 2 opens only
        // after this track's info is in place.
        outer.trackInfoLoaded = true;
        Audioplayer_1588095397_06099331f0.prepareTrackMenu(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer_1588095397_06099331f0 outer;
}
