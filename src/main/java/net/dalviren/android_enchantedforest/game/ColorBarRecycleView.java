package net.dalviren.android_enchantedforest.game;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The colour bar above the palette pager, scrolled in step with it.
 */
public class ColorBarRecycleView extends RecyclerView {
    public ColorBarRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
