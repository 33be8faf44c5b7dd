/*
 * Launches every launcher activity of the app in turn under Robolectric and prints the playlist
 * name and each track row it shows. The activities are found by querying the package manager for
 * the launcher intent. Each one is built with Robolectric's setup(). The test waits until the
 * track list has rows and then prints the title and status of each.
 */
package com.pridania.ramadhan_playstore1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric: each launcher screen in turn, printing the
 * playlist it shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Restricting the query to the app's package keeps launcher activities of other packages
        // out of the list.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());

        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are looked up.
            Activity screen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get();
            RecyclerView tracks = screen.findViewById(R.id.tracks);
            // Waits until the track list has at least one row before reading it.
            host.runUntil(() -> tracks.getChildCount() > 0);
            System.out.println("== " + info.activityInfo.name);
            System.out.println(text(screen.findViewById(R.id.playlist_name)));
            // Only the rows the RecyclerView currently holds as children are printed.
            for (int i = 0; i < tracks.getChildCount(); i++) {
                View row = tracks.getChildAt(i);
                System.out.println("  " + text(row.findViewById(R.id.track_title)) + "  "
                    + text(row.findViewById(R.id.track_status)));
            }
        }
    }

    /**
     * Assumes the view is a TextView; any other view type throws ClassCastException.
     */
    private static CharSequence text(View view) {
        return ((TextView) view).getText();
    }
}
