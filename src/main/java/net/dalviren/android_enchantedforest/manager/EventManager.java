package net.dalviren.android_enchantedforest.manager;

import android.os.Bundle;
import android.util.Log;

/**
 * The analytics call. No analytics service here: the event is logged.
 */
public class EventManager {

    /**
     * keyValues are key, value pairs.
     */
    public static void sendEvent(String name, String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        Log.d("EventManager", name + " " + bundle);
    }
}
