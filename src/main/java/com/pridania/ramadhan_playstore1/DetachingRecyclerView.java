/*
 * Builds a RecyclerView that drops its adapter on detach, with the three standard view
 * constructors so it can be created in code or inflated from layout XML.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

//A recyclerview that releases its adapter when it is detached from the window
public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views while the adapter is set to
        // null.
        swapAdapter(null, true);
    }
}
