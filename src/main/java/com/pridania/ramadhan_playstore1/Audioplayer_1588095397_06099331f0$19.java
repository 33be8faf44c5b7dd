package com.pridania.ramadhan_playstore1;

import android.widget.Toast;

final class Audioplayer_1588095397_06099331f0$19
  implements Runnable
{
    
    Audioplayer_1588095397_06099331f0$19(Audioplayer_1588095397_06099331f0 activity)
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before this toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1588095397_06099331f0 outer;
}
