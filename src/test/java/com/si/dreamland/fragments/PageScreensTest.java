/*
 * Drives the app under Robolectric from a scanned page code to the screen that page opens, then
 * checks that screen's content and where each of its controls leads. Each test starts the app
 * through Host and keeps the resulting StartActivity in mActivity, and the helpers find views
 * there by id, so they only work after open or Host.startApp has set that field. Started videos
 * are read from the next intent the activity started, dialogs through ShadowDialog and messages
 * through ShadowToast. Waiting is done with Host.runUntil and a condition on the current screen or
 * a view.
 */
package com.si.dreamland.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.quarevel.bookshelf.fragments.DictionaryFragment;
import com.quarevel.bookshelf.fragments.InformaticsFragment;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.database.StatService;
import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.fragments.exercise.InsertWordFragment;
import com.si.dreamland.fragments.exercise.SequencesFragment;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.view.AudioPlayerDialog;
import com.si.dreamland.view.AudioRecorderDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/**
 * The page screens as a scanned code opens them: the lesson, the balloons and the two selectors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class PageScreensTest {

    /**
     * The activity of the running test; after a recreation it must be pointed at the new instance,
     * since the old one is gone.
     */
    private StartActivity mActivity;

    /**
     * Starts the app, scans the code and waits until the shown screen is an instance of the given
     * class; isInstance means a subclass of that class also matches.
     */
    private void open(String code, Class<?> screen) throws Exception {
        mActivity = Host.startApp().get();
        Host.scan(code, () -> screen.isInstance(Host.screen(mActivity)));
    }

    /**
     * Consumes the next started intent, so a second call sees the one after it; fails unless that
     * intent targets YoutubeVideoActivity, and returns its video id extra.
     */
    private String startedVideo() {
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(YoutubeVideoActivity.VIDEO_ID_PARAM);
    }

    /**
     * Goes back one screen and waits until the expected screen class is shown again.
     */
    private void back(Class<?> screen) {
        mActivity.onBackPressed();
        Host.runUntil(() -> screen.isInstance(Host.screen(mActivity)));
    }

    /**
     * Enters the text into the exercise number field and presses the open button, then calls
     * Host.runUntil with a condition that holds at once, before the caller reads the toast or the
     * screen.
     */
    private void type(String text) {
        ((EditText) mActivity.findViewById(R.id.exercise_number_edit)).setText(text);
        mActivity.findViewById(R.id.exercise_open_btn).performClick();
        Host.runUntil(() -> true);
    }

    @Test
    public void theLessonListsItsWordsARowOpensItsExerciseAndTheButtonPlaysThePageVideo() throws Exception {
        open("99031600200010006", LessonFragment.class);
        assertEquals("Animals", ((TextView) mActivity.findViewById(R.id.lesson_theme)).getText().toString());
        ListView list = (ListView) mActivity.findViewById(R.id.lesson_content);
        // Waits until the list holds two child views, because rows are then read and clicked by
        // index.
        Host.runUntil(() -> list.getChildCount() == 2);
        // the song (type 4) is no dictionary element: only the two word lists are shown
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(Host.visibleTexts(mActivity).containsAll(Arrays.asList("Pets", "Farm animals")));

        // The lesson's video button starts YoutubeVideoActivity with the page's video id.
        mActivity.findViewById(R.id.lesson_video).performClick();
        assertEquals("lessonVid06", startedVideo());

        // Clicks the second row (position 1) with its own view and adapter id, as a tap passes
        // them; the dictionary it opens must show the word "cow".
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Host.runUntil(() -> Host.screen(mActivity) instanceof DictionaryFragment);
        assertTrue(Host.visibleTexts(mActivity).toString(), Host.visibleTexts(mActivity).contains("cow"));
    }

    @Test
    public void theLessonAndItsWordsRestoredByTheSystemWithoutTheirPageCanBeLeft() throws Exception {
        // The controller is kept so the activity can be recreated and moved through pause and
        // resume.
        ActivityController<StartActivity> controller = Host.startApp();
        mActivity = controller.get();
        Host.scan("99031600200010006", () -> Host.screen(mActivity) instanceof LessonFragment);
        ListView list = (ListView) mActivity.findViewById(R.id.lesson_content);
        Host.runUntil(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Host.runUntil(() -> Host.screen(mActivity) instanceof DictionaryFragment);
        // the system re-creates the screens, which then have no page, and the user leaves them
        mActivity = controller.recreate().get();
        // After recreation the activity is paused and resumed, back must land on LessonFragment,
        // and a final pause ends the run; the test passes as long as none of these steps throws.
        controller.pause().resume();
        back(LessonFragment.class);
        controller.pause();
    }

    @Test
    public void aBalloonPerElementEachOpeningItsJob() throws Exception {
        open("99031600200020007", BalloonFragment.class);
        // The first six visible texts are the balloon labels, in this order.
        assertEquals(Arrays.asList("Mail us", "Listen to the song", "Reading", "Make a sentence", "Check yourself",
                "Watch the song"), Host.visibleTexts(mActivity).subList(0, 6));
        // the book has stats entries but no stats are saved yet: no result button
        assertFalse(mActivity.findViewById(106).isShown());

        // The view with id 100 opens InformaticsFragment, and back must return to the balloons.
        mActivity.findViewById(100).performClick();
        Host.runUntil(() -> Host.screen(mActivity) instanceof InformaticsFragment);
        back(BalloonFragment.class);

        // The view with id 101 shows an AudioPlayerDialog; its exit button closes it before the
        // recording step.
        mActivity.findViewById(101).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        assertTrue(audio instanceof AudioPlayerDialog && audio.isShowing());
        audio.findViewById(R.id.audioExit).performClick();
        Host.runUntil(() -> true);

        // recording asks for the microphone first; the dialog opens when it is granted
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        mActivity.findViewById(104).performClick();
        // With the permission denied, the click opens no new dialog: the latest one is still the
        // audio player, and the last permission request names RECORD_AUDIO.
        assertSame(audio, ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is delivered under the request code the activity itself sent, read back from
        // the shadow.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after that result does a showing AudioRecorderDialog appear; it is dismissed before
        // the video button is tried.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AudioRecorderDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // The view with id 105 plays the song video.
        mActivity.findViewById(105).performClick();
        assertEquals("wordsSong01", startedVideo());
    }

    @Test
    public void theResultButtonShowsOnceTheBookHasStatsAndOpensTheProgress() throws Exception {
        // The stat is written before the page is scanned, so the balloon screen can find a saved
        // result when it opens.
        mActivity = Host.startApp().get();
        StatService stats = AppSettings.getDatabaseManager().getStatService();
        // The service is opened for the write and closed right after it.
        stats.open();
        Stat stat = new Stat();
        stat.setBookId(1);
        stat.setTopicNumber(3);
        stat.setPageNumber(9);
        stat.setElementId(4);
        // This page code is not the code scanned below, so a stat saved for another page is enough
        // for the button to show.
        stat.setPageQr("99031600200030009");
        stat.setName("Quick tests");
        stat.setResult(1);
        stat.setDate(new Date());
        stats.createStatRecord(stat);
        stats.close();

        Host.scan("99031600200020007", () -> Host.screen(mActivity) instanceof BalloonFragment);
        View result = mActivity.findViewById(106);
        // Waits until the view with id 106 is shown; its text must be the result string.
        Host.runUntil(result::isShown);
        assertEquals(mActivity.getString(R.string.result), ((TextView) result).getText().toString());
        result.performClick();
        // Clicking it shows a dialog that contains selectorMessageText.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(progress.findViewById(R.id.selectorMessageText) != null);
        progress.dismiss(); // its figures are not this test's: closed before they come
        Host.runUntil(() -> true);
    }

    @Test
    public void theNumberSelectorOpensTheTypedExercise() throws Exception {
        open("99031600300010001", NumberExerciseSelector.class);
        // "3a" is rejected as not a number, while "4" is a number with no exercise behind it; both
        // leave the selector on screen.
        type("3a");
        assertEquals(mActivity.getString(R.string.error_incorrect_ex_number), ShadowToast.getTextOfLatestToast());
        type("4");
        assertEquals(mActivity.getString(R.string.error_ex_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screen(mActivity) instanceof NumberExerciseSelector);

        // The keyboard's Go action opens exercise 3 just as the button does, showing an
        // InsertWordFragment with the word "go".
        EditText number = (EditText) mActivity.findViewById(R.id.exercise_number_edit);
        number.setText("3");
        number.onEditorAction(EditorInfo.IME_ACTION_GO);
        Host.runUntil(() -> Host.screen(mActivity) instanceof InsertWordFragment);
        assertTrue(Host.visibleTexts(mActivity).toString(), Host.visibleTexts(mActivity).contains("go"));
    }

    @Test
    public void theTestsSelectorOpensTheTestOfTheExactName() throws Exception {
        open("99031600200040012", NumberTestsSelector.class);
        // Toasts are reset before each entry, so the latest toast can only come from that entry,
        // and the null check at the end shows the match raised none.
        ShadowToast.reset();
        type("T"); // neither a part of a name
        assertEquals(mActivity.getString(R.string.error_ex_not_found), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type("t2"); // nor another case
        assertEquals(mActivity.getString(R.string.error_ex_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.screen(mActivity) instanceof NumberTestsSelector);

        ShadowToast.reset();
        // Only the exact name "T2" opens its SequencesFragment, whose question is "7 + 1 = ?".
        type("T2");
        Host.runUntil(() -> Host.screen(mActivity) instanceof SequencesFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Host.visibleTexts(mActivity).toString(), Host.visibleTexts(mActivity).contains("7 + 1 = ?"));
    }
}
