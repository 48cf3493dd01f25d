/*
 * Reads myart.csv into allDatas. addImageToAllData keeps the list newest first with one entry per
 * pName, and writeDatasToCsv writes the whole list back. Changes stay in memory until that write.
 */
package net.dalviren.android_enchantedforest.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.util.FileUtil;

/**
 * The user's saved works, newest first, kept in FILE_ROOT_PATH/myart.csv
 * (one "pName,previewName,serveId" a line).
 */
public class MyartDataManager {
    private static MyartDataManager instance;
    public List<MyartData> allDatas = new ArrayList<>();

    public static synchronized MyartDataManager getInstance() {
        if (instance == null) {
            instance = new MyartDataManager();
        }
        return instance;
    }

    public void initMyartDAtaFromCsv() {
        allDatas.clear();
        String csv = FileUtil.readFile(new File(Config.FILE_ROOT_PATH + "myart.csv"));
        if (csv == null) {
            return;
        }
        for (String line : csv.split("\n")) {
            String[] fields = line.split(",");
            // Lines without exactly three fields are skipped, for example a name containing a
            // comma. A non-numeric third field throws NumberFormatException out of this method.
            if (fields.length == 3) {
                MyartData data = new MyartData();
                data.pName = fields[0];
                data.previewName = fields[1];
                data.serveId = Integer.parseInt(fields[2]);
                allDatas.add(data);
            }
        }
    }

    /**
     * Lists the work first; a work already listed under the same pName moves to the front.
     */
    public void addImageToAllData(MyartData data) {
        // Only the first match is removed. Since adding keeps one entry per pName, there is no
        // other.
        for (int i = 0; i < allDatas.size(); i++) {
            if (allDatas.get(i).pName.equals(data.pName)) {
                allDatas.remove(i);
                break;
            }
        }
        allDatas.add(0, data);
    }

    public void writeDatasToCsv() {
        StringBuilder csv = new StringBuilder();
        for (MyartData data : allDatas) {
            // Lines are written in list order, so reading them back restores newest first.
            csv.append(data.pName).append(',').append(data.previewName).append(',').append(data.serveId).append('\n');
        }
        FileUtil.writeFile(new File(Config.FILE_ROOT_PATH + "myart.csv"), csv.toString());
    }
}
