// Stand-in for the outside SVG map view library (not served): the picture itself. It parses the
// SVG subset the app ships (a viewBox, filled paths as regions, fill="none" paths as line art),
// draws it fitted into the view, fills regions by tap or slide, picks a colour by long press,
// undoes, and saves to and restores from a save text and a PNG.
package com.jiahuan.svgmapview.core.componet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v4.graphics.PathParser;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.jiahuan.svgmapview.SVGMapView;
import com.jiahuan.svgmapview.SVGMapViewListener;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.game.PickerColorLayout;
import net.dalviren.android_enchantedforest.game.PickerColorView;
import net.dalviren.android_enchantedforest.manager.Graph;

public class MapMainView extends View {
    /** One record a fill: {region, old colour, new colour}; -1 is unpainted. */
    public List<int[]> historyRecords = new ArrayList<>();

    private float mWidth;
    private float mHeight;
    private final List<Path> mPaths = new ArrayList<>();
    private final List<Region> mRegions = new ArrayList<>();
    private final List<Path> mLines = new ArrayList<>();
    private final List<Paint> mLinePaints = new ArrayList<>();
    private volatile int[] mColors;
    private Bitmap mSavedPng;

    private int mCurrentColor = -1;
    private boolean isSlideDrawing;
    private boolean isLoadSaveSvgData;
    private boolean isLoadSavePngData;
    private Graph mGraph;
    private OnPaintedListener mPaintedListener;
    private SaveListener mSaveListener;
    private SVGMapView.OnPickColorListener mPickListener;

    private PickerColorLayout mPickerLayout;
    private PickerColorView mPickerView;
    private FrameLayout mEventMask;
    /** The touch-down point, or in slide drawing the last point reached. */
    private float mLastX;
    private float mLastY;
    private boolean isMoved;
    private boolean isPicking;
    private int mPickColor;
    private final Runnable mLongPress = () -> {
        isPicking = true;
        showPicker(mLastX, mLastY);
    };

    public interface OnPaintedListener {
        void OnPainted();
    }

    public interface SaveListener {
        void OnSaveFinish();

        void OnSaveFaild();
    }

    public MapMainView(Context context) {
        super(context);
    }

