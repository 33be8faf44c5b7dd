package com.pridania.ramadhan_playstore1;

final class Audioplayer_1588095397_06099331f0$16
  implements TrackResolver.PlaybackListener
{
  
    Audioplayer_1588095397_06099331f0$16(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audioplayer_1588095397_06099331f0.handleTrackResult(outer, item, trackresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 store the message in errorMessage; other codes leave it unchanged.
        if(i == -3 || i == -1)
            outer.errorMessage = s;
    }

    final AudioItem item;
    final Audioplayer_1588095397_06099331f0 outer;
}
