package net.dalviren.android_enchantedforest.manager;

import net.dalviren.android_enchantedforest.config.Config;

/**
 * One colouring picture. historyIndex numbers the user's works of it (0: none yet); the file
 * names below belong to the work with that index.
 */
public class Graph {
    public String pName;
    public String categoryName;
    public String svg_md5;
    public String firebase_name;
    public int historyIndex;
    public boolean isReLoad;
    public boolean isNew;

    public boolean getNew() {
        return isNew;
    }

    public void saveHistoryIndex() {
        Config.mSp.edit().putInt(pName + "_history_index", historyIndex).apply();
    }

    public String getSVGName() {
        return pName + ".svg";
    }

    public String getPNGName() {
        return pName + "_" + historyIndex + ".png";
    }

    /** The saved picture, relative to FILE_ROOT_PATH. */
    public String getHistoryName() {
        return "color/" + getPNGName();
    }

    public String getPreviewName() {
        return pName + "_" + historyIndex + "_preview.png";
    }

    public String getSaveTxtName() {
        return pName + "_" + historyIndex + ".txt";
    }
}
