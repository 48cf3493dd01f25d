package net.dalviren.android_enchantedforest.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.config.Config;
import net.dalviren.android_enchantedforest.custom.CustomDialogUtil;
import net.dalviren.android_enchantedforest.manager.Chapter;
import net.dalviren.android_enchantedforest.manager.ChapterManager;
import net.dalviren.android_enchantedforest.manager.Graph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private StandInServer mServer;
    private ShareActivity mShare;

    @Before
    public void setUp() throws Exception {
        // The trailing slash matters because file paths are built by plain concatenation onto this
        // root.
        Config.FILE_ROOT_PATH = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        Chapter chapter = ChapterManager.getInstance().currentChapter = new Chapter();
        chapter.currentGraph = new Graph();
        chapter.currentGraph.pName = "forest_01";
        // With this graph the share test expects the picture at files/color/forest_01_1.png.
        chapter.currentGraph.historyIndex = 1;
        File picture = new File(Config.FILE_ROOT_PATH + chapter.currentGraph.getHistoryName());
        // The history name includes a subfolder, so it is created before FileOutputStream opens
        // the file.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4x4 PNG, so the shared file exists and decodes.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        mServer = new StandInServer(new File("stubs/storage"));
        Config.SERVER_URL = mServer.serverUrl();
        // Static field that survives between tests; the publish test expects it to change from 0
        // to 2.
        HomeActivity.BUTTON_INDEX = 0;
        mShare = Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void shareSendsSavedPictureThroughChooser() {
        click(R.id.share_btn_share);
        // The started intent is the chooser, and the actual send intent is wrapped in
        // EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://net.dalviren.android_enchantedforest.fileprovider/files/color/forest_01_1.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void publishOnceThenAlreadyPublishedThenServerDown() throws Exception {
        click(R.id.share_btn_publish);
        // Polls up to 250 times at 20 ms, about 5 s, for the success text in the custom dialog.
        waitFor(() -> "Published!".contentEquals(CustomDialogUtil.mTextView.getText()));
        // Runs the delayed step that opens HomeActivity after the success dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, HomeActivity.BUTTON_INDEX);

        click(R.id.share_btn_publish);
        // Publishing the same picture a second time is answered with the already-published error.
        assertEquals("This image has already been published.", errorMessage());

        // With the server down the request fails, giving the connection error dialog.
        mServer.stop();
        click(R.id.share_btn_publish);
        assertEquals("Check your internet collection and try to publish again.", errorMessage());
    }

    @Test
    public void leftButtonClosesRightButtonOpensHomeOnMyArt() {
        // The flag starts true here; the left button clears it while finishing the screen.
        assertTrue(Config.isEnableShowRateUS);
        click(R.id.toolbar_left_btn);
        assertTrue(mShare.isFinishing());
        assertFalse(Config.isEnableShowRateUS);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(R.id.toolbar_right_btn);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(home.findViewById(R.id.home_btn_myart).isEnabled());
    }

    @Test
    public void withoutACurrentWorkTheScreenOpensAndShareDoesNothing() {
        // A fresh activity is built after clearing the chapter, because the one from setUp already
        // read the old chapter.
        ChapterManager.getInstance().currentChapter = null;
        mShare = Robolectric.buildActivity(ShareActivity.class).setup().get();
        click(R.id.share_btn_share);
        // Null means no activity was started, since getNextStartedActivity returns null when its
        // queue is empty.
        assertNull(nextStarted());
    }

    private void click(int id) {
        mShare.findViewById(id).performClick();
    }

    private Intent nextStarted() {
        // Each call takes the intent off the shadow's queue, so a second call returns the next one
        // or null.
        return shadowOf(mShare).getNextStartedActivity();
    }

    /** Waits for the next error dialog, closes it and returns its message. */
    private String errorMessage() throws InterruptedException {
        // The error dialog appears only after the async reply, so this polls until it is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        // The message is read from the shadow, so it remains readable after the dismiss above.
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the main looper until done, giving OkHttp's thread time to answer. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after about 5 s and leaves the failure to the caller's assertion.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }
}
