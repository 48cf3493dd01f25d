// Stand-in for the outside SVG map view library (not served): the view GameActivity colours in.
// It holds a MapMainView, which parses, draws, fills, picks, saves and restores.
package com.jiahuan.svgmapview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jiahuan.svgmapview.core.componet.MapMainView;

import net.dalviren.android_enchantedforest.game.PickerColorLayout;
import net.dalviren.android_enchantedforest.game.PickerColorView;

public class SVGMapView extends FrameLayout {
    private final MapMainView mMainView;
    private SVGMapViewListener mListener;

    public interface OnPickColorListener {
        void OnPickColor(int color);
    }

    public SVGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMainView = new MapMainView(context);
        addView(mMainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPickerLayout(PickerColorLayout layout, PickerColorView view, FrameLayout eventMask) {
        mMainView.setPicker(layout, view, eventMask);
    }

    public void registerMapViewListener(SVGMapViewListener listener) {
        mListener = listener;
    }

    /**
     * Loads the SVG text on a background thread. The thread starts on a later loop pass, so the
     * settings the caller makes right after this call (flags, graph, listeners) are in place.
     */
    public void loadMap(final String svg) {
        post(() -> new Thread(() -> mMainView.load(svg, mListener)).start());
    }

    public MapMainView getMapMainView() {
        return mMainView;
    }

    public void setOnPickColorListener(OnPickColorListener listener) {
        mMainView.setOnPickColorListener(listener);
    }
}
