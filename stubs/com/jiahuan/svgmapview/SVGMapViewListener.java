// Stand-in for the outside SVG map view library (not served): its load listener.
package com.jiahuan.svgmapview;

import android.graphics.Bitmap;

public interface SVGMapViewListener {
    void onMapLoadComplete();

    void onMapLoadError();

    void onGetCurrentMap(Bitmap bitmap);
}
