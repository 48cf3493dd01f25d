/*
 * Shows the finished picture of the current chapter's current graph and lets the user share it
 * through the system chooser or publish it to the server. onCreate resolves the graph, binds the
 * toolbar and buttons, builds the share intent and schedules ads. An interstitial is shown after
 * 600 ms, and after 5 s the loading layer is hidden and the banner shown. The ad callbacks can
 * hide that layer earlier, and while it is visible the back key is ignored. isSuccLoad gates the
 * share and publish buttons on a chapter having been found, and Config.isEnableShowRateUS is set
 * on entry and cleared when the user leaves by back or by the left button.
 */
package net.dalviren.android_enchantedforest.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;

import java.io.File;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.custom.CustomDialogUtil;
import net.dalviren.android_enchantedforest.manager.Chapter;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.EventManager;
import net.dalviren.android_enchantedforest.manager.Graph;
import net.dalviren.android_enchantedforest.util.HttpUtil;
import net.dalviren.android_enchantedforest.util.ServerDatasGET;

public class ShareActivity extends BaseActivity implements View.OnClickListener, AdsListener{
    private ImageView mShareImageView;
    private Graph graph;
    /**
     * True once a current chapter exists; share and publish do nothing while it is false.
     */
    private boolean isSuccLoad = false;
    /**
     * Overlay shown while ads load. Its visibility decides whether the back key is allowed.
     */
    private RelativeLayout loading_layer;
    /**
     * ACTION_SEND intent built in initShare; it stays null when there is no graph.
     */
    private Intent shareIntent;
    /**
     * The open uploading dialog, or null when none is shown.
     */
    private Dialog mUploadingDialog;
    private TextView toolbarTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance closes immediately with no transition rather than rebuilding the
        // page.
        if (savedInstanceState != null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_share);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Muli-SemiBold.ttf"));
        toolbarTitle.setText("FINISHED");

        Chapter chapter = ChapterManager.getInstance().getCurrentChapter();
        if (chapter != null) {
            isSuccLoad = true;
            graph = chapter.getCurrentGraph();
        }

        bindView();


