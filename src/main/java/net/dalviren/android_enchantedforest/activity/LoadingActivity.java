/*
 * Splash screen that loads the app's content data and then opens HomeActivity. When online,
 * validData fetches a remote app.json and compares its version with the stored APP_VERSION. If the
 * remote one is newer, downloadJson fetches four or five JSON files in parallel into temporary "_"
 * copies, and downloadFinish promotes them and records the version once the count matches
 * needFiles. Every path ends in loadData, including failures, an offline start and a five-second
 * timer. The isLoadData flag limits loadData to a single run, which fills the palette, graph and
 * chapter managers and then navigates.
 */
package net.dalviren.android_enchantedforest.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.common.android.utils.NetworkUtil;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.GraphManager;
import net.dalviren.android_enchantedforest.manager.InspirationManager;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;
import net.dalviren.android_enchantedforest.manager.PalletteManager;
import net.dalviren.android_enchantedforest.util.FileUtil;
import net.dalviren.android_enchantedforest.util.HttpUtil;
import net.dalviren.android_enchantedforest.util.UserDataUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    private ImageView loadIconView;
    /**
     * Number of successful downloads downloadFinish waits for. validData sets it to 4, or to 5
     * when the palette file is also requested. It is static, so the value persists across
     * instances in the same process.
     */
    private static int needFiles = 5;
    /**
     * Incremented by each successful downloadJson response and compared against needFiles.
     */
    private int alreadyDownloadFileNum = 0;
    private Animation mAnimation;
    /**
     * Runs startAnimation for message code 1 and ignores any other code.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    startAnimation();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    /**
     * Guard that makes loadData do its work once per LoadingActivity.
     */
    boolean isLoadData;
    /**
     * Version read from the remote app.json. It is written to preferences as APP_VERSION only
     * after all requested files are promoted.
     */
    private int appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance with restored state closes at once with no transition instead of
        // running the loading flow again.
        if (savedInstanceState != null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_loading);

        loadIconView = (ImageView) findViewById(R.id.loading_icon);
        // The "inFirst" preference defaults to true, so the XML user data is parsed only on the
        // first launch. The flag is cleared before parsing.
        if(Config.mSp.getBoolean("inFirst", true)) {
            SharedPreferences.Editor editor = Config.mSp.edit();
            editor.putBoolean("inFirst", false);
            editor.apply();

            UserDataUtil.parseXMLWithPull();
        }
        MyartDataManager.getInstance().initMyartDAtaFromCsv();
        InspirationManager.getInstance().readLikedDAtasFromCsv();

        NetworkUtil.getInstance(this).setAllowedToCheckNetwork(false);
        // An offline start skips the version check and loads whatever data files are already
        // stored.
        if (HttpUtil.isNetworkConnected(this)) {
            validData();
        } else {
            loadData();
        }
        // Fallback: if no path has reached loadData within 5000 ms, for example on a slow network
        // or when validData returns early, local data is loaded anyway. Because loadData runs only
        // once, a later download completion can still promote files but does not navigate again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isLoadData){
                    downloadError();
                }
            }
        }, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            // API 12 to 18 get hidden navigation and full screen. API 19 and up also add
            // IMMERSIVE_STICKY, so the bars reappear only briefly after a swipe. API 11 and below
            // keep the default UI.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void validData(){
        // Fetches the remote app.json to decide whether the local data is out of date. A network
        // failure falls back to loadData.
        HttpUtil.sendOkHttpRequest(Config.STORAGE_URL + "color%2Fdata%2FALABS0002%2Fapp.json?alt=media", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body().string();
                try {
                    JSONObject object = new JSONObject(responseString);
                    appVersion = Integer.parseInt(object.getString("version"));

                    // A force_update_version above 1 stops here with nothing downloaded or loaded;
                    // only the 5-second timer in onCreate then calls loadData.
                    int force_update_version = Integer.parseInt(object.getString("force_update_version"));
                    if(force_update_version>1){
                        return;
                    }
                    int pallettes_version = Integer.parseInt(object.getString("pallettes_version"));
                    // Example: a stored APP_VERSION of 3 and a remote version of 4 start the
                    // downloads, while 4 and 4 go straight to loadData. needFiles is 4 for the
                    // four required files and becomes 5 when pallettes_version is 1, matching the
                    // number of downloadJson calls.
                    if(Config.mSp.getInt("APP_VERSION", 0) < appVersion){
                        needFiles = 4;
                        downloadJson("app.json");
                        downloadJson("banner.json");
                        downloadJson("category.json");
                        downloadJson("graph.json");
                        if(pallettes_version==1){
                            needFiles = 5;
                            downloadJson("pallette.json");
                        }
                    }else{
                        //LOAD DATAS
                        loadData();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key falls back to loading the local data.
                    e.printStackTrace();
                    downloadError();
                }
            }
        });
    }

    private void downloadJson(String fileName){
        // Builds the download URL with the path URL-encoded, the same form as the app.json URL in
        // validData.
        String url = Config.STORAGE_URL
                + HttpUtil.toURLEncoded("color/data/ALABS0002/"+fileName) + "?alt=media" ;
        // Each file gets a fresh client with short timeouts: 2 s to connect and 1 s to read or
        // write. A timeout reaches onFailure and falls back to loadData.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        // Queues the call through Firebase Performance so it is measured; the callbacks arrive on
        // an OkHttp background thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                downloadError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status counts as a failed file, so nothing is promoted.
                if (!response.isSuccessful()) {
                    response.close();
                    downloadError();
                    return;
                }
                // Counted before the body is read.
                alreadyDownloadFileNum++;
                // The file is identified by matching its name in the request's string form. Each
                // body is saved under a "_" prefixed name, so the live file is untouched until all
                // downloads finish.
                if(findString(response.request().toString(), "pallette.json")){
                    FileUtil.saveFileTo_datadata(getApplicationContext(),"_pallette.json", response.body().string());
                }
                if(findString(response.request().toString(), "app.json")){
                    FileUtil.saveFileTo_datadata(getApplicationContext(),"_app.json", response.body().string());
                }else if(findString(response.request().toString(), "category.json")){
                    FileUtil.saveFileTo_datadata(getApplicationContext(),"_category.json", response.body().string());
                }else if(findString(response.request().toString(), "graph.json")){
                    FileUtil.saveFileTo_datadata(getApplicationContext(),"_graph.json", response.body().string());
                }else if(findString(response.request().toString(), "banner.json")){
                    FileUtil.saveFileTo_datadata(getApplicationContext(),"_banner.json", response.body().string());
                }
                // Checked after every file, but only the response that brings the count up to
                // needFiles does the promotion.
                downloadFinish();
            }
        });
    }

    /**
     * A download failure is not retried; the method just loads whatever data is already stored.
     */
    private void downloadError(){
        loadData();
    }
    private void downloadFinish(){
        // Example: with needFiles at 5, the fifth successful response makes the count 5. Each
        // "_x.json" that exists is then copied over "x.json", the new version is stored and
        // loadData runs. If any file failed, the count never reaches the target, the stored
        // version stays old and the check repeats on the next launch.
        if(needFiles == alreadyDownloadFileNum){
            if(FileUtil.readFileFrom_datadata(this,"_app.json")!=null){
                FileUtil.saveFileTo_datadata(this,"app.json", FileUtil.readFileFrom_datadata(this,"_app.json"));
            }
            if(FileUtil.readFileFrom_datadata(this,"_category.json")!=null){
                FileUtil.saveFileTo_datadata(this,"category.json", FileUtil.readFileFrom_datadata(this,"_category.json"));
            }
            if(FileUtil.readFileFrom_datadata(this,"_graph.json")!=null){
                FileUtil.saveFileTo_datadata(this,"graph.json", FileUtil.readFileFrom_datadata(this,"_graph.json"));
            }
            if(FileUtil.readFileFrom_datadata(this,"_banner.json")!=null){
                FileUtil.saveFileTo_datadata(this,"banner.json", FileUtil.readFileFrom_datadata(this,"_banner.json"));
            }
            if(FileUtil.readFileFrom_datadata(this,"_pallette.json")!=null){
                FileUtil.saveFileTo_datadata(this,"pallette.json", FileUtil.readFileFrom_datadata(this,"_pallette.json"));
            }
            SharedPreferences.Editor editor = Config.mSp.edit();
            editor.putInt("APP_VERSION", appVersion);
            editor.apply();
            loadData();
        }
    }

    /**
     * Can be called from an OkHttp callback thread, the timer or onCreate. The flag, checked and
     * set under the activity's lock, limits it to one run, and navigation is posted to the UI thread.
     */
    private synchronized void loadData(){
            if(!isLoadData){
                isLoadData = true;
                initDatas();
                // If any of the three lists is still empty after the first pass, initialization is
                // tried one more time. The app navigates either way.
                if(ChapterManager.getInstance().chapters.size()==0||GraphManager.getInstance().graphs.size()==0||PalletteManager.getInstance().palletteList.size() ==0){
                    //try to load again
                    initDatas();
                }
                // Navigation touches views and starts activities, so it is posted to the UI
                // thread. Below API 21 HomeActivity opens directly with a fade; from 21 the icon
                // animation plays first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(Build.VERSION.SDK_INT < 21){
                            Intent intent = new Intent(LoadingActivity.this, HomeActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                            finish();
                        }else{
                            startAnimation();
                        }
                    }
                });
        }
    }
    /**
     * Fills the palette, graph and chapter managers, in that order, from the application context.
     */
    private void initDatas(){
        PalletteManager.getInstance().initPalletteDatas(getApplicationContext());
        GraphManager.getInstance().initGraphDatas(getApplicationContext());
        ChapterManager.getInstance().initChapterDatas(getApplicationContext());

    }
    /**
     * Plain substring test. It is true when part appears anywhere in text.
     */
    private boolean findString(String text, String part) {
        return text.indexOf(part)>=0;
    }
    /**
     * start icon animation, then open the home page
     */
    private void startAnimation(){
        // The intent is built up front and started from onAnimationEnd, so the home screen opens
        // only after the icon animation finishes. finish then removes this screen from the back
        // stack.
        final Intent intent = new Intent(LoadingActivity.this, HomeActivity.class);
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_loading_icon);
        loadIconView.startAnimation(mAnimation);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadIconView.clearAnimation();

                startActivity(intent);
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns early without reaching super, so the default back handling does not run and
        // the loading screen stays until navigation.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
