/*
 * Robolectric tests of GameActivity, the colouring screen, driven by real clicks and touch events
 * on its SVG map. setUp serves files from stubs/storage through a StandInServer and points Config
 * at it and at the test's files directory. It then loads graph, chapter and pallette data and
 * makes forest_01, the first graph of the first chapter, the current new work at history index 1.
 * Each test opens the activity and waits for the loading dialog to hide, then checks drawn pixels,
 * history records, saved files, preferences or the next started activity.
 */
package net.dalviren.android_enchantedforest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.common.android.ads.AdsManager;
import com.jiahuan.svgmapview.SVGMapView;
import com.jiahuan.svgmapview.core.componet.MapMainView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.Chapter;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.Graph;
import net.dalviren.android_enchantedforest.manager.GraphManager;
import net.dalviren.android_enchantedforest.manager.MyartDataManager;
import net.dalviren.android_enchantedforest.manager.PalletteManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private StandInServer mServer;
    private Graph mGraph;

    /** Starts a new work of forest_01 the way Home's tap does. */
    @Before
    public void setUp() throws IOException {
        // The path is relative to the working directory the tests run in.
        mServer = new StandInServer(new File("stubs/storage"));
        // Set before any activity starts, because the SVG download reads the storage URL.
        Config.STORAGE_URL = mServer.storageUrl();
        Context context = RuntimeEnvironment.getApplication();
        Config.mSp = PreferenceManager.getDefaultSharedPreferences(context);
        Config.FILE_ROOT_PATH = context.getFilesDir() + "/";
        GraphManager.getInstance().initGraphDatas(context);
        ChapterManager.getInstance().initChapterDatas(context);
        PalletteManager.getInstance().initPalletteDatas(context);
        Chapter chapter = ChapterManager.getInstance().chapters.get(0);
        mGraph = chapter.graphs.get(0);
        ChapterManager.getInstance().currentChapter = chapter;
        chapter.currentGraph = mGraph;
        // saveHistoryIndex persists index 1 under forest_01_history_index. The back test expects
        // that preference to fall to 0 when an unpainted new work is left.
        mGraph.historyIndex = 1;
        mGraph.isNew = true;
        mGraph.saveHistoryIndex();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the main looper in 10 ms steps while background threads work, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 300 rounds: about 3 s of sleep and 3 s of looper time. When the
        // condition never holds, the loop ends quietly and the caller's assertions report the
        // failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // The sleep gives OkHttp and other background threads time to work. idleFor then runs
            // the main-thread callbacks they posted and any delayed messages that came due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static GameActivity open() throws InterruptedException {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Loading ends either with the dialog hidden or with the activity finishing, as a failed
        // download or a bad SVG does.
        waitFor(() -> game.isFinishing() || game.findViewById(R.id.dialog_bg_layout).getVisibility() == View.GONE);
        return game;
    }

    private static MapMainView map(GameActivity game) {
        return ((SVGMapView) game.findViewById(R.id.basic_mapview)).getMapMainView();
    }

    /** Touches the map at a fraction of its size. */
    private static void touch(View map, int action, float fx, float fy) {
        // The down and event times are both 0, and the coordinates are in view pixels. For
        // example, a map 800 wide with fx .5 gives x 400.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() * fx, map.getHeight() * fy, 0));
    }

    private static void tapCentre(View map) {
        touch(map, MotionEvent.ACTION_DOWN, .5f, .5f);
        touch(map, MotionEvent.ACTION_UP, .5f, .5f);
    }

    /** The colour drawn at the map's centre. */
    private static int centre(View map) {
        // Draws the view into an offscreen ARGB bitmap, so the pixel read back is what the map
        // itself renders.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    @Test
    public void downloadsTheSvgThenLoadsIt() throws Exception {
        GameActivity game = open();
        assertEquals(View.GONE, game.findViewById(R.id.dialog_bg_layout).getVisibility());
        // The download is stored under color/, and the graph's svg_md5 is recorded in preferences,
        // which later opens compare against.
        assertTrue(new File(Config.FILE_ROOT_PATH + "color/forest_01.svg").exists());
        assertEquals(mGraph.svg_md5, Config.mSp.getString("forest_01_svg_md5", ""));
        // Three seconds of looper time pass and the colour bar list is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, game.findViewById(R.id.color_bar_recycleview).getVisibility());
    }

    @Test
    public void adOverlayHidesOnFailedInterstitialThenBannerIsAsked() throws Exception {
        // Not visible() yet: the loading animation's frames would move the clock past 600 ms.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start().resume();
        View layer = controller.get().findViewById(R.id.loading_layer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertFalse(AdsManager.getInstance().isBannerShown());
        // 600 ms of looper time is enough for the failed interstitial to hide the overlay and for
        // the banner to be asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, layer.getVisibility());
        assertTrue(AdsManager.getInstance().isBannerShown());
        // Finishing the lifecycle and waiting lets the game's load complete before the test ends.
        controller.visible();
        waitFor(() -> controller.get().findViewById(R.id.dialog_bg_layout).getVisibility() == View.GONE);
    }

    @Test
    public void tapFillsARegionAndUndoClearsIt() throws Exception {
        GameActivity game = open();
        MapMainView map = map(game);
        tapCentre(map);
        // A plain tap fills the centre region with the current colour.
        assertEquals(PalletteManager.getInstance().getCurrentColor(), centre(map));
        game.findViewById(R.id.game_undo).performClick();
        assertEquals(Color.WHITE, centre(map));
        // Undo repaints the region white and leaves no history record.
        assertEquals(0, map.historyRecords.size());
    }

    @Test
    public void swipeModeFillsEveryRegionCrossed() throws Exception {
        GameActivity game = open();
        MapMainView map = map(game);
        // Clicking game_tap switches the map to swipe mode.
        game.findViewById(R.id.game_tap).performClick();
        // From the top to the bottom in one move: sky, crown, trunk and ground.
        touch(map, MotionEvent.ACTION_DOWN, .5f, .02f);
        touch(map, MotionEvent.ACTION_MOVE, .5f, .98f);
        touch(map, MotionEvent.ACTION_UP, .5f, .98f);
        // One record per region crossed: four regions give four records.
        assertEquals(4, map.historyRecords.size());
    }

    @Test
    public void chosenColourPaintsAndJoinsTheRecentPallette() throws Exception {
        GameActivity game = open();
        ViewPager pager = game.findViewById(R.id.color_board_pager);
        // The page count is read before a colour is chosen, to compare after painting.
        int pages = pager.getAdapter().getCount();
        ViewGroup row = (ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        row.getChildAt(2).performClick();
        PalletteManager palettes = PalletteManager.getInstance();
        // The row's child 2 is expected to be colour 2 of pallette 1.
        int color = palettes.palletteList.get(1).colors.get(2);
        tapCentre(map(game));
        assertEquals(color, centre(map(game)));
        // The painted colour becomes the first entry of the last pallette, the recent one.
        assertEquals(color, (int) palettes.palletteList.get(palettes.palletteList.size() - 1).colors.get(0));
        assertEquals(pages + 1, pager.getAdapter().getCount());
    }

    @Test
    public void longPressPicksThePaintedColourAndItsPage() throws Exception {
        GameActivity game = open();
        MapMainView map = map(game);
        int color = PalletteManager.getInstance().getCurrentColor();
        tapCentre(map);
        ViewPager pager = game.findViewById(R.id.color_board_pager);
        pager.setCurrentItem(2, false);
        ((ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()).getChildAt(1).performClick();
        touch(map, MotionEvent.ACTION_DOWN, .5f, .5f);
        // One second of looper time between down and up makes the touch a long press, which picks
        // the colour under the finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(map, MotionEvent.ACTION_UP, .5f, .5f);
        assertEquals(color, PalletteManager.getInstance().getCurrentColor());
        // The pager returns to item 0, the page expected to hold the picked colour.
        assertEquals(0, pager.getCurrentItem());
        // The picked colour paints the next region.
        touch(map, MotionEvent.ACTION_DOWN, .5f, .02f);
        touch(map, MotionEvent.ACTION_UP, .5f, .02f);
        // Record 0 is the first centre fill, so record 1 is the top region just painted, and its
        // element 2 holds the fill colour.
        assertEquals(color, map.historyRecords.get(1)[2]);
    }

    @Test
    public void backOnAnUnpaintedNewWorkRollsItBackAndTheBackgroundSaves() throws Exception {
        GameActivity game = open();
        game.findViewById(R.id.game_back).performClick();
        assertTrue(game.isFinishing());
        // Leaving without painting rolls the new work's stored history index back to 0.
        assertEquals(0, Config.mSp.getInt("forest_01_history_index", -1));

        // The graph is reopened as a new work at index 1 for the background-save half.
        mGraph.historyIndex = 1;
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.dialog_bg_layout).getVisibility() == View.GONE);
        tapCentre(map(controller.get()));
        ActivityManager activityManager = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty running-process list makes the app look backgrounded when it stops, which is
        // when the test expects the work to be saved.
        shadowOf(activityManager).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        controller.pause().stop();
        assertTrue(new File(Config.FILE_ROOT_PATH + mGraph.getHistoryName()).exists());
        // The saved work is listed first in My Art.
        assertEquals(mGraph.getPNGName(), MyartDataManager.getInstance().allDatas.get(0).pName);
    }

    @Test
    public void doneSavesThenOpensShare() throws Exception {
        GameActivity game = open();
        tapCentre(map(game));
        game.findViewById(R.id.game_done).performClick();
        // The share screen is waited for, since it starts only after the save completes.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(ShareActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Config.FILE_ROOT_PATH + mGraph.getHistoryName()).exists());
        assertTrue(new File(Config.FILE_ROOT_PATH + mGraph.getPreviewName()).exists());
        assertEquals(mGraph.getPNGName(), MyartDataManager.getInstance().allDatas.get(0).pName);
    }

    @Test
    public void reopenedWorkShowsItsFillsFromSaveTextOrPng() throws Exception {
        GameActivity game = open();
        int color = PalletteManager.getInstance().getCurrentColor();
        tapCentre(map(game));
        game.findViewById(R.id.game_back).performClick();
        // Back on a painted work is awaited, unlike the unpainted case.
        waitFor(game::isFinishing);
        // No longer new, so the next open restores the saved fills instead of starting blank.
        mGraph.isNew = false;
        GameActivity fromText = open();
        assertEquals(color, centre(map(fromText)));
        // Without the save text, the third open must rebuild the fills from the saved PNG.
        assertTrue(new File(Config.FILE_ROOT_PATH + mGraph.getSaveTxtName()).delete());
        GameActivity fromPng = open();
        assertEquals(color, centre(map(fromPng)));
    }

    @Test
    public void failedDownloadOrUnparsableSvgClosesTheScreen() throws Exception {
        // No such file exists on the server, so the download fails: the activity closes, no SVG is
        // kept and no md5 is stored.
        mGraph.firebase_name = "missing";
        assertTrue(open().isFinishing());
        assertFalse(new File(Config.FILE_ROOT_PATH + "color/forest_01.svg").exists());
        assertEquals("", Config.mSp.getString("forest_01_svg_md5", ""));

        mGraph.firebase_name = null;
        new File(Config.FILE_ROOT_PATH + "color").mkdirs();
        Files.write(new File(Config.FILE_ROOT_PATH + "color/forest_01.svg").toPath(), "not an svg".getBytes());
        // With a matching md5 stored, the local file is used without downloading. It fails to
        // parse, so the screen closes. commit writes the preference before open runs.
        Config.mSp.edit().putString("forest_01_svg_md5", mGraph.svg_md5).commit();
        assertTrue(open().isFinishing());
    }
}
