package com.mivorio.dev665279.app975260;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that drops its adapter once detached from a window, so after reattachment it shows
 * nothing until an adapter is set again.
 */
public class DetachingRecyclerView extends RecyclerView
{

// Constructor(s)
public DetachingRecyclerView(Context context)
{
    super(context);
}

public DetachingRecyclerView(Context context, AttributeSet attrs)
{
    super(context, attrs);
}

public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
{
    super(context, attrs, defStyle);
}


// RecyclerView overrides
@Override
protected void onDetachedFromWindow()
{
    super.onDetachedFromWindow();
    // Swap in a null adapter, removing and recycling the existing views
    swapAdapter(null, true);
}

}