    /**
     * Parses the SVG, then restores the saved work when asked to, and reports to the listener.
     * Runs on a background thread; empty or unparsable content is a load error.
     */
    public void load(String svg, SVGMapViewListener listener) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(svg));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("svg")) {
                    String[] box = parser.getAttributeValue(null, "viewBox").trim().split("[\\s,]+");
                    mWidth = Float.parseFloat(box[2]);
                    mHeight = Float.parseFloat(box[3]);
                } else if (parser.getName().equals("path")) {
                    Path path = PathParser.createPathFromPathData(parser.getAttributeValue(null, "d"));
                    if ("none".equals(parser.getAttributeValue(null, "fill"))) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeJoin(Paint.Join.ROUND);
                        String stroke = parser.getAttributeValue(null, "stroke");
                        String strokeWidth = parser.getAttributeValue(null, "stroke-width");
                        paint.setColor(stroke == null ? Color.BLACK : Color.parseColor(stroke));
                        paint.setStrokeWidth(strokeWidth == null ? 1 : Float.parseFloat(strokeWidth));
                        mLines.add(path);
                        mLinePaints.add(paint);
                    } else {
                        Region region = new Region();
                        region.setPath(path, new Region(0, 0, (int) mWidth, (int) mHeight));
                        mPaths.add(path);
                        mRegions.add(region);
                    }
                }
            }
            if (mPaths.isEmpty()) {
                throw new IOException("no regions");
            }
            int[] colors = new int[mPaths.size()];
            Arrays.fill(colors, -1);
            File saveFile = new File(Config.FILE_ROOT_PATH + mGraph.getSaveTxtName());
            if (isLoadSaveSvgData && saveFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(saveFile));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] pair = line.split(",");
                    colors[Integer.parseInt(pair[0])] = Integer.parseInt(pair[1]);
                }
                reader.close();
            }
            if (isLoadSavePngData) {
                mSavedPng = BitmapFactory.decodeFile(Config.FILE_ROOT_PATH + "color/" + mGraph.getPNGName());
            }
            mColors = colors;
        } catch (Exception e) {
            e.printStackTrace();
            listener.onMapLoadError();
            return;
        }
        postInvalidate();
        listener.onMapLoadComplete();
    }

    /** Draws white, the restored PNG if any, the fills and the line art, through the matrix. */
    private void drawPicture(Canvas canvas, Matrix matrix) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.concat(matrix);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, mWidth, mHeight, paint);
        if (mSavedPng != null) {
            canvas.drawBitmap(mSavedPng, null, new RectF(0, 0, mWidth, mHeight), null);
        }
        for (int i = 0; i < mColors.length; i++) {
            if (mColors[i] != -1) {
                paint.setColor(mColors[i]);
                canvas.drawPath(mPaths.get(i), paint);
            }
        }
        for (int i = 0; i < mLines.size(); i++) {
            canvas.drawPath(mLines.get(i), mLinePaints.get(i));
        }
        canvas.restore();
    }

    /** The picture fitted into the view and centred. */
    private Matrix fit() {
        float scale = Math.min(getWidth() / mWidth, getHeight() / mHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - mWidth * scale) / 2, (getHeight() - mHeight * scale) / 2);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColors != null) {
            drawPicture(canvas, fit());
        }
    }

    /** The top region under a view point, or -1. */
    private int regionAt(float x, float y) {
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        fit().invert(inverse);
        inverse.mapPoints(point);
        for (int i = mRegions.size() - 1; i >= 0; i--) {
            if (mRegions.get(i).contains((int) point[0], (int) point[1])) {
                return i;
            }
        }
        return -1;
    }

    private void fill(int region) {
        if (region < 0 || mCurrentColor == -1 || mColors[region] == mCurrentColor) {
            return;
        }
        historyRecords.add(new int[]{region, mColors[region], mCurrentColor});
        mColors[region] = mCurrentColor;
        invalidate();
        mPaintedListener.OnPainted();
    }

    /** Fills every region on the way from the last point to this one, in steps of 4 px. */
    private void slide(float x, float y) {
        int steps = (int) (Math.hypot(x - mLastX, y - mLastY) / 4) + 1;
        for (int i = 1; i <= steps; i++) {
            fill(regionAt(mLastX + (x - mLastX) * i / steps, mLastY + (y - mLastY) * i / steps));
        }
        mLastX = x;
        mLastY = y;
    }

    /** Shows the picker above the finger with the colour under it. */
    private void showPicker(float x, float y) {
        int region = regionAt(x, y);
        mPickColor = region < 0 ? -1 : mColors[region];
        mPickerView.setColor(mPickColor);
        mPickerView.setX(x - mPickerView.getLayoutParams().width / 2f);
        mPickerView.setY(y - mPickerView.getLayoutParams().height);
        mPickerLayout.setVisibility(VISIBLE);
        mEventMask.setVisibility(VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mColors == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                isMoved = false;
                if (isSlideDrawing) {
                    fill(regionAt(x, y));
                } else {
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPicking) {
                    showPicker(x, y);
                } else if (isSlideDrawing) {
                    slide(x, y);
                } else if (Math.hypot(x - mLastX, y - mLastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    isMoved = true;
                    removeCallbacks(mLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                boolean isUp = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (isPicking) {
                    isPicking = false;
                    mPickerLayout.setVisibility(GONE);
                    mEventMask.setVisibility(GONE);
                    if (isUp) {
                        // The picked colour paints from now on; -1 (unpainted) paints nothing.
                        mCurrentColor = mPickColor;
                        mPickListener.OnPickColor(mPickColor);
                    }
                } else if (isUp && !isSlideDrawing && !isMoved) {
                    fill(regionAt(x, y));
                }
                break;
        }
        return true;
    }

    /** Undoes the last fill. */
    public void revert() {
        if (!historyRecords.isEmpty()) {
            int[] record = historyRecords.remove(historyRecords.size() - 1);
            mColors[record[0]] = record[1];
            invalidate();
        }
    }

    /**
     * Writes the save text: one "regionIndex,color" line a painted region. A work restored from
     * its PNG keeps no save text, so that it reopens from the PNG, which holds all of it.
     */
    public void save(String txtName) {
        if (mSavedPng != null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mColors.length; i++) {
            if (mColors[i] != -1) {
                text.append(i).append(',').append(mColors[i]).append('\n');
            }
        }
        try {
            FileWriter writer = new FileWriter(Config.FILE_ROOT_PATH + txtName);
            writer.write(text.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the picture 1024 px wide to historyName and a 256 px copy to previewName. */
    public void saveToPng(String previewName, String historyName) {
        float scale = 1024 / mWidth;
        Bitmap bitmap = Bitmap.createBitmap(1024, Math.round(mHeight * scale), Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        drawPicture(new Canvas(bitmap), matrix);
        try {
            new File(Config.FILE_ROOT_PATH + historyName).getParentFile().mkdirs();
            writePng(bitmap, historyName);
            writePng(Bitmap.createScaledBitmap(bitmap, 256, bitmap.getHeight() / 4, true), previewName);
        } catch (IOException e) {
            e.printStackTrace();
            mSaveListener.OnSaveFaild();
            return;
        }
        mSaveListener.OnSaveFinish();
    }

    private static void writePng(Bitmap bitmap, String name) throws IOException {
        FileOutputStream out = new FileOutputStream(Config.FILE_ROOT_PATH + name);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public void setCurrentColor(int color) {
        mCurrentColor = color;
    }

    public void setSlideDrawing(boolean slideDrawing) {
        isSlideDrawing = slideDrawing;
    }

    public void setLoadSaveSvgData(boolean loadSaveSvgData) {
        isLoadSaveSvgData = loadSaveSvgData;
    }

    public void setLoadSavePngData(boolean loadSavePngData) {
        isLoadSavePngData = loadSavePngData;
    }

    /** The graph names every file this view reads and writes, so the name is not needed. */
    public void setFileName(String fileName) {
    }

    public void setGraph(Graph graph) {
        mGraph = graph;
    }

    public void setOnPaintedListener(OnPaintedListener listener) {
        mPaintedListener = listener;
    }

    public void setSaveListener(SaveListener listener) {
        mSaveListener = listener;
    }

    public void setPicker(PickerColorLayout layout, PickerColorView view, FrameLayout eventMask) {
        mPickerLayout = layout;
        mPickerView = view;
        mEventMask = eventMask;
    }

    public void setOnPickColorListener(SVGMapView.OnPickColorListener listener) {
        mPickListener = listener;
    }
}
