/*
 * Robolectric tests of HomeActivity's three pages and its rate dialog. Each test reaches Home the
 * way the app does: LoadingActivity runs with no network and the Home intent it starts is used to
 * build Home. Tiles are found by content description, which for a graph is its name and for a My
 * Art work its PNG name. setUp resets the static BUTTON_INDEX and rate-us flag so each test starts
 * on the library page with no dialog unless it asks for one.
 */
package net.dalviren.android_enchantedforest.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.Graph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() {
        HomeActivity.BUTTON_INDEX = 0;
        Config.isEnableShowRateUS = false;
        // No network: LoadingActivity loads the bundled data at once.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void libraryStartsNewWorkOrContinuesSavedOne() throws Exception {
        // Writes straight to the default preferences file, packageName + "_preferences" in private
        // mode, because Config.mSp is not yet set here. forest_01 is then a saved work at index 1.
        mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", 0).edit()
                .putInt("forest_01_history_index", 1).commit();
        // With the preview present, the forest_01 tile shows as an image.
        png("forest_01_1_preview.png");
        startHome();
        assertTrue(tile("forest_01") instanceof ImageView);

        // forest_02 has no saved work, so tapping it starts a new work at index 1, stores that
        // index and opens GameActivity.
        tile("forest_02").performClick();
        Graph graph = ChapterManager.getInstance().getCurrentChapter().getCurrentGraph();
        assertEquals("forest_02", graph.pName);
        assertEquals(1, graph.historyIndex);
        assertTrue(graph.getNew());
        assertEquals(1, Config.mSp.getInt("forest_02_history_index", 0));
        assertEquals(GameActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Back from the game with the new work saved: its preview shows.
        png("forest_02_1_preview.png");
        // Pausing and resuming reloads the tiles, so forest_02's new preview is picked up.
        mHome.pause().resume();
        assertTrue(tile("forest_02") instanceof ImageView);

        // A saved work is continued at its stored index and not marked new.
        tile("forest_01").performClick();
        graph = ChapterManager.getInstance().getCurrentChapter().getCurrentGraph();
        assertEquals(1, graph.historyIndex);
        assertFalse(graph.getNew());
    }

    @Test
    public void pageFollowsButtonsAndButtonIndexOnResume() throws Exception {
        // liked.csv holds one name per line, and myart.csv holds pName, previewName and a third
        // field per line.
        Files.write(new File(mContext.getFilesDir(), "liked.csv").toPath(), "liked_1\n".getBytes());
        Files.write(new File(mContext.getFilesDir(), "myart.csv").toPath(), "forest_01_1.png,x.png,0\n".getBytes());
        // Index 2 opens on the liked page, the My Art button sets index 1, and a resume follows
        // whatever index is current.
        HomeActivity.BUTTON_INDEX = 2;
        startHome();
        tile("liked_1");

        mHome.get().findViewById(R.id.home_btn_myart).performClick();
        assertEquals(1, HomeActivity.BUTTON_INDEX);
        tile("forest_01_1.png");

        HomeActivity.BUTTON_INDEX = 0;
        mHome.pause().resume();
        tile("forest_02");
    }

    @Test
    public void rateUsShowsOnceAndRateOpensStore() {
        Config.isEnableShowRateUS = true;
        startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The flag is cleared once the dialog shows, so it appears only once.
        assertFalse(Config.isEnableShowRateUS);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the store intent has started.
        shadowOf(getMainLooper()).idle();
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=net.dalviren.android_enchantedforest", rate.getDataString());

        mHome.pause().resume();
        // No new dialog after resuming: the latest dialog is still the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Launches the app and builds Home from LoadingActivity's intent. */
    private void startHome() {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Two seconds of looper time let LoadingActivity start Home without network.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        mHome = Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page's one tile of that name (fails when there is none). */
    private View tile(String name) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any description containing the name, ignoring case, so the
        // count check catches an ambiguous name as well as a missing one.
        mHome.get().getWindow().getDecorView().findViewsWithText(views, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(name, 1, views.size());
        return views.get(0);
    }

    private void png(String name) throws Exception {
        // A blank 4×4 PNG is enough to stand as a saved preview.
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
