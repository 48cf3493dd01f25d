package net.dalviren.android_enchantedforest.game;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The colour bar's layout: a grid of one row scrolling sideways.
 */
public class CustomSGlayouManager extends GridLayoutManager {
    public CustomSGlayouManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
