package net.dalviren.android_enchantedforest.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.Chapter;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.Graph;
import net.dalviren.android_enchantedforest.manager.InspirationManager;
import net.dalviren.android_enchantedforest.manager.MyartData;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;

/**
 * Home screen with three pages, each opened by its button: 0 the library (every chapter's
 * graphs), 1 My Art (the saved works) and 2 the liked inspirations.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {
    /** The home screen while it exists; ShareActivity switches its page before bringing it forward. */
    public static HomeActivity instance;
    /** The page onResume shows. */
    public static int BUTTON_INDEX = 0;
    private Button[] mButtons;
    private LinearLayout mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        instance = this;

        mPage = (LinearLayout) findViewById(R.id.home_page);
        mButtons = new Button[]{(Button) findViewById(R.id.home_btn_library),
                (Button) findViewById(R.id.home_btn_myart), (Button) findViewById(R.id.home_btn_liked)};
        for (Button button : mButtons) {
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentPage(BUTTON_INDEX);

        // Shown once per request: ShareActivity turns the flag on, this turns it off.
        if (Config.isEnableShowRateUS) {
            Config.isEnableShowRateUS = false;
            new AlertDialog.Builder(this)
                    .setTitle("Rate us")
                    .setMessage("Enjoying your pictures? Please rate the app.")
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton("Later", null)
                    .create().show();
        }
    }

    @Override
    public void onClick(View v) {
        setCurrentPage(Arrays.asList(mButtons).indexOf(v));
    }

    /**
     * Shows page 0, 1 or 2, rebuilt from the managers and the saved files, and keeps it in
     * BUTTON_INDEX.
     */
    public void setCurrentPage(int page) {
        BUTTON_INDEX = page;
        for (int i = 0; i < mButtons.length; i++) {
            mButtons[i].setEnabled(i != page);
        }
        mPage.removeAllViews();
        if (page == 0) {
            for (final Chapter chapter : ChapterManager.getInstance().chapters) {
                TextView title = new TextView(this);
                title.setText(chapter.name);
                title.setTextSize(20);
                mPage.addView(title);
                for (final Graph graph : chapter.graphs) {
                    // The preview is read again here, so a work saved again in GameActivity
                    // shows its new picture.
                    graph.isReLoad = false;
                    addItem(graph.getPreviewName(), graph.pName).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openGraph(chapter, graph);
                        }
                    });
                }
            }
        } else if (page == 1) {
            for (MyartData data : MyartDataManager.getInstance().allDatas) {
                addItem(data.previewName, data.pName);
            }
        } else {
            for (String name : InspirationManager.getInstance().likedDatas) {
                addItem(null, name);
            }
        }
    }

    /**
     * Adds a tile showing the picture FILE_ROOT_PATH + fileName when it can be read, else the name.
     */
    private View addItem(String fileName, String name) {
        Bitmap bitmap = fileName == null ? null : BitmapFactory.decodeFile(Config.FILE_ROOT_PATH + fileName);
        View item;
        if (bitmap != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(bitmap);
            item = image;
        } else {
            TextView text = new TextView(this);
            text.setText(name);
            text.setGravity(Gravity.CENTER);
            item = text;
        }
        item.setContentDescription(name);
        item.setBackgroundColor(0xFFE8F5E9);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.x164));
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.x3);
        mPage.addView(item, params);
        return item;
    }

    /**
     * Makes the graph current and opens it. A graph never worked on starts a new work with
     * historyIndex 1 (saved); otherwise the saved work continues.
     */
    private void openGraph(Chapter chapter, Graph graph) {
        ChapterManager.getInstance().currentChapter = chapter;
        chapter.currentGraph = graph;
        if (graph.historyIndex == 0) {
            graph.historyIndex = 1;
            graph.isNew = true;
            graph.saveHistoryIndex();
        } else {
            graph.isNew = false;
        }
        startActivity(new Intent(this, GameActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
