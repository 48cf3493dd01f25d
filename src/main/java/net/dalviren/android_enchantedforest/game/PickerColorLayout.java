package net.dalviren.android_enchantedforest.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the long-press picker over the picture; shown only while picking.
 */
public class PickerColorLayout extends FrameLayout {
    public PickerColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
