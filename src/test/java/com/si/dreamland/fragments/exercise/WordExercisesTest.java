/*
 * Robolectric tests that start the app, scan pages and open each word exercise from its balloon:
 * the dictionary, readings, sentence building, word insertion, true or false, pairs, grammar
 * videos and the worksheet mail. Every test then checks what the exercise shows or does, through
 * views, media players, dialogs, toasts and started intents. startApp must run first, because
 * every helper reads mActivity and mPlayers. Helpers find balloons by their tag's element name and
 * words by their text. They send touches to the window's decor view and compare drawables by the
 * resource id they were made from, so a test states screen results in resource terms.
 */
package com.si.dreamland.fragments.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.quarevel.bookshelf.fragments.DictionaryFragment;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The word exercises, each opened from its scanned page as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class WordExercisesTest {

    /**
     * Kept beyond setup so that the restore test can recreate, pause and resume the same activity.
     */
    private ActivityController<StartActivity> mController;
    private StartActivity mActivity;
    /**
     * Filled in creation order by the create listener, and playing() reads only its last entry, so
     * the newest player is always the one a test checks. JUnit builds a new test instance for each
     * test, so the list starts empty each time.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    /**
     * The media info registered here gives the beep 500 ms and the recording 2000 ms, so that
     * playback can run to its end on the looper clock.
     */
    @Before
    public void startApp() throws Exception {
        mController = Host.startApp();
        mActivity = mController.get();
        // Each player the app creates has its shadow appended, so tests can read its data source
        // and state without the app handing its players out.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        // the device plays the reading's beep and the user's recording (2 s)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mActivity.getPackageName() + "/"
                + R.raw.beep), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The recording's 2000 ms is why the dictionary test idles 2100 ms before the caption goes
        // back to check_yourself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PathUtils.getTempRecordFilePath(mActivity)),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    // ---- the way to the exercises, and what the user sees

    private void openBalloon(String page, String name) {
        // Host.scan is given the page code and the condition that the named balloon is now in the
        // view tree; only then is the balloon tapped.
        Host.scan(page, () -> balloon(mActivity.getWindow().getDecorView(), name) != null);
        tapBalloon(name);
    }

    /**
     * Waits for the balloon screen, clicks the balloon, then waits until a different screen is
     * current, so callers continue on the exercise itself.
     */
    private void tapBalloon(String name) {
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
        balloon(mActivity.getWindow().getDecorView(), name).performClick();
        Host.runUntil(() -> !(Host.screen(mActivity) instanceof BalloonFragment));
    }

    /**
     * Depth-first, in pre-order: a view matches when its tag is a PageElementBase with exactly
     * this name. The first match found is returned, and null is returned when no view matches.
     */
    private static View balloon(View view, String name) {
        if (view.getTag() instanceof PageElementBase && name.equals(((PageElementBase) view.getTag()).getName())) {
            return view;
        }
        // The instanceof check sits in the loop condition, so a leaf view never enters the loop
        // and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = balloon(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when the
     * id is not on screen.
     */
    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    /** Runs the main looper's clock on by ms (handler delays, animations). */
    private static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs every task that comes due within it,
        // which is how the app's fixed delays are passed.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits until the newest player has reached STARTED; an older player that is still playing
     * does not count. The return is that newest shadow.
     */
    private ShadowMediaPlayer playing() {
        Host.runUntil(() -> !mPlayers.isEmpty()
                && mPlayers.get(mPlayers.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        return mPlayers.get(mPlayers.size() - 1);
    }

    /**
     * Compares by the resource id the drawable was created from rather than by drawable instances,
     * so an assertion can name R.drawable constants.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Returns null once the latest dialog is hidden, which tests use as the sign that the dialog
     * has gone. It fails with a NullPointerException if no dialog was ever shown.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString() : null;
    }

    /**
     * Result texts in the drag exercises are compared upper-cased in the default locale, as they
     * are shown.
     */
    private String upper(int id) {
        return mActivity.getString(id).toUpperCase(Locale.getDefault());
    }

    // ---- dictionary

    /** Opens the dictionary from its page and returns its word rows ("-" for a divider). */
    private List<String> openDictionary() {
        // Scans the lesson page and waits for the lesson list; the dictionary is the list item at
        // position 1.
        Host.scan("99031600200010006", () -> Host.screen(mActivity) instanceof LessonFragment);
        ListView lesson = (ListView) mActivity.findViewById(R.id.lesson_content);
        // More than one child is needed, so that getChildAt(1) exists before the click.
        Host.runUntil(() -> lesson.getChildCount() > 1);
        // Passes position 1 with the adapter's own item id, as a real tap on that row would.
        lesson.performItemClick(lesson.getChildAt(1), 1, lesson.getAdapter().getItemId(1));
        Host.runUntil(() -> Host.screen(mActivity) instanceof DictionaryFragment);

        List<String> rows = new ArrayList<>();
        ViewGroup words = (ViewGroup) mActivity.findViewById(R.id.exercise_content);
        for (int i = 0; i < words.getChildCount(); i++) {
            // Each row maps one of three ways. A row with tvWordEn gives "en|transcription|ru",
            // such as "cow|[kau]|krava". Any other ViewGroup gives its tvWordSingle text. A plain
            // view is a divider and gives "-".
            rows.add(words.getChildAt(i).findViewById(R.id.tvWordEn) != null
                    ? text(words.getChildAt(i), R.id.tvWordEn) + "|" + text(words.getChildAt(i), R.id.tvTranscription)
                    + "|" + text(words.getChildAt(i), R.id.tvWordRu)
                    : words.getChildAt(i) instanceof ViewGroup ? text(words.getChildAt(i), R.id.tvWordSingle) : "-");
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void theDictionaryShowsItsWordsVideoAndAudioAndPlaysTheUsersRecordingBack() throws Exception {
        // The w640dp qualifier is the wide case, where each word stays on one row.
        List<String> rows = openDictionary();
        assertEquals("Animals", text(R.id.exercise_theme));
        assertEquals("Farm animals", text(R.id.tvText));
        // a wide screen: word, transcription, translation in a row; a "!" triple as single rows
        assertEquals(Arrays.asList("On the farm", "we see", "many animals", "-", "cow|[kau]|krava", "horse|[hors]|kon"), rows);

        // The video button starts YoutubeVideoActivity, with the video id in the VIDEO_ID_STRING
        // extra.
        click(R.id.btGoToYouTube);
        Intent video = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("farmVideo01", video.getStringExtra("VIDEO_ID_STRING"));

        // Tapping the audio starts a new player on the element's stream, and the audio icon
        // switches to the stop drawable.
        click(R.id.exercise_audio);
        assertEquals(DataSource.toDataSource("http://api.soundcloud.com/tracks/1006/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"),
                playing().getDataSource());
        assertEquals(R.drawable.stop_normal, drawable((ImageView) mActivity.findViewById(R.id.exercise_audio_image_id)));

        // check yourself: the microphone is asked for, then the user speaks and listens
        idle(1500); // the footer waits 1.5 s after the audio starts
        // The permission is denied first, so that the footer tap has to ask for the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.exercise_footer);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(mActivity).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The test hands the activity a granted result itself, using request code 11. After that
        // the footer caption becomes check_speak.
        mActivity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(mActivity.getString(R.string.check_speak), text(R.id.exercise_btn_listen_caption));
        // Each footer tap moves the check one step on. check_speak becomes check_listen_yourself;
        // the next tap plays the temp recording file and shows check_enough.
        click(R.id.exercise_footer);
        assertEquals(mActivity.getString(R.string.check_listen_yourself), text(R.id.exercise_btn_listen_caption));
        click(R.id.exercise_footer);
        ShadowMediaPlayer recording = playing();
        assertEquals(DataSource.toDataSource(PathUtils.getTempRecordFilePath(mActivity)), recording.getDataSource());
        assertEquals(mActivity.getString(R.string.check_enough), text(R.id.exercise_btn_listen_caption));
        // 2100 ms is longer than the recording's registered 2000 ms, so playback has finished and
        // the caption is back at check_yourself.
        idle(2100);
        assertEquals(mActivity.getString(R.string.check_yourself), text(R.id.exercise_btn_listen_caption));
        // No toast at all may appear during the whole flow; an error toast would have been seen
        // here.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Row-scoped overload of text(int), used on dictionary rows.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-xxhdpi")
    public void aNarrowScreenOfHighDensityShowsTheDictionaryOneWordARow() throws Exception {
        // its screen's physical dpi is below its density bucket's 480
        mActivity.getResources().getDisplayMetrics().xdpi = 400;
        // The xdpi of 400 set just above is below the xxhdpi bucket's 480. With it, each word's
        // three parts come as separate single rows, each word followed by a divider, while the
        // three text rows at the top stay as they are.
        assertEquals(Arrays.asList("On the farm", "we see", "many animals", "-", "cow", "[kau]", "krava", "-",
                "horse", "[hors]", "kon", "-"), openDictionary());
    }

    // ---- reading

    private List<Integer> stars() {
        // Returns 1 for each star drawable and 0 for any other; for example, two earned stars of
        // three read as [1, 1, 0].
        ViewGroup stars = (ViewGroup) mActivity.findViewById(R.id.container_results);
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < stars.getChildCount(); i++) {
            result.add(drawable((ImageView) stars.getChildAt(i)) == R.drawable.star ? 1 : 0);
        }
        return result;
    }

    @Test
    public void theReadingCountsDownBeepsAndGivesStarsWhenStopped() throws Exception {
        // Opened without the emulator device name, so the reading counts down 5 and then runs its
        // minute, seen as "59".
        openBalloon("99031600200020007", "Reading");
        click(R.id.btn_start);
        // The count is "5" while prepare_text is the hint, and the start button now reads finish.
        Host.runUntil(() -> text(R.id.txt_timer).equals("5"));
        assertEquals(mActivity.getString(R.string.prepare_text), text(R.id.txt_timer_hint));
        assertEquals(mActivity.getString(R.string.finish), text(R.id.btn_start));

        // after 5 s the beep, and the reading's minute runs
        ShadowMediaPlayer beep = playing();
        assertEquals(DataSource.toDataSource("android.resource://" + mActivity.getPackageName() + "/" + R.raw.beep),
                beep.getDataSource());
        Host.runUntil(() -> text(R.id.txt_timer).equals("59"));
        // Stopping with time left gives all three stars and fine.
        click(R.id.btn_start); // read before the time ran out: all stars
        assertEquals(Arrays.asList(1, 1, 1), stars());
        assertEquals(mActivity.getString(R.string.fine), text(R.id.txt_message));
        // The screen is kept on while the reading is open; the check after OK shows the flag
        // cleared once the balloon screen is back.
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(R.id.btn_ok);
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
        // the screen may sleep again once the reading is left
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Runs a reading on an emulator (5 s long) until its time has run out and the count is asked. */
    private void readUntilTimeRunsOut() {
        // Waits for the word-count input to appear, which comes once the short reading's time has
        // run out.
        click(R.id.btn_start);
        Host.runUntil(() -> mActivity.findViewById(R.id.container_words).isShown());
    }

    /**
     * The count goes in as text, so "0" tests the app's own rejection of a bad count.
     */
    private void submitWords(String count) {
        ((TextView) mActivity.findViewById(R.id.edt_words)).setText(count);
        click(R.id.btn_submit);
    }

    /** Opens a reading made on an emulator, where it lasts 5 s (the scanner and back differ there). */
    private void openShortReading(String page, String name) {
        // Build.DEVICE is set to an emulator name only around the balloon tap, so the reading sees
        // it when it opens. The real value is restored for later scans and back presses.
        Host.scan(page, () -> balloon(mActivity.getWindow().getDecorView(), name) != null);
        String device = Build.DEVICE;
        ShadowBuild.setDevice("generic_x86");
        tapBalloon(name);
        ShadowBuild.setDevice(device);
    }

    @Test
    public void readingStarsFollowTheWordsThresholdsOrTheTimeLeft() throws Exception {
        // With thresholds 40, 60 and 80: "0" is rejected with a toast, 39 is below 40 and gives
        // [0, 0, 0] and repeat, and 60 reaches 40 and 60 and gives [1, 1, 0].
        openShortReading("99031600200020007", "Reading"); // 40, 60, 80 words
        readUntilTimeRunsOut();
        submitWords("0");
        assertEquals(mActivity.getString(R.string.error_bad_word_count), ShadowToast.getTextOfLatestToast());
        submitWords("39");
        assertEquals(Arrays.asList(0, 0, 0), stars());
        assertEquals(mActivity.getString(R.string.repeat), text(R.id.txt_message));
        // After a failed count the start button is shown again, so the reading can be run once
        // more.
        assertTrue(mActivity.findViewById(R.id.btn_start).isShown());

        readUntilTimeRunsOut();
        submitWords("60");
        assertEquals(Arrays.asList(1, 1, 0), stars());
        assertEquals(mActivity.getString(R.string.fine), text(R.id.txt_message));

        // the speed reading: stars by the seconds left (1, 5, 10)
        mActivity.onBackPressed();
        // The first back press returns to the balloons; the second leaves them before the next
        // page is scanned.
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
        mActivity.onBackPressed();
        openShortReading("99632400300010002", "Fast reading");
        click(R.id.btn_start);
        // An empty hint means the preparation has ended; stopping with 4 s left meets only the 1 s
        // threshold of 1, 5 and 10, so the result is [1, 0, 0].
        Host.runUntil(() -> text(R.id.txt_timer).equals("4") && text(R.id.txt_timer_hint).isEmpty());
        click(R.id.btn_start);
        assertEquals(Arrays.asList(1, 0, 0), stars());
        assertEquals(mActivity.getString(R.string.fine), text(R.id.txt_message));
    }

    // ---- words dragged and tapped over the DragArea

    private View word(String text) {
        // Matches the first TextView child with exactly this text, and fails the test when none
        // matches.
        ViewGroup area = (ViewGroup) mActivity.findViewById(R.id.sentence_container);
        for (int i = 0; i < area.getChildCount(); i++) {
            View child = area.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no word " + text);
    }

    /** A finger on the word, moved up by dy and lifted (dy = 0: a tap). */
    private void touch(String text, int dy) {
        // Aims at the word's centre in window coordinates and dispatches to the decor view, so the
        // drag area receives the events as from a real finger. With dy = 150 the moves go to y -
        // 75 at 50 ms and y - 150 at 100 ms, and the finger lifts at y - 150 at 150 ms. With dy =
        // 0 only the down and up events are sent, at the same point.
        View word = word(text);
        int[] at = new int[2];
        word.getLocationInWindow(at);
        float x = at[0] + word.getWidth() / 2f;
        float y = at[1] + word.getHeight() / 2f;
        View window = mActivity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; dy != 0 && step <= 2; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * step, MotionEvent.ACTION_MOVE, x, y - dy * step / 2f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x, y - dy, 0));
        idle(400); // the word slides to its place
    }

    private void tapAll(String... words) {
        for (String word : words) {
            touch(word, 0);
        }
    }

    /** The words above the divider (in the sentence zone), left to right. */
    private List<String> sentence() {
        // Keeps shown, non-blank TextViews whose top is above the divider's top, then sorts them
        // by top and then by left, so the words read in rows, left to right.
        ViewGroup area = (ViewGroup) mActivity.findViewById(R.id.sentence_container);
        List<View> placed = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) {
            View child = area.getChildAt(i);
            if (child instanceof TextView && child.isShown() && !((TextView) child).getText().toString().trim().isEmpty()
                    && child.getTop() < mActivity.findViewById(R.id.divider).getTop()) {
                placed.add(child);
            }
        }
        placed.sort((a, b) -> a.getTop() != b.getTop() ? a.getTop() - b.getTop() : a.getLeft() - b.getLeft());
        List<String> texts = new ArrayList<>();
        for (View view : placed) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * null while the result container is hidden, so a test can tell that no judgement has been
     * made yet.
     */
    private String result() {
        return mActivity.findViewById(R.id.result_container).isShown() ? text(R.id.txt_result) : null;
    }

    @Test
    public void aSentenceIsRightOnlyWithItsWordsInOrder() throws Exception {
        // Tapped words are placed in tap order. A wrong order is judged repeat after 500 ms, and
        // after another 1500 ms every word has gone back.
        openBalloon("99031600200020007", "Make a sentence");
        idle(500);
        tapAll("cat", "The", "is", "black");
        assertEquals(Arrays.asList("cat", "The", "is", "black"), sentence());
        idle(500);
        assertEquals(upper(R.string.repeat), result());
        idle(1500); // the words go back
        assertEquals(Arrays.asList(), sentence());

        // A drag upwards places a word just as a tap does.
        touch("The", 150); // dragged up into the sentence
        tapAll("cat", "is", "black");
        assertEquals(Arrays.asList("The", "cat", "is", "black"), sentence());
        idle(500);
        assertEquals(upper(R.string.fine), result());
        idle(1500);
        // After fine, the exercise closes itself and the balloon screen is back.
        assertTrue(Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void aSentenceIsJudgedWhenCompleteAndThenTheNextSentenceComes() throws Exception {
        openBalloon("99632400300020003", "Make sentences");
        idle(500);
        // With "round" not yet placed nothing is judged; the 1500 ms and 500 ms waits after fine
        // bring an empty next sentence.
        tapAll("A", "ball", "is");
        idle(500);
        assertNull(result()); // not all words placed yet
        tapAll("round");
        idle(500);
        assertEquals(upper(R.string.fine), result());
        idle(1500 + 500); // the next sentence
        assertEquals(Arrays.asList(), sentence());
        tapAll("A", "box", "has", "corners");
        idle(500);
        assertEquals(upper(R.string.fine), result());
        idle(1500);
        assertTrue(Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void theInsertedWordIsRightOnlyWhenItIsTheElementsWord() throws Exception {
        // Only the gap word is movable. A wrong word is judged repeat and then removed, leaving
        // the rest of the sentence as it was.
        openBalloon("99031600200020008", "Insert the word");
        idle(500);
        touch("sit", 0);
        assertEquals(Arrays.asList("The", "cat", "sit", "on", "the", "mat"), sentence());
        idle(500);
        assertEquals(upper(R.string.repeat), result());
        idle(1500); // the word goes back
        assertEquals(Arrays.asList("The", "cat", "on", "the", "mat"), sentence());

        touch("sits", 150);
        assertEquals(Arrays.asList("The", "cat", "sits", "on", "the", "mat"), sentence());
        idle(500);
        assertEquals(upper(R.string.fine), result());
        idle(1500);
        assertTrue(Host.screen(mActivity) instanceof BalloonFragment);
    }

    // ---- is correct, find pair

    @Test
    public void trueOrFalseIsAnsweredWithYesOrNo() throws Exception {
        // A right answer shows fine and a wrong one shows repeat. Cancelling a fine dialog moves
        // to the next question; after repeat the question stays the same.
        openBalloon("99031600200020008", "True or false");
        assertEquals("A cat is an animal", text(R.id.txt_question));
        click(R.id.button_yes);
        assertEquals(mActivity.getString(R.string.fine), dialogText());
        tapAway();
        assertEquals("A fish can fly", text(R.id.txt_question));
        // Threads are snapshotted before the answer, so that any new thread named "Timer-"
        // (java.util.Timer's default name) can be told apart from older ones.
        List<Thread> threads = new ArrayList<>(Thread.getAllStackTraces().keySet());
        click(R.id.button_yes);
        assertEquals(mActivity.getString(R.string.repeat), dialogText());
        Host.runUntil(() -> dialogText() == null); // it hides by itself after 1.5 s
        // and its timer's thread ends with it
        Host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !threads.contains(t)));
        assertEquals("A fish can fly", text(R.id.txt_question));
        // After the repeat dialog has gone, the other answer is given for the same question, and
        // tapping its dialog away brings the third question.
        click(R.id.button_no);
        tapAway();
        assertEquals("A dog can run", text(R.id.txt_question));
        click(R.id.button_yes);
        assertEquals(mActivity.getString(R.string.fine), dialogText());
        // The last question's answer returns to the balloon screen without the dialog being tapped
        // away.
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    /** The user taps the result dialog away before it hides by itself. */
    private static void tapAway() {
        // Cancelling stands for a tap outside the dialog; Host.runUntil is then given a condition
        // that already holds.
        ShadowDialog.getLatestDialog().cancel();
        Host.runUntil(() -> true);
    }

    /**
     * Searches only the right-hand words (tvWord2) of each row and fails the test when none has
     * this text.
     */
    private TextView pair(String word) {
        ViewGroup rows = (ViewGroup) mActivity.findViewById(R.id.exercise_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView right = (TextView) rows.getChildAt(i).findViewById(R.id.tvWord2);
            if (word.equals(right.getText().toString())) {
                return right;
            }
        }
        throw new AssertionError("no word " + word);
    }

    /**
     * Returns the clicked view, so its background can be checked after later picks.
     */
    private TextView pick(String word) {
        TextView view = pair(word);
        view.performClick();
        return view;
    }

    @Test
    public void wordsAndPicturesAreMatchedToTheirPairs() throws Exception {
        // The first left word starts selected. A wrong pick turns red; a right pick turns green
        // and resets the earlier wrong pick to the white-blue selector. The next row's left word
        // is then selected, and the remaining picks finish with fine.
        openBalloon("99031600200020008", "Find opposites");
        ViewGroup rows = (ViewGroup) mActivity.findViewById(R.id.exercise_content);
        TextView hot = (TextView) rows.getChildAt(0).findViewById(R.id.tvWord1);
        assertEquals("hot", hot.getText().toString());
        assertTrue(hot.isSelected());
        TextView small = pick("small");
        assertEquals(R.drawable.red_rounded2_beveled_grey_drawable_selector, background(small));
        assertEquals(R.drawable.green_rounded2_beveled_grey_drawable_selector, background(pick("cold")));
        assertEquals(R.drawable.white_blue_rounded2_beveled_grey_drawable_selector, background(small));
        assertTrue(rows.getChildAt(1).findViewById(R.id.tvWord1).isSelected());
        pick("small");
        pick("down");
        assertEquals(upper(R.string.fine), dialogText());
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);

        // pictures: each one shown in turn, the words to match it on the right
        tapBalloon("Pictures");
        // The picture mode shows the image in place of the left-hand words.
        assertTrue(mActivity.findViewById(R.id.exercise_image).isShown());
        assertTrue(!mActivity.findViewById(R.id.tvWord1).isShown());
        ImageView picture = (ImageView) mActivity.findViewById(R.id.exercise_image);
        // The first picture is loaded from the server, so its drawable arrives later.
        Host.runUntil(() -> picture.getDrawable() != null); // the first item's, from the server
        // Here dog is wrong for the first picture and turns red before the right picks follow.
        assertEquals(R.drawable.red_rounded2_beveled_grey_drawable_selector, background(pick("dog")));
        pick("cat");
        pick("dog");
        pick("cow");
        assertEquals(upper(R.string.fine), dialogText());
        Host.runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void widePairsSpanTheScreenWithinTheirMarginsAndSurviveARestore() throws Exception {
        // At hdpi, 1.5 px a dp, 20 dp gives the 30 px left margin and 10 dp gives the 15 px top
        // margin.
        openBalloon("99632400300010002", "Colour pairs");
        ViewGroup.MarginLayoutParams wrapper = (ViewGroup.MarginLayoutParams)
                mActivity.findViewById(R.id.exercise_content_wrapper).getLayoutParams();
        // 20 dp and 10 dp at 1.5 pixels a dp
        assertEquals(30, wrapper.leftMargin);
        assertEquals(15, wrapper.topMargin);
        // the system re-creates the screen, which then has no element
        mActivity = mController.recreate().get();
        // After the recreate the screen has no element. The test passes when pausing and resuming
        // throws nothing, as there is no assertion.
        mController.pause().resume();
    }

    // ---- grammar, informatics

    @Test
    public void grammarClassesOpenTheirVideoAloneOrWithTheTeacher() throws Exception {
        // GrammarFragmentBase is in this test's package, so it needs no import.
        Host.scan("99031600200040011", () -> Host.screen(mActivity) instanceof GrammarFragmentBase);
        assertEquals("Present Simple", text(R.id.tvExerciseCaption));
        assertEquals("Negative", text(R.id.btnClass2));
        // Working alone, class 2 starts its own-work video. After the teacher radio button, class
        // 4 starts the teacher's video in YoutubeVideoActivity.
        click(R.id.btnClass2);
        assertEquals("grNegSelf01", shadowOf(mActivity).getNextStartedActivity().getStringExtra("VIDEO_ID_STRING"));
        click(R.id.rbWorkTeacher);
        click(R.id.btnClass4);
        Intent video = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("grShoTeach1", video.getStringExtra("VIDEO_ID_STRING"));
    }

    @Test
    public void theInformationFileIsSentToATypedOrPickedAddress() throws Exception {
        // Three accounts are added: two of one type and one of another. The spinner count at 542
        // shows only the first two are offered, after the hint.
        AccountManager accounts = AccountManager.get(mActivity);
        shadowOf(accounts).addAccount(new Account("kid@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("parent@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("Phone", "com.example.other"));
        openBalloon("99031600200020007", "Mail us");
        assertEquals("Worksheet 7", text(R.id.txt_inform_name));
        assertEquals("A printable worksheet for this page is sent to your e-mail.", text(R.id.txt_inform_description));

        ((TextView) mActivity.findViewById(R.id.edt_email)).setText("kid@");
        // An address with nothing after its @ is rejected with the invalid-address toast.
        click(R.id.send_email);
        assertEquals(mActivity.getString(R.string.inform_email_invalid), ShadowToast.getTextOfLatestToast());

        Spinner emails = (Spinner) mActivity.findViewById(R.id.spinner_email_list);
        assertEquals(3, emails.getAdapter().getCount()); // the hint and the two addresses
        // Picking position 2, the second address, fills the address field before sending.
        emails.setSelection(2);
        Host.runUntil(() -> text(R.id.edt_email).equals("parent@example.com"));
        click(R.id.send_email);
        String sent = mActivity.getString(R.string.inform_send_success, "parent@example.com");
        // The success toast is formatted with the address the worksheet was sent to.
        Host.runUntil(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // The last line of target/server/outbox.txt must hold the picked address, the book and the
        // file number.
        List<String> outbox = Files.readAllLines(new File("target/server/outbox.txt").toPath());
        assertEquals("email=parent@example.com book=990316002 file=7", outbox.get(outbox.size() - 1));
    }
}
