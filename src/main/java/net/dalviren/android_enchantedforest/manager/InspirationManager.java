/*
 * Keeps the liked names in memory. Reading replaces the list with the lines of liked.csv; writing
 * stores the whole list back, one name per line.
 */
package net.dalviren.android_enchantedforest.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.util.FileUtil;

/**
 * The liked inspiration entries, kept in FILE_ROOT_PATH/liked.csv (one name a line).
 */
public class InspirationManager {
    private static InspirationManager instance;
    public List<String> likedDatas = new ArrayList<>();

    public static synchronized InspirationManager getInstance() {
        if (instance == null) {
            instance = new InspirationManager();
        }
        return instance;
    }

    public void readLikedDAtasFromCsv() {
        likedDatas.clear();
        String csv = FileUtil.readFile(new File(Config.FILE_ROOT_PATH + "liked.csv"));
        // A missing or empty file gives an empty list. The trailing newline that writing leaves
        // adds no empty name, because split drops trailing empty strings.
        if (csv != null && !csv.isEmpty()) {
            likedDatas.addAll(Arrays.asList(csv.split("\n")));
        }
    }

    public void writeLikedDataToCSV() {
        StringBuilder csv = new StringBuilder();
        for (String name : likedDatas) {
            // A name containing a newline would come back as two names.
            csv.append(name).append('\n');
        }
        FileUtil.writeFile(new File(Config.FILE_ROOT_PATH + "liked.csv"), csv.toString());
    }
}
