/*
 * Runs the coloring screen for the current chapter's current graph. It first makes sure the
 * graph's SVG file is on disk, downloading it with OkHttp when the md5 stored in preferences
 * differs from the graph's or the file is missing, then loads it into the SVG map view and
 * restores either saved SVG data or a saved PNG. A horizontal color-bar RecyclerView and a
 * ViewPager of palette pages are kept in step through the shared fields mColorBarOffset and
 * mColorBarCurrentPosition, and a countdown timer hides the bar after idle. Back and Done save on
 * a worker thread, and the map view's save callbacks then finish the screen or open the share
 * screen, depending on curClickBack.
 */
package net.dalviren.android_enchantedforest.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.jiahuan.svgmapview.SVGMapView;
import com.jiahuan.svgmapview.SVGMapViewListener;
import com.jiahuan.svgmapview.core.componet.MapMainView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.custom.CustomDialogUtil;
import net.dalviren.android_enchantedforest.game.ColorBarAdapter;
import net.dalviren.android_enchantedforest.game.ColorBarRecycleView;
import net.dalviren.android_enchantedforest.game.ColorFragmentAdapter;
import net.dalviren.android_enchantedforest.game.ColorLastPageFragment;
import net.dalviren.android_enchantedforest.game.ColorPageFragment;
import net.dalviren.android_enchantedforest.game.CustomSGlayouManager;
import net.dalviren.android_enchantedforest.game.PickerColorLayout;
import net.dalviren.android_enchantedforest.game.PickerColorView;
import net.dalviren.android_enchantedforest.helper.AssetsHelper;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.EventManager;
import net.dalviren.android_enchantedforest.manager.Graph;
import net.dalviren.android_enchantedforest.manager.InspirationManager;
import net.dalviren.android_enchantedforest.manager.MyartData;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;
import net.dalviren.android_enchantedforest.manager.PalletteManager;
import net.dalviren.android_enchantedforest.util.HttpUtil;
import net.dalviren.android_enchantedforest.util.ScreenUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the click handler for the toolbar buttons, the listener for palette color taps from the
 * page fragments, the receiver of save results from the map's main view, and an ads listener whose
 * callbacks hide the loading layer.
 */
public class GameActivity extends BaseActivity implements View.OnClickListener, ColorPageFragment.OnClickColorViewListener, MapMainView.SaveListener, AdsListener
{
    private SVGMapView mapView;
    private Button mBackBotton;
    private Button mTapButton;
    private Button mDoneBotton;
    private RelativeLayout loading_layer;

    private Animation mloadingAnimation;
    private LinearLayout mLoadinglayout;
    private TextView mLoadingTextView;
    private ImageView mLoadingImageView;
    /**
     * 0 means tap mode and 1 means slide drawing. The tap button toggles between them, swaps its
     * own icon and switches the map view's slide drawing to match.
     */
    private int TAP_MODE = 0;

    //颜色条与Viewpager
    private ColorBarRecycleView mColorBarRecycleView;
    private ColorBarAdapter mColorBarAdapter;
    private ColorFragmentAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    private List<ColorPageFragment> mColorPageFragmentLists = new ArrayList<>();
    private ColorLastPageFragment mLastFragment;
    /**
     * Holds the ViewPager side padding computed in initColorBard.
     */
    private int mColorBarMarginLeft;
    /**
     * Pixel width of one color-bar item. Bar taps use it to turn an item position into a scroll
     * distance.
     */
    private int mColorBarItemWidth;
    /**
     * Palette page used by the previous paint stroke. It starts at -1, so the first stroke on any
     * page index of zero or more logs a palette_choose event.
     */
    private int preUsePallettePage = -1;
    /**
     * Running horizontal scroll of the color bar in pixels, summed from every onScrolled dx. It is
     * the reference for syncing the bar to pager scrolling, for snapping to a page when the bar
     * stops, and for tap scroll distances.
     */
    private int mColorBarOffset;

    /**
     * Page index that the bar and the pager agree on. onPageSelected, bar taps and the idle snap
     * logic all set it.
     */
    private int mColorBarCurrentPosition = 0;
    private FrameLayout mColorBarMask;
    /**
     * Set when a bar tap starts a smooth scroll. The next idle state then selects the tapped page
     * directly instead of deriving a page from the offset.
     */
    private boolean isClickChartBar = false;

    /**
     * Tells the map's main view to restore saved SVG data. initGameView sets it.
     */
    public boolean isLoadSaveData = false;
    /**
     * Tells the map's main view to restore from the saved PNG instead. initGameView sets it only
     * when that PNG file exists.
     */
    public boolean isLoadSavePngData = false;
    /**
     * Becomes true when the map finishes loading. Done ignores presses until then, and the
     * 15-second watchdog in initGameView finishes the screen if it is still false.
     */
    private boolean isLoadImageFinish = false;
    /**
     * Set by Done. It makes onStop save even when the undo history is empty, and it stops onBack
     * from decrementing the graph's history index.
     */
    private boolean isClickDone = false;
    private Graph graph;
    /**
     * Static flag that onCreate sets to true after the layout is set and onDestroy sets to false.
     * Other classes can read it.
     */
    public static boolean isExist;

