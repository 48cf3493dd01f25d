package net.dalviren.android_enchantedforest.util;

import android.content.SharedPreferences;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import net.dalviren.android_enchantedforest.config.Config;

import org.xmlpull.v1.XmlPullParser;

/**
 * Imports the user data of an older version of the app.
 */
public class UserDataUtil {

    /**
     * Reads FILE_ROOT_PATH/userdata.xml ({@code <graph name=".." history="k"/>} elements) and
     * stores each history index under the graph's key. A missing or bad file changes nothing.
     */
    public static void parseXMLWithPull() {
        File file = new File(Config.FILE_ROOT_PATH + "userdata.xml");
        if (!file.exists()) {
            return;
        }
        SharedPreferences.Editor editor = Config.mSp.edit();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "graph".equals(parser.getName())) {
                    editor.putInt(parser.getAttributeValue(null, "name") + "_history_index",
                            Integer.parseInt(parser.getAttributeValue(null, "history")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        editor.apply();
    }
}
