/*
 * Checks the promo scanner when a caller supplies its own screen manager. A content module added
 * to SalesPromoUtils puts one promo page into the promo list, and PromoScreens, installed through
 * AppSettings, routes the QR screen to PromoCodeScanFragment and turns every page fragment into a
 * LessonFragment. Both tests first run that setup, scan the promo code, check its lesson and go
 * back to the scanner, then go on from there: one scans a book serial and follows the video and
 * recorder activities it starts, the other sends a recording through the upload button. Files the
 * app should find are made as empty files on external storage with onDevice.
 */
package com.si.dreamland.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.VideoView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.activity.AudioRecordActivity;
import com.si.dreamland.activity.VideoActivity;
import com.si.dreamland.activity.navigation.CommonScreenManager;
import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.Constants;
import com.si.dreamland.utils.SalesPromoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The framework's promo scanner as a caller app uses it: a content module registers its promo
 * page, and the caller's screen manager shows the promo scanner in the host's container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class PromoCodeScanTest {

    /** A caller's screens: the promo scanner, then the framework's lesson routing. */
    private static class PromoScreens extends CommonScreenManager {
        /**
         * Binds the manager to the activity whose fragments it shows.
         */
        PromoScreens(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public void showScreen(Constants.Screens screen, Object params) {
            if (screen == Constants.Screens.QR_SCREEN) {
                showFragment(new PromoCodeScanFragment(), false);
            } else {
                super.showScreen(screen, params);
            }
        }

        @Override
        protected NavigationFragment createFragment(Fragments type, TopicPage page, PageElementBase element) {
            return LessonFragment.newInstance(page);
        }

        @Override
        protected TopicPage fillPageWithDebug(TopicPage page) {
            return page;
        }

        @Override
        protected boolean needPageStatistics() {
            return false;
        }
    }

    /**
     * Kept so the upload test can pause and resume the activity around the account picker's
     * result.
     */
    private ActivityController<StartActivity> mController;
    private StartActivity mActivity;

    /** The promo scanner opens the promo page's lesson from its code, and back returns to it. */
    private void openPromoPageAndBack() throws Exception {
        mController = Host.startApp();
        mActivity = mController.get();
        // The module builds one promo page with the code "PROMO-0001" holding a single dictionary
        // element, the word "Promo word" with "promo1.mp4".
        SalesPromoUtils.getInstance().addContentModule(() -> {
            List<PageElementBase> elements = new ArrayList<>();
            SalesPromoUtils.addDictionaryElement(elements, new PageElementBase(1, "Promo word", "promo1.mp4"));
            SalesPromoUtils.getInstance().getPromoPages().add(new TopicPage(
                    new BookTopic("Promo topic", 1, 1, 1, null), 1, 1, "PROMO-0001", -1, -1, elements));
        });
        PromoScreens screens = new PromoScreens(mActivity);
        // The manager is set in AppSettings and then asked for the QR screen itself.
        AppSettings.setScreenManager(screens);
        screens.showScreen(Constants.Screens.QR_SCREEN);
        Host.runUntil(() -> Host.screen(mActivity) instanceof PromoCodeScanFragment);

        Host.scan("PROMO-0001", () -> Host.screen(mActivity) instanceof LessonFragment);
        Host.runUntil(() -> Host.visibleTexts(mActivity).contains("Promo word"));
        assertTrue(Host.visibleTexts(mActivity).contains("Promo topic"));
        mActivity.onBackPressed();
        Host.runUntil(() -> Host.screen(mActivity) instanceof PromoCodeScanFragment);
    }

    /**
     * Makes an empty file at the path under external storage, creating its folders first, and
     * returns it; createNewFile leaves an existing file as it is.
     */
    private static File onDevice(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void aPromoPageOpensItsLessonAndABookSerialPlaysTheBooksVideoThenRecords() throws Exception {
        openPromoPageAndBack();
        // The demo video exists before the serial is scanned, and the scan waits only until some
        // activity has been started.
        File video = onDevice("demo_video/parentsVid1.mp4");
        Host.scan("990316002", () -> shadowOf(mActivity).peekNextStartedActivity() != null);

        // The started intent is fed to a new VideoActivity, which must play exactly that file and
        // finish when the video completes.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(video.getPath(), screen.getVideoPath());
        assertEquals(ShadowVideoView.START, screen.getCurrentVideoState());
        // Completion is fired by calling the shadow's listener directly, with a null player.
        screen.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // VideoActivity's own next intent starts AudioRecordActivity: the first tap starts
        // recording, showing the stop label and creating the demo_audio folder named after the
        // video, and the second tap saves, toasts and finishes.
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        Button record = (Button) recorder.findViewById(R.id.audio_record_btn);
        record.performClick();
        assertEquals(recorder.getString(R.string.record_stop), record.getText().toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "demo_audio/parentsVid1").isDirectory());
        record.performClick();
        assertEquals(recorder.getString(R.string.record_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void theUploadTakesThePickedAccountAndTellsTheFailureWhenSignInIsRefused() throws Exception {
        openPromoPageAndBack();
        // the device holds a Google account and a record made after a book's video
        shadowOf(AccountManager.get(mActivity)).addAccount(new Account("reader@example.com", "com.google"));
        onDevice("demo_audio/parentsVid1/20250101_120000.3gp");

        // The upload button starts an account picker; its result is delivered between pause and
        // resume, as when the user comes back from another activity.
        mActivity.findViewById(R.id.upload_gdrive).performClick();
        Intent picker = shadowOf(mActivity).getNextStartedActivity();
        mController.pause();
        // RESULT_OK carries the picked account's name under KEY_ACCOUNT_NAME.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));
        mController.resume();
        String fail = mActivity.getString(R.string.upload_fail);
        // The test waits for the upload_fail toast, and no further activity may have been started
        // after it.
        Host.runUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // the upload's progress dialog is gone with it
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
    }
}
