/*
 * Each screen built on this class points Config at the default shared preferences and at the files
 * directory on creation, then hides the navigation bar in sticky immersive mode. On every resume,
 * a screen that implements AdsListener registers itself with the shared AdsManager, so the screen
 * resumed most recently gets the ad callbacks. isAppOnForeground scans the running processes for
 * this package at foreground importance.
 */
package net.dalviren.android_enchantedforest.activity;

import android.app.ActivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.common.android.ads.AdsManager;
import com.common.android.ads.listener.AdsListener;

import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;

/**
 * Common base of the screens: sets up Config, hides the navigation bar and hands the ad callbacks
 * to the screen in front when it listens for them.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These static fields are set again on each screen creation, so managers that read
        // Config.mSp or FILE_ROOT_PATH need some screen to have been created first.
        Config.mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Config.FILE_ROOT_PATH = getFilesDir().getAbsolutePath() + "/";
        hideBottomUIMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this instanceof AdsListener) {
            // Registering here rather than in onCreate lets a screen that comes back to the front
            // take the callbacks over again.
            AdsManager.getInstance().setAdsListener((AdsListener) this);
        }
    }

    protected void hideBottomUIMenu() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * True when this app's process is the one in the foreground.
     */
    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
