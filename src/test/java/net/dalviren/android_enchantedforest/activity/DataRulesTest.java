/*
 * Robolectric tests that pin down the rules of the data managers and the legacy import, using the
 * test application's real preferences and files directory. setUp points the static Config.mSp and
 * Config.FILE_ROOT_PATH at that application, so every manager and UserDataUtil reads and writes
 * there. One test checks colour lookup and the recent pallette, one checks My Art's CSV write and
 * reread, and one checks the userdata.xml import against a truncated file.
 */
package net.dalviren.android_enchantedforest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.MyartData;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;
import net.dalviren.android_enchantedforest.manager.PalletteManager;
import net.dalviren.android_enchantedforest.util.UserDataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the data handling rests on: colour lookup, the recent pallette, My Art's CSV, the import. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Config.mSp = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The trailing "/" is needed because UserDataUtil and the tests append file names such as
        // "userdata.xml" straight onto this path.
        Config.FILE_ROOT_PATH = mApp.getFilesDir() + "/";
    }

    @Test
    public void colourLookupAndRecentPallette() {
        PalletteManager manager = PalletteManager.getInstance();
        manager.initPalletteDatas(mApp);
        int blue = Color.parseColor("#81D4FA");
        int red = Color.parseColor("#F44336");
        // setCurrentColor also locates the colour in the loaded pallettes: #81D4FA is expected on
        // page 1 at index 2.
        manager.setCurrentColor(blue);
        assertEquals(blue, manager.getCurrentColor());
        assertEquals(1, manager.page);
        assertEquals(2, manager.index);

        // The recent pallette is palletteList index 3, six slots, newest first, with 0 marking an
        // empty slot. Adding blue, red, blue gives [blue, red, 0, 0, 0, 0]: the repeated blue
        // moves to the front instead of being added twice.
        manager.addColorToLastPallette(blue);
        manager.addColorToLastPallette(red);
        manager.addColorToLastPallette(blue);
        List<Integer> recent = manager.palletteList.get(3).colors;
        assertEquals(Arrays.asList(blue, red, 0, 0, 0, 0), recent);
        // lastPageCount is 2 here, the number of filled slots.
        assertEquals(2, manager.lastPageCount());
        for (int color = 1; color <= 5; color++) {
            manager.addColorToLastPallette(color);
        }
        // recent is the same list read again, so the test relies on it being updated in place.
        // Adding 1 to 5 pushes blue to the end and red, the oldest, off the six slots.
        assertEquals(Arrays.asList(5, 4, 3, 2, 1, blue), recent);
    }

    /**
     * Builds a work whose PNG and preview names are derived from one base name, e.g. "forest_01_1"
     * gives "forest_01_1.png" and "forest_01_1_preview.png".
     */
    private static MyartData work(String pName) {
        MyartData data = new MyartData();
        data.pName = pName + ".png";
        data.previewName = pName + "_preview.png";
        return data;
    }

    @Test
    public void myArtCsvRoundTripListsARepeatedWorkOnceAtTheFront() {
        MyartDataManager manager = MyartDataManager.getInstance();
        // Cleared first, so entries left by earlier use of the singleton cannot change the counts.
        manager.allDatas.clear();
        manager.addImageToAllData(work("forest_01_1"));
        manager.addImageToAllData(work("animals_01_1"));
        manager.addImageToAllData(work("forest_01_1"));
        // Writing and then reloading means the assertions check what the CSV kept, not the
        // in-memory list.
        manager.writeDatasToCsv();
        manager.initMyartDAtaFromCsv();
        assertEquals(2, manager.allDatas.size());
        assertEquals("forest_01_1.png", manager.allDatas.get(0).pName);
        assertEquals("animals_01_1.png", manager.allDatas.get(1).pName);
    }

    @Test
    public void badUserDataChangesNothing() throws Exception {
        Config.mSp.edit().putInt("forest_01_history_index", 3).apply();
        // The file stops inside the second graph element, so the parser throws before editor.apply
        // runs. The first element's 7 is never stored, and the earlier 3 stays.
        Files.write(new File(mApp.getFilesDir(), "userdata.xml").toPath(),
                "<data><graph name=\"forest_01\" history=\"7\"/><graph name=\"animals_01\"".getBytes());
        UserDataUtil.parseXMLWithPull();
        assertEquals(3, Config.mSp.getInt("forest_01_history_index", 0));
        assertFalse(Config.mSp.contains("animals_01_history_index"));
    }
}
