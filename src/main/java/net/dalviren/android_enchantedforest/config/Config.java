package net.dalviren.android_enchantedforest.config;

import android.content.SharedPreferences;

/**
 * App-wide settings. mSp and FILE_ROOT_PATH are set by BaseActivity.onCreate; the two server
 * addresses are read from the Java system properties of the same name, with these defaults.
 */
public class Config {
    public static SharedPreferences mSp;
    /** The app's files directory, with a trailing '/'. */
    public static String FILE_ROOT_PATH;
    public static boolean isEnableShowRateUS = false;
    public static String STORAGE_URL = System.getProperty("STORAGE_URL",
            "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/");
    public static String SERVER_URL = System.getProperty("SERVER_URL", "https://YOUR_SERVER_HOST/");
}