    /**
     * Banner handler and runnable. The banner is posted 5 seconds after creation, and both Back
     * and Done remove it so the banner does not appear while the screen is closing.
     */
    public Handler bannerHandler = new Handler();
    public Runnable bannerRunable;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any restore from saved state ends the screen at once with no transition. The setup below
        // therefore runs only on a fresh start.
        if (savedInstanceState != null)
        {
            finish();

            overridePendingTransition(0, 0);

            return;
        }

        setContentView(R.layout.activity_game);

        // Set only after the recreate check, so an instance that finishes immediately never sets
        // it to true.
        isExist = true;

        // The graph may be null here. checkResource checks it before any use.
        graph = ChapterManager.getInstance().getCurrentChapter().getCurrentGraph();

        // bindView must run before the timer starts, because the timer's onFinish hides the color
        // bar that bindView creates. The timer hides the bar 3 seconds after each start.
        bindView();
        mCountDownTimer.start();

        EventManager.sendEvent("ads_banner", "banner_location", "painting page");

        hideBottomUIMenu();

        // Removes any banner while the painting screen loads. The delayed runnable or an ad
        // callback shows it again later.
        AdsManager.getInstance().removeAd(AdType.AdTypeBannerAds.getValue());

        // The extra defaults to true. When ads are off, no interstitial will cover the loading
        // layer, so the layer is hidden right away.
        if(getIntent().getBooleanExtra("isShowAds", true))
        {
            EventManager.sendEvent("ads_interstital", "interstitial_location", "painting page");

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AdsManager.getInstance().showAd(AdType.AdTypeInterstitialAds.getValue());
                }
            }, 600);
        }
        else
        {
            if (loading_layer != null) {
                loading_layer.setVisibility(View.GONE);
            }
        }


        // Posting with a 10 ms delay makes checkResource run after onCreate returns, still on the
        // main thread. Only the download callback runs off the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkResource();
            }
        }, 10);

        bannerRunable = new Runnable()
        {
            @Override
            public void run()
            {
                AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
            }
        };

        bannerHandler.postDelayed(bannerRunable, 5000);

        // Fallback that hides the loading layer after 5 seconds even if no ad callback arrives.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (loading_layer != null)
                {
                    loading_layer.setVisibility(View.GONE);
                }
            }
        }, 5000);


    }

    /**
     * This callback and the expanded and collapsed ones below behave the same way: when the
     * loading layer exists, they hide it and request the banner.
     */
    @Override
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode)
    {
        if (loading_layer != null)
        {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    @Override
    public void onAdsExpanded(AdType adType)
    {
        if (loading_layer != null)
        {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    @Override
    public void onAdsCollapsed(AdType adType)
    {
        if (loading_layer != null)
        {
            loading_layer.setVisibility(View.GONE);
            AdsManager.getInstance().showAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    /**
     * The undo button is kept only as a local, because only its listener needs it. The color bar
     * is built before the loading overlay.
     */
    private void bindView()
    {
        mBackBotton = (Button) findViewById(R.id.game_back);
        Button undoButton = (Button) findViewById(R.id.game_undo);
        mTapButton = (Button) findViewById(R.id.game_tap);
        mDoneBotton = (Button) findViewById(R.id.game_done);

        mBackBotton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        mTapButton.setOnClickListener(this);
        mDoneBotton.setOnClickListener(this);

        loading_layer = (RelativeLayout) findViewById(R.id.loading_layer);

        initColorBard();
        initLoading();
    }

    /**
     * The spinner starts rotating at once. closeLoading stops it when the map reports load
     * complete.
     */
    private void initLoading()
    {
        mLoadinglayout = (LinearLayout) findViewById(R.id.dialog_bg_layout);
        mLoadingTextView = (TextView) findViewById(R.id.game_loading_text);
        mLoadingTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Muli-Regular.ttf"));

        mloadingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_loading);

        mLoadingImageView = (ImageView) findViewById(R.id.game_loading);
        mLoadingImageView.startAnimation(mloadingAnimation);
    }

    /**
     * Acts only while the overlay is visible. It stops the spinner animation before hiding the
     * overlay.
     */
    private void closeLoading()
    {
        if (mLoadinglayout != null && mLoadinglayout.getVisibility() == View.VISIBLE)
        {
            mLoadingImageView.clearAnimation();
            mLoadinglayout.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the SVG must be fetched. It downloads when the md5 stored under
     * "<pName>_svg_md5" differs from graph.svg_md5 or the file under color/ is missing, and
     * otherwise goes straight to initGameView on the main thread.
     */
    private void checkResource()
    {
        // A graph without a name cannot be located on disk or on the server, so the screen
        // finishes.
        if (graph == null || graph.pName == null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    GameActivity.this.finish();
                }
            });
            return;
        }
        String md5Key = graph.pName + "_svg_md5";
        String preMd5 = Config.mSp.getString(md5Key, "");
        final String path = Config.FILE_ROOT_PATH + "color/" + graph.getSVGName();

        File f = new File(path);
        if (!preMd5.equals(graph.svg_md5) || !f.exists())
        {
            final String saveDirectory = Config.FILE_ROOT_PATH + "color";
            File saveDirectoryFile = new File(saveDirectory);

            // mkdir creates only the last directory level, so Config.FILE_ROOT_PATH itself must
            // already exist for the download to be written.
            if (!saveDirectoryFile.exists())
            {
                saveDirectoryFile.mkdir();
            }

            String downloadUrl;

            // The object path is color/graphs/ followed by the SVG name, or by firebase_name plus
            // ".svg" when that field is set. The whole path is URL-encoded as one object name, and
            // alt=media asks the storage endpoint for the file content rather than its metadata.
            if (TextUtils.isEmpty(graph.firebase_name))
            {
                downloadUrl = Config.STORAGE_URL + HttpUtil.toURLEncoded("color/graphs/" + graph.getSVGName()) + "?alt=media";
            }
            else
            {
                downloadUrl = Config.STORAGE_URL + HttpUtil.toURLEncoded("color/graphs/" + graph.firebase_name + ".svg") + "?alt=media";
            }

            //创建okhttpClient对象
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)//设置写的超时时间
                    .build();

            //创建一个Request
            final Request request = new Request.Builder()
                    .url(downloadUrl)
                    .build();

            //new call
            Call call = mOkHttpClient.newCall(request);
            //请求加入调度
            FirebasePerfOkHttpClient.enqueue(call, new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    downloadSVGFileFaild();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // An error status is a failed download: its body is not saved as the SVG.
                    if (!response.isSuccessful())
                    {
                        response.close();
                        downloadSVGFileFaild();
                        return;
                    }
                    // Streams the body in 1024-byte chunks straight into the target path,
                    // overwriting any older copy of the file.
                    InputStream is = response.body().byteStream();
                    File file = new File(path);

                    FileOutputStream fos = null;
                    try
                    {
                        fos = new FileOutputStream(file);

                        byte[] buf = new byte[1024];
                        int len = 0;

                        while ((len = is.read(buf)) > 0)
                        {
                            fos.write(buf, 0, len);
                        }

                        is.close();
                        fos.close();

                        // Runs only after both streams are closed, so the file is complete before
                        // its md5 is recorded.
                        downloadSVGFileSuc();
                    }
                    catch (FileNotFoundException e)
                    {
                        downloadSVGFileFaild();
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        downloadSVGFileFaild();
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Closes the output stream and the response on every path, including after
                        // a write error.
                        if (fos != null)
                        {
                            fos.close();
                        }
                        response.close();
                    }
                }
            });
        }
        else
        {
            initGameView();
        }
    }

    /**
     * Any download failure ends the screen. The md5 is not stored, so the next visit tries the
     * download again.
     */
    private void downloadSVGFileFaild()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GameActivity.this.finish();
            }
        });
    }

    /**
     * Stores the new md5 only after the file is fully written, so an interrupted download is
     * fetched again next time. It then builds the game view on the UI thread.
     */
    private void downloadSVGFileSuc()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String md5Key = graph.pName + "_svg_md5";
                SharedPreferences.Editor editor = Config.mSp.edit();
                editor.putString(md5Key, graph.svg_md5);
                editor.apply();

                initGameView();
            }
        });
    }


    /**
     * Chooses what the map restores for a graph that is not new. With no save text but a nonzero
     * historyIndex or an existing history file, it restores from the PNG when one exists.
     * Otherwise it loads the saved SVG data. For example, a missing save file with historyIndex 0
     * and no history file falls to the else branch and sets isLoadSaveData. A new graph leaves
     * both flags false.
     */
    private void initGameView()
    {

        if (!graph.getNew())
        {
            String savePath = Config.FILE_ROOT_PATH + graph.getSaveTxtName();
            String historyPath = Config.FILE_ROOT_PATH + graph.getHistoryName();
            File saveFile = new File(savePath);
            File historyFile = new File(historyPath);

            if (!saveFile.exists() && (graph.historyIndex != 0 || historyFile.exists()))
            {
                String imagePath = Config.FILE_ROOT_PATH + "color/" + graph.getPNGName();
                File imageFile = new File(imagePath);
                if (imageFile.exists())
                {
                    isLoadSavePngData = true;
                }
            }
            else
            {
                isLoadSaveData = true;
            }
        }

        mapView = (SVGMapView) findViewById(R.id.basic_mapview);
        PickerColorLayout pickerColorLayout = (PickerColorLayout) findViewById(R.id.picker_layout);
        PickerColorView pickerColorView = (PickerColorView) findViewById(R.id.picker_center);
        FrameLayout eventFrameLayout = (FrameLayout) findViewById(R.id.event_mask);
        // Hands the picker widgets and the touch mask to the map view, which uses them when a
        // color is picked from the canvas.
        mapView.setPickerLayout(pickerColorLayout, pickerColorView, eventFrameLayout);

        // The map view may call these from a background thread. A completed load closes the
        // spinner, while a load error or a current-map callback finishes the screen.
        mapView.registerMapViewListener(new SVGMapViewListener()
        {
            @Override
            public void onMapLoadComplete()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        isLoadImageFinish = true;
                        closeLoading();
                    }
                });
            }

            @Override
            public void onMapLoadError()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GameActivity.this.finish();
                    }
                });
            }

            @Override
            public void onGetCurrentMap(Bitmap bitmap)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GameActivity.this.finish();
                    }
                });
            }
        });

        //加载地图
        String content = AssetsHelper.getContent(this, Config.FILE_ROOT_PATH + "color/" + graph.getSVGName());
        mapView.loadMap(content);


        // The restore flags, file name, graph and starting palette color are all passed to the
        // main view that loadMap has just filled.
        mapView.getMapMainView().setLoadSaveSvgData(isLoadSaveData);
        mapView.getMapMainView().setFileName(graph.pName);
        mapView.getMapMainView().setGraph(graph);
        mapView.getMapMainView().setLoadSavePngData(isLoadSavePngData);
        mapView.getMapMainView().setCurrentColor(PalletteManager.getInstance().getCurrentColor());
        mapView.getMapMainView().setOnPaintedListener(new MapMainView.OnPaintedListener()
        {
            // Records each stroke's color in the last palette unless the color is -1, already
            // heads that palette, or the stroke came from the last page itself. For example, with
            // 5 palettes, a stroke from page 2 adds its color to palette 4. If that page has no
            // fragment yet, one is created and appended, and both adapters refresh. Otherwise the
            // existing fragment redraws.
            @Override
            public void OnPainted()
            {
                int pickerCurrentColor = PalletteManager.getInstance().getCurrentColor();

                if (pickerCurrentColor == -1)
                {
                    return;
                }

                int pickerCurrentPage = PalletteManager.getInstance().page;
                if (pickerCurrentColor != PalletteManager.getInstance().palletteList.get(PalletteManager.getInstance().palletteList.size() - 1).colors.get(0) && pickerCurrentPage != PalletteManager.getInstance().palletteList.size() - 1)
                {
                    PalletteManager.getInstance().addColorToLastPallette(pickerCurrentColor);

                    if (mLastFragment == null)
                    {
                        mLastFragment = ColorLastPageFragment.newInstance(PalletteManager.getInstance().palletteList.size() - 1);
                        mLastFragment.setOnColorClickListener(GameActivity.this);
                        mColorPageFragmentLists.add(mLastFragment);
                        mLastFragment.resetScrollPosition();
                        mViewPagerAdapter.notifyDataSetChanged();
                        mColorBarAdapter.notifyDataSetChanged();
                    }
                    else if (pickerCurrentPage != PalletteManager.getInstance().palletteList.size() - 1)
                    {
                        mLastFragment.initView();
                        mColorBarAdapter.notifyDataSetChanged();
                    }
                }

                // Logs the palette name only when the stroke's page differs from the previous
                // stroke's page.
                if(pickerCurrentPage != preUsePallettePage)
                {
                    EventManager.sendEvent("palette_choose", "palette_name", PalletteManager.getInstance().palletteList.get(pickerCurrentPage).pName);
                }

                preUsePallettePage = pickerCurrentPage;
            }
        });

        mapView.getMapMainView().setSaveListener(this);
        mapView.setOnPickColorListener(new SVGMapView.OnPickColorListener()
        {
            @Override
            public void OnPickColor(int pickColor)
            {
                if (pickColor == -1)
                {
                    hideColorSelected();
                    PalletteManager.getInstance().curColor = pickColor;
                    return;
                }

                if (pickColor != PalletteManager.getInstance().getCurrentColor())
                {
                    PalletteManager.getInstance().setCurrentColor(pickColor);
                    mViewPager.setCurrentItem(PalletteManager.getInstance().page, false);
                    hideColorSelected();
                    showColorSelected();
                }
            }
        });

        // Watchdog: if the map has not reported load complete within 15 seconds, the screen
        // finishes.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isLoadImageFinish)
                {
                    GameActivity.this.finish();
                }
            }
        }, 15000);
    }

    /**
     * Only onFinish does anything: it hides the color bar when the timer runs out. Scroll handlers
     * cancel and restart the timer, so the bar disappears 3 seconds after the last idle state.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(3000, 3000)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {

        }

        @Override
        public void onFinish()
        {
            mColorBarRecycleView.setVisibility(View.GONE);
        }
    };

    private boolean isTouchColorBoard = false;
    /**
     * Makes the first onPageScrolled call align the bar once, even though a settled page reports
     * an offset of 0.
     */
    private boolean isCorrect = false;

    /**
     * 颜色条初始化
     */
    private void initColorBard()
    {

        // The fragment list must be filled before the adapter is made. An offscreen limit equal to
        // the fragment count keeps every page attached, so hiding and showing selection marks
        // reaches each fragment.
        initColorFragment();
        mViewPagerAdapter = new ColorFragmentAdapter(getSupportFragmentManager(), mColorPageFragmentLists);
        mViewPager = (ViewPager) findViewById(R.id.color_board_pager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOffscreenPageLimit(mColorPageFragmentLists.size());
        mViewPager.setCurrentItem(0, false);

        // Width of one bar item, chosen by device class. It links a pager position to a bar offset
        // in pixels.
        final int itemW;
        if (ScreenUtil.isTablet(this))
        {
            itemW = getResources().getDimensionPixelOffset(R.dimen.x107);
        }
        else
        {
            itemW = getResources().getDimensionPixelOffset(R.dimen.x164);
        }

        int screenWidth = ScreenUtil.getScreenSize(GameActivity.this).x;

        int firstMargin = 0;
        if (ScreenUtil.isTablet(this))
        {
            // Tablet: half the width left beside a centered row of 11 x39 cells with 10 x3 gaps.
            // Example with screenWidth=2048, x39=78, x3=6: (2048-858-60)/2=565,
            // tabWidth=(565-39)/2=263, firstMargin=263+39=302.
            int leftH = (screenWidth - (getResources().getDimensionPixelOffset(R.dimen.x39) * 11) - (getResources().getDimensionPixelOffset(R.dimen.x3) * 10)) / 2;

            int tabWidth = (leftH - (getResources().getDimensionPixelOffset(R.dimen.x39) / 2)) / 2;

            firstMargin = tabWidth + (getResources().getDimensionPixelOffset(R.dimen.x39) / 2);
        }
        else
        {
            // Phone example with screenWidth=1080, x510=680, x40=80: (1080-680)/2=200,
            // tabWidth=(200-80)/2=60, firstMargin=60+80=140.
            firstMargin = (screenWidth - getResources().getDimensionPixelOffset(R.dimen.x510)) / 2;

            int tabWidth = (firstMargin - getResources().getDimensionPixelOffset(R.dimen.x40)) / 2;

            firstMargin = tabWidth + getResources().getDimensionPixelOffset(R.dimen.x40);
        }

        // Equal padding on both sides leaves part of each neighboring page visible around the
        // centered one.
        mViewPager.setPadding(firstMargin, 0, firstMargin, 0);

        mColorBarMarginLeft = firstMargin;
        mColorBarItemWidth = itemW;

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Bar offset that matches the pager position. For example, position 2 with offset
                // 0.5 and itemW 164 gives 410, and scrollBy by 410 minus the current offset moves
                // the bar there, since onScrolled adds the same dx back.
                int moveDistance = (int) ((position + positionOffset) * itemW);

                if (!isCorrect)
                {
                    isCorrect = true;
                    mColorBarRecycleView.scrollBy(moveDistance - mColorBarOffset, 0);
                }

                // While the pager rests exactly on a page, the bar is left alone so that its own
                // snapping is not overridden.
                if (positionOffset != 0.0)
                {
                    mColorBarRecycleView.scrollBy(moveDistance - mColorBarOffset, 0);
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                Log.d("", "");

                mColorBarCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // While the pager is being dragged, the bar's fling is stopped, the mask and the
                // bar are shown, and the hide timer is paused. When the pager is idle, the mask is
                // hidden and the hide timer starts again.
                switch (state)
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        mColorBarMask.setVisibility(View.GONE);
                        mCountDownTimer.cancel();
                        mCountDownTimer.start();
                        break;

                    case ViewPager.SCROLL_STATE_DRAGGING:
                        forceStopRecyclerViewScroll();
                        mColorBarMask.setVisibility(View.VISIBLE);
                        mCountDownTimer.cancel();
                        mColorBarRecycleView.setVisibility(View.VISIBLE);
                        break;

                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });

        mColorBarAdapter = new ColorBarAdapter(this);
        mColorBarMask = (FrameLayout) findViewById(R.id.color_bar_mask);
        mColorBarRecycleView = (ColorBarRecycleView) findViewById(R.id.color_bar_recycleview);
        // LinearSnapHelper then centers the nearest item after every fling or drag.
        mColorBarRecycleView.setLayoutManager(new CustomSGlayouManager(this, 1, RecyclerView.HORIZONTAL, false));
        mColorBarRecycleView.setAdapter(mColorBarAdapter);

        View headerView = new View(this);
        View footView = new View(this);

        // Header and footer are (screenWidth-itemW)/2 wide, so the first and last items can reach
        // the center. Example: screenWidth=1080, itemW=164 gives 458.
        headerView.setLayoutParams(new LinearLayout.LayoutParams((screenWidth - itemW) / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        footView.setLayoutParams(new LinearLayout.LayoutParams((screenWidth - itemW) / 2, LinearLayout.LayoutParams.MATCH_PARENT));
        mColorBarAdapter.setHeaderView(headerView);
        mColorBarAdapter.setFooterView(footView);

        LinearSnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(mColorBarRecycleView);

        mColorBarRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState)
                {
                    // Dragging the bar shows it and pauses the hide timer until the bar goes idle
                    // again.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        System.out.println("recyclerview正在被拖拽");
                        mCountDownTimer.cancel();

                        mColorBarRecycleView.setVisibility(View.VISIBLE);
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        System.out.println("recyclerview正在依靠惯性滚动");
                        break;

                    case RecyclerView.SCROLL_STATE_IDLE:
                        System.out.println("recyclerview已经停止滚动");

                        // After a tap scroll, a negative position is clamped to 0, the pager jumps
                        // to it and that page plays its animation.
                        if (isClickChartBar)
                        {
                            if (mColorBarCurrentPosition < 0)
                            {
                                mColorBarCurrentPosition = 0;
                            }

                            isClickChartBar = false;
                            mViewPager.setCurrentItem(mColorBarCurrentPosition, false);
                            ColorPageFragment fragment = mColorPageFragmentLists.get(mColorBarCurrentPosition);
                            fragment.showThisAnimation();
                        }
                        else
                        {
                            // After a free scroll that ends more than half an item from the
                            // current page, the offset is rounded to the nearest page. For
                            // example, itemW 164 and offset 400 from page 0 gives (400+82)/164 =
                            // 2. A smaller drift only re-selects the current page.
                            if (Math.abs(mColorBarOffset - mColorBarCurrentPosition * itemW) > itemW / 2)
                            {
                                int countPage = Math.abs((mColorBarOffset + (itemW / 2)) / itemW);
                                mColorBarCurrentPosition = countPage;
                                mViewPager.setCurrentItem(countPage, false);

                                // Guards the list lookup when the rounded page lies outside the
                                // fragment list.
                                if (mColorPageFragmentLists.size() == 0 || mColorBarCurrentPosition < 0 || mColorBarCurrentPosition >= mColorPageFragmentLists.size())
                                {
                                    break;
                                }

                                ColorPageFragment fragment = mColorPageFragmentLists.get(mColorBarCurrentPosition);
                                fragment.showThisAnimation();
                            }
                            else
                            {
                                mViewPager.setCurrentItem(mColorBarCurrentPosition, false);
                            }
                        }
                        // Every idle state restarts the 3-second hide timer.
                        mCountDownTimer.cancel();
                        mCountDownTimer.start();
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Accumulates the scroll here, so mColorBarOffset covers both drags and
                // programmatic scrolls.
                mColorBarOffset += dx;
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mColorBarAdapter.setOnItemClickeListener(new ColorBarAdapter.OnItemClickeListener()
        {
            @Override
            public void OnClickItem(View view, final int pos)
            {
                // A tap on the current item does nothing. Otherwise, after 10 ms, the bar scrolls
                // the remaining pixels. For example, pos 3, itemW 164 and offset 164 scroll by
                // 328. The fling is stopped first, and the tap flag lets the idle handler select
                // pos.
                if (mColorBarCurrentPosition != pos)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int scrollX = pos * mColorBarItemWidth - mColorBarOffset;

                            if (scrollX != 0)
                            {
                                isClickChartBar = true;
                                forceStopRecyclerViewScroll();

                                mColorBarRecycleView.smoothScrollBy(scrollX, 0);
                                mColorBarCurrentPosition = pos;
                            }
                        }
                    }, 10);
                }
            }
        });

        // Restores the palette page that PalletteManager holds. The page-change listener then
        // aligns the bar to it.
        mViewPager.setCurrentItem(PalletteManager.getInstance().page);
    }

    @Override
    protected void onDestroy()
    {
        isExist = false;
        super.onDestroy();
    }

    @Override
    public void OnClickColorView(int currentPagePosition, int currentColorPosition)
    {
        // Color taps that arrive before initGameView has created the map view are ignored.
        if (mapView == null || mapView.getMapMainView() == null)
        {
            return;
        }

        // The palette entry at the tapped page and index becomes the painting color. The page and
        // index are stored in PalletteManager so later strokes and picks use them.
        int pickNow = PalletteManager.getInstance().palletteList.get(currentPagePosition).colors.get(currentColorPosition);

        mapView.getMapMainView().setCurrentColor(pickNow);
        PalletteManager.getInstance().page = currentPagePosition;
        PalletteManager.getInstance().index = currentColorPosition;
    }

    /**
     * Makes one page fragment per palette except the last. The last palette, which OnPainted fills
     * with used colors, gets a ColorLastPageFragment only when it already holds colors and none
     * exists yet. Otherwise OnPainted creates that fragment later.
     */
    private void initColorFragment()
    {
        mColorPageFragmentLists.clear();

        for (int i = 0; i < PalletteManager.getInstance().palletteList.size(); i++)
        {
            if (i != PalletteManager.getInstance().palletteList.size() - 1)
            {
                ColorPageFragment fragment = ColorPageFragment.newInstance(i);
                fragment.setOnColorClickListener(this);

                mColorPageFragmentLists.add(fragment);
            }
            else
            {
                if (PalletteManager.getInstance().lastPageCount() > 0 && mLastFragment == null)
                {
                    mLastFragment = ColorLastPageFragment.newInstance(i);
                    mLastFragment.setOnColorClickListener(this);

                    mColorPageFragmentLists.add(mLastFragment);
                }
            }
        }
    }

    boolean isStop = true;

    // 向颜色条分发取消事件，停止其惯性滚动
    public void forceStopRecyclerViewScroll()
    {
        isStop = false;
        long downTime = SystemClock.uptimeMillis();

        MotionEvent cancelEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, mColorBarOffset, 0, 0);
        mColorBarRecycleView.dispatchTouchEvent(cancelEvent);
    }

    /**
     * Clears the selection mark on every palette page.
     */
    public void hideColorSelected()
    {
        for (ColorPageFragment fragment : mColorPageFragmentLists)
        {
            fragment.hideSelected();
        }
    }

    /**
     * Redraws the selection mark on every palette page.
     */
    public void showColorSelected()
    {
        for (ColorPageFragment fragment : mColorPageFragmentLists)
        {
            fragment.showSeleted();
        }
    }

    public int getViewPagerCurrentPage()
    {
        return mViewPager.getCurrentItem();
    }

    private Dialog exitDialog;
    /**
     * Records which action started the save: -1 for none, 0 for Back and 1 for Done. The save
     * callbacks read it to decide whether to finish, open the share screen or do nothing.
     */
    private int curClickBack = -1;

    @Override
    protected void onStop()
    {
        super.onStop();
        // After the reset, a save that completes once the screen has stopped neither finishes it
        // nor opens the share screen.
        curClickBack = -1;
        // When the app has left the foreground, the painting is saved if it has any history or
        // Done was pressed, and it is added to the artwork list. Both branches then write the
        // artwork and liked-data CSV files.
        if (!isAppOnForeground())
        {
            if (mapView != null && mapView.getMapMainView() != null && (mapView.getMapMainView().historyRecords.size() > 0 || isClickDone))
            {
                mapView.getMapMainView().save(graph.getSaveTxtName());
                mapView.getMapMainView().saveToPng(graph.getPreviewName(), graph.getHistoryName());
                MyartData myartData = new MyartData();
                myartData.pName = graph.getPNGName();
                myartData.previewName = graph.getPreviewName();
                myartData.serveId = 0;
                MyartDataManager.getInstance().addImageToAllData(myartData);
            }

            MyartDataManager.getInstance().writeDatasToCsv();
            InspirationManager.getInstance().writeLikedDataToCSV();
        }
        else
        {
            MyartDataManager.getInstance().writeDatasToCsv();
            InspirationManager.getInstance().writeLikedDataToCSV();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        this.hideBottomUIMenu();

        // Re-enables the buttons that Back and Done disable, for example on returning from the
        // share screen.
        mBackBotton.setEnabled(true);
        mDoneBotton.setEnabled(true);
    }

    @Override
    public void OnSaveFinish()
    {
        if (exitDialog != null)
        {
            CustomDialogUtil.closeDialog(exitDialog);
            exitDialog = null;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLoadinglayout != null)
                {
                    mLoadingTextView.setVisibility(View.VISIBLE);
                    mLoadinglayout.setVisibility(View.GONE);
                    mLoadingImageView.clearAnimation();
                }
            }
        });

        MyartData myartData = new MyartData();
        myartData.pName = graph.getPNGName();
        myartData.previewName = graph.getPreviewName();
        myartData.serveId = 0;
        MyartDataManager.getInstance().addImageToAllData(myartData);

        if (curClickBack == 0)
        {
            finish();
        }
        else if (curClickBack == 1)
        {
            startActivity(new Intent(this, ShareActivity.class));
        }
    }

    @Override
    public void OnSaveFaild()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLoadinglayout != null)
                {
                    mLoadingTextView.setVisibility(View.VISIBLE);
                    mLoadinglayout.setVisibility(View.GONE);
                    mLoadingImageView.clearAnimation();
                }
            }
        });

        if (exitDialog != null)
        {
            CustomDialogUtil.closeDialog(exitDialog);
            exitDialog = null;
        }

        if (curClickBack == 0)
        {
            finish();
        }
        else if (curClickBack == 1)
        {

        }
    }

    @Override
    public void onAdsLoaded(AdType adType)
    {

    }

    @Override
    public void onAdsClicked(AdType adType)
    {

    }

    @Override
    public void onClick(View v)
    {
        // Ignores every button until initGameView has created the map view.
        if (mapView == null || mapView.getMapMainView() == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.game_back:
                onBack();
                break;

            case R.id.game_done:
                // Done is ignored until the map has loaded. curClickBack is set before the save
                // thread starts, so the save callback sees the Done action.
                if (!isLoadImageFinish)
                {
                    return;
                }

                curClickBack = 1;

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mapView.getMapMainView().save(graph.getSaveTxtName());
                        mapView.getMapMainView().saveToPng(graph.getPreviewName(), graph.getHistoryName());
                    }
                }).start();

                bannerHandler.removeCallbacks(bannerRunable);

                // Shows the spinner without text while saving. The save callbacks hide it again.
                if (mLoadinglayout != null)
                {
                    mLoadinglayout.setVisibility(View.VISIBLE);
                    mLoadingImageView.clearAnimation();
                    mLoadingImageView.startAnimation(mloadingAnimation);
                    mLoadingTextView.setVisibility(View.GONE);
                }

                isClickDone = true;

                // Disabling both buttons prevents a second save from starting. onResume enables
                // them again.
                mBackBotton.setEnabled(false);
                mDoneBotton.setEnabled(false);
                break;

            case R.id.game_tap:
                if (TAP_MODE == 0)
                {
                    TAP_MODE = 1;
                    mTapButton.setBackgroundResource(R.mipmap.icon_swipe);
                    mapView.getMapMainView().setSlideDrawing(true);
                    EventManager.sendEvent("paint_swipe","N/A","N/A");
                }
                else
                {
                    TAP_MODE = 0;
                    mTapButton.setBackgroundResource(R.mipmap.icon_tap);
                    mapView.getMapMainView().setSlideDrawing(false);
                    EventManager.sendEvent("paint_tap","N/A","N/A");
                }
                break;

            // Undoes the last change on the map's main view.
            case R.id.game_undo:
                Log.d("", "");
                EventManager.sendEvent("paint_undo","N/A","N/A");
                mapView.getMapMainView().revert();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The Back key never reaches the super handler. It is ignored while the saving overlay is
        // visible, and otherwise it runs onBack only once the loading layer has been hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (mLoadinglayout != null && mLoadinglayout.getVisibility() == View.VISIBLE)
            {
                return false;
            }
            else
            {
                if (loading_layer != null && loading_layer.getVisibility() == View.GONE)
                {
                    onBack();
                }
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * With undo history, this saves in the background, shows the spinner and marks a graph that is
     * not new for reload. OnSaveFinish or OnSaveFaild then finishes the screen because
     * curClickBack is 0. With no history, a new graph that was never marked done gets its history
     * index decremented and persisted, and the screen finishes at once.
     */
    private void onBack()
    {
        bannerHandler.removeCallbacks(bannerRunable);

        curClickBack = 0;

        if (mBackBotton != null)
        {
            mBackBotton.setEnabled(false);
        }

        if (mDoneBotton != null)
        {
            mDoneBotton.setEnabled(false);
        }

        if (mapView.getMapMainView().historyRecords.size() > 0)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    mapView.getMapMainView().save(graph.getSaveTxtName());
                    mapView.getMapMainView().saveToPng(graph.getPreviewName(), graph.getHistoryName());
                }
            }).start();

            if (mLoadinglayout != null)
            {
                mLoadinglayout.setVisibility(View.VISIBLE);
                mLoadingImageView.clearAnimation();
                mLoadingImageView.startAnimation(mloadingAnimation);
                mLoadingTextView.setVisibility(View.GONE);
            }

            if (!graph.getNew())
            {
                graph.isReLoad = true;
            }
        }
        else
        {
            if (!isClickDone && graph.getNew())
            {
                graph.historyIndex--;
                graph.saveHistoryIndex();
            }

            finish();
        }
    }
}