        // The banner is removed while the interstitial is due. It returns after 5 s, or earlier
        // when an ad callback hides the loading layer.
        AdsManager.getInstance().removeAd(AdType.AdTypeBannerAds.getValue());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventManager.sendEvent("ads_interstital", "interstitial_location", "share page");
                AdsManager.getInstance().showAd(AdType.AdTypeInterstitialAds.getValue());
            }
        }, 600);

        // Fallback that hides the loading layer and brings back the banner even if no ad callback
        // arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading_layer != null) {
                    loading_layer.setVisibility(View.GONE);
                }
                AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
            }
        }, 5000);

        EventManager.sendEvent("ads_banner", "banner_location",  "share page");

        // Enabled on entry. Leaving through the left button in onClick or through the back key
        // clears it again.
        Config.isEnableShowRateUS = true;
        if (graph != null) {
            initShare();
        }
    }

    private void bindView() {
        Button leftBtn = (Button) findViewById(R.id.toolbar_left_btn);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setOnClickListener(this);

        Button rightBtn = (Button) findViewById(R.id.toolbar_right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);

        Button shareBtn = (Button) findViewById(R.id.share_btn_share);
        shareBtn.setOnClickListener(this);
        shareBtn.setBackgroundResource(R.mipmap.button_share);
        Button publishBtn = (Button) findViewById(R.id.share_btn_publish);
        publishBtn.setOnClickListener(this);
        publishBtn.setBackgroundResource(R.mipmap.button_publish);

        ((TextView)findViewById(R.id.share_text)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Muli-Regular.ttf"));
        ((TextView)findViewById(R.id.share_btn_share_text)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Muli-Regular.ttf"));
        ((TextView)findViewById(R.id.share_btn_publish_text)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Muli-Regular.ttf"));

        mShareImageView = (ImageView) findViewById(R.id.share_image);
        loading_layer = (RelativeLayout) findViewById(R.id.loading_layer);

        // Loaded straight from the saved file with the memory and disk caches skipped, so the
        // current contents at that path are shown rather than an earlier cached image.
        if(isSuccLoad){
            Glide.with(this).load(Config.FILE_ROOT_PATH + graph.getHistoryName())
                    .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mShareImageView);
        }
    }

    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
        if (loading_layer != null) {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    @Override
    public void onAdsLoaded(AdType adType) {

    }

    @Override
    public void onAdsClicked(AdType adType) {

    }

    @Override
    public void onAdsExpanded(AdType adType) {
        if (loading_layer != null) {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    @Override
    public void onAdsCollapsed(AdType adType){
        if (loading_layer != null) {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_left_btn:
                Config.isEnableShowRateUS = false;
                finish();
                break;
            case R.id.toolbar_right_btn:
                // Sets the home page index on the existing HomeActivity instance if there is one,
                // then brings HomeActivity forward.
                if(HomeActivity.instance != null){
                    HomeActivity.instance.setCurrentPage(1);
                }
                Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                startActivity(intent);
                break;
            case R.id.share_btn_share:
                // Does nothing without a loaded chapter; otherwise it logs the event and opens the
                // system chooser with the share intent.
                if(!isSuccLoad){
                    return;
                }
                EventManager.sendEvent("image_share", "share_location", "share_page", "image_id", graph.pName);
                startActivity(Intent.createChooser(shareIntent, "Share"));
                break;
            case R.id.share_btn_publish:
                if(!isSuccLoad){
                    return;
                }
                EventManager.sendEvent("image_publish", "published_location", "share_page", "category_name", graph.categoryName, "image_id", graph.pName);
                // Without a connection, an error alert is shown and nothing is uploaded.
                if (HttpUtil.isNetworkConnected(this)) {
                    showUploadingDialog();

                    // The saved image is uploaded under the graph's preview name. If the file is
                    // missing, the dialog is closed with no message.
                    File file = new File(Config.FILE_ROOT_PATH + graph.getHistoryName());
                    if (file.exists()) {
                        ServerDatasGET.getInstance().uploadImage(file, graph.getPreviewName(), new ServerDatasGET.UploadImageListener() {
                            @Override
                            public void OnUploadFailed(boolean isExist) {
                                // isExist separates an image already on the server from any other
                                // upload failure. Both cases close the dialog and show an alert.
                                if (isExist) {
                                    removeUploadingDialog();
                                    new AlertDialog.Builder(ShareActivity.this)
                                            .setTitle("Error")
                                            .setMessage("This image has already been published.")
                                            .setPositiveButton("OK", null)
                                            .create().show();
                                } else{
                                    removeUploadingDialog();
                                    new AlertDialog.Builder(ShareActivity.this)
                                            .setTitle("Error")
                                            .setMessage("Check your internet collection and try to publish again.")
                                            .setPositiveButton("OK", null)
                                            .create().show();
                                }
                            }

                            @Override
                            public void OnUploadSuc() {
                                // On success the dialog text changes to "Published!" for 800 ms;
                                // then the dialog closes and HomeActivity opens with BUTTON_INDEX
                                // 2. This runs only when CustomDialogUtil.mTextView is set; if it
                                // is null, nothing here runs.
                                if(CustomDialogUtil.mTextView!=null){
                                    CustomDialogUtil.mTextView.setText("Published!");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeUploadingDialog();
                                            HomeActivity.BUTTON_INDEX = 2;
                                            Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
                                            startActivity(intent);
                                        }
                                    }, 800L);
                                }

                            }
                        });

                    } else {
                        removeUploadingDialog();
                    }
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Error")
                            .setMessage("Check your internet collection and try to publish again.")
                            .setPositiveButton("OK", null)
                            .create().show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works only after the loading layer is gone; while the layer is visible or absent,
        // the key is returned unhandled and the page stays. When back is allowed, the rate-us flag
        // is cleared before the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (loading_layer != null && loading_layer.getVisibility()==View.GONE) {
                Config.isEnableShowRateUS = false;
            } else {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void showUploadingDialog() {
        // Creates the dialog only when none is open, so a second publish tap reuses the current
        // one.
        if (mUploadingDialog == null) {
            mUploadingDialog = CustomDialogUtil.createUploadingDialog(this);
        }
    }

    private void removeUploadingDialog() {
        // Closes the dialog and clears the reference, so the next publish builds a fresh dialog;
        // with no dialog open, nothing happens.
        if (mUploadingDialog != null) {
            CustomDialogUtil.closeDialog(mUploadingDialog);
            mUploadingDialog = null;
        }
    }

    private void initShare(){
        String path = Config.FILE_ROOT_PATH + graph.getHistoryName();
        File file = new File(path);
        // The content URI comes from the FileProvider registered under the package name plus
        // ".fileprovider". This lets the receiving app read the image through the URI without
        // direct file access.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

        if (uri != null) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
        }
    }
}
