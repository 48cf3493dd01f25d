// Stand-in for the utilities library's NetworkUtil (not served): keeps the one setting the app makes.
package com.common.android.utils;

import android.content.Context;

public class NetworkUtil {
    private static NetworkUtil instance;
    private boolean isAllowedToCheckNetwork = true;

    public static synchronized NetworkUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    public void setAllowedToCheckNetwork(boolean allowed) {
        isAllowedToCheckNetwork = allowed;
    }
}
