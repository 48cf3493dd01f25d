/*
 * Robolectric tests of LoadingActivity's start-up: the import of userdata.xml, the load of the My
 * Art and liked CSVs, and the data version check against StandInServer serving stubs/storage.
 * setUp sets the private static needFiles to 5 by reflection and points Config.STORAGE_URL at the
 * server. launch runs the activity until it starts HomeActivity, and chapters() summarises what
 * was loaded so each case can be compared. The last test relaunches three times in one process,
 * changing the stored APP_VERSION and the server between runs.
 */
package net.dalviren.android_enchantedforest.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.Chapter;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.InspirationManager;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The start and the data update against the stand-in storage server. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    private StandInServer mServer;
    private File mFiles;
    private SharedPreferences mSp;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LoadingActivity.class, "needFiles", 5);
        mServer = new StandInServer(new File("stubs/storage"));
        Config.STORAGE_URL = mServer.storageUrl();
        mFiles = RuntimeEnvironment.getApplication().getFilesDir();
        mSp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs LoadingActivity (its 5 s timer not reached) until its icon animation opens HomeActivity. */
    private void launch() throws InterruptedException {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // At most 100 rounds of 50 ms sleep and 20 ms looper time: 2 s of looper time, short of
        // the 5 s timer. The sleeps let downloads run on their own threads.
        for (int i = 0; i < 100 && shadowOf(loading).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // getNextStartedActivity returns null when nothing started, so the call fails with an
        // exception rather than an assertion.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    private String chapters() {
        StringBuilder names = new StringBuilder();
        for (Chapter chapter : ChapterManager.getInstance().chapters) {
            // Each chapter adds its name and graph count, e.g. "Forest 2 Animals 1 " with a
            // trailing space.
            names.append(chapter.name).append(' ').append(chapter.graphs.size()).append(' ');
        }
        return names.toString();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(mFiles, name).toPath(), text.getBytes());
    }

    @Test
    public void firstLaunchImportsUserDataAndLoadsCsvs() throws Exception {
        write("userdata.xml", "<data><graph name=\"forest_01\" history=\"2\"/>"
                + "<graph name=\"animals_01\" history=\"5\"/></data>");
        write("myart.csv", "forest_01_2.png,forest_01_2_preview.png,0\n");
        write("liked.csv", "inspiration_7\n");
        launch();
        List<Chapter> chapters = ChapterManager.getInstance().chapters;
        // forest_01 gets index 2 and animals_01 index 5 from the XML. The second forest graph,
        // absent from the file, stays 0.
        assertEquals(2, chapters.get(0).graphs.get(0).historyIndex);
        assertEquals(0, chapters.get(0).graphs.get(1).historyIndex);
        assertEquals(5, chapters.get(1).graphs.get(0).historyIndex);
        assertEquals("forest_01_2_preview.png", MyartDataManager.getInstance().allDatas.get(0).previewName);
        assertEquals("[inspiration_7]", InspirationManager.getInstance().likedDatas.toString());
    }

    @Test
    public void newerRemoteVersionDownloadsPromotesAndLoads() throws Exception {
        launch();
        // The server's version is newer than the stored 0, so the data is downloaded, giving a
        // third chapter, and APP_VERSION becomes 2.
        assertEquals("Forest 2 Animals 1 Flowers 1 ", chapters());
        assertEquals(2, mSp.getInt("APP_VERSION", 0));
    }

    /** Each launch after the first runs in the same process, as a relaunch from the launcher does. */
    @Test
    public void sameVersionServerDownOrErrorStatusLoadsLocalData() throws Exception {
        // A stored version equal to the server's keeps the local data: two chapters.
        mSp.edit().putInt("APP_VERSION", 2).apply();
        launch();
        assertEquals("Forest 2 Animals 1 ", chapters());

        mSp.edit().putInt("APP_VERSION", 0).apply();
        // With the server stopped, the check fails: local data loads and the stored version stays
        // 0.
        mServer.stop();
        launch();
        assertEquals("Forest 2 Animals 1 ", chapters());
        assertEquals(0, mSp.getInt("APP_VERSION", 0));

        // The storage holds app.json alone, so the other data files answer 404.
        File data = new File(Files.createTempDirectory("storage").toFile(), "color/data/ALABS0002");
        data.mkdirs();
        Files.copy(new File("stubs/storage/color/data/ALABS0002/app.json").toPath(), new File(data, "app.json").toPath());
        // Three parent steps climb from color/data/ALABS0002 to the temp root, so this server has
        // the same layout as stubs/storage but holds app.json alone.
        mServer = new StandInServer(data.getParentFile().getParentFile().getParentFile());
        Config.STORAGE_URL = mServer.storageUrl();
        launch();
        assertEquals("Forest 2 Animals 1 ", chapters());
        // The other files answer 404, so the newer version is not adopted and APP_VERSION stays 0.
        assertEquals(0, mSp.getInt("APP_VERSION", 0));
    }
}
