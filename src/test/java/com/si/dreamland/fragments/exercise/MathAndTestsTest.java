/*
 * Plays the maths exercises and test sequences as a user would: scan a page, tap a balloon, answer
 * by dragging or tapping cards or by typing, then read the dialog, video intent or saved
 * statistics that follow. Waiting uses a local runUntil that moves the main looper's clock forward
 * by real elapsed time, so delayed work in the exercises comes due while Host.runUntil polls.
 * Cards are found by walking the view tree for their text, drags are sent as raw touch events from
 * a card's centre to the answer circle, and results are read from the latest dialog's title,
 * message and action list. Statistics are read straight from the app's "dreamland.db" SQLite file,
 * and one test writes rows there itself.
 */
package com.si.dreamland.fragments.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.fragments.NumberTestsSelector;
import com.si.dreamland.utils.BooksManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The maths exercises and the test sequences, opened from their scanned pages as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class MathAndTestsTest {

    /**
     * Kept to pause and resume the activity when a help video is watched or the user returns to
     * the app.
     */
    private ActivityController<StartActivity> mController;
    private StartActivity mActivity;

    /** Lets the device's clock run with the real one until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        // The last check's time sits in a one-element array because a lambda may only capture an
        // effectively final local; each check advances the looper by the real time since the
        // previous one, for example idleFor(30 ms) when 30 ms have passed.
        long[] last = {System.currentTimeMillis()};
        Host.runUntil(() -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    /** Scans the page and taps its balloon number n (0-based); returns the exercise screen. */
    private android.support.v4.app.Fragment open(String page, int n) throws Exception {
        // Scans the page, waits for the view with id 100 + n and clicks it, then waits until a
        // different, resumed screen is shown; for n = 2 the view with id 102 is tapped.
        mController = Host.startApp();
        mActivity = mController.get();
        Host.scan(page, () -> Host.screen(mActivity) instanceof BalloonFragment);
        runUntil(() -> mActivity.findViewById(100 + n) != null);
        mActivity.findViewById(100 + n).performClick();
        runUntil(() -> !(Host.screen(mActivity) instanceof BalloonFragment) && Host.screen(mActivity).isResumed());
        return Host.screen(mActivity);
    }

    /** The answer card showing the text: the item placed in one of the answer columns. */
    private View card(String text) {
        // Waits until the card exists and is shown, then searches for it once more to return it.
        runUntil(() -> findCard(mActivity.getWindow().getDecorView(), text) != null);
        return findCard(mActivity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search from the given view. A txt_text view with exactly this text is climbed up
     * to the direct child of image_container1 or image_container2, and that child is the card; a
     * card that is not shown yields null, and the search goes on with later siblings. The climb
     * stops only at those two containers, so a matching txt_text has to lie inside one of them.
     */
    private static View findCard(View view, String text) {
        if (view.getId() == R.id.txt_text && text.equals(((TextView) view).getText().toString())) {
            View card = view;
            while (((View) card.getParent()).getId() != R.id.image_container1
                    && ((View) card.getParent()).getId() != R.id.image_container2) {
                card = (View) card.getParent();
            }
            return card.isShown() ? card : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCard(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger drags the card showing the text onto the answer circle. */
    private void dragToCircle(String text) {
        // The card must be shown, since the positions come from its current layout.
        View card = card(text);
        View circle = mActivity.findViewById(R.id.drop_container);
        float[] from = center(card);
        float[] to = center(circle);
        // All four events share one down time: down on the card's centre, a move halfway, a move
        // onto the circle and up there, then the looper runs so the drop is handled.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(down, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(down, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(down, MotionEvent.ACTION_UP, to[0], to[1]);
        runUntil(() -> true);
    }

    /**
     * Window position plus half the size; a 100 by 40 view at (20, 300) has its centre at (70,
     * 320).
     */
    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void touch(long down, int action, float x, float y) {
        // The event time is the current uptime while the down time marks the gesture's start; the
        // event goes to the decor view like a real touch and is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mActivity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The latest dialog ShadowDialog has seen, which may already be dismissed.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row's view from the adapter with no view to reuse and clicks it with row as both
     * position and id, then lets the looper run.
     */
    private static void tapRow(Dialog dialog, int row) {
        ListView list = (ListView) dialog.findViewById(R.id.actionList);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        runUntil(() -> true);
    }

    /**
     * Consumes the next started intent, checks it targets YoutubeVideoActivity and returns its
     * extras as text for substring checks.
     */
    private String video() {
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), started.getComponent().getClassName());
        return started.getExtras().toString();
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.txt_title)).getText().toString();
    }

    /** Types the answer and taps the check button. */
    private void type(String question, String answer) {
        // Waits for the answer field and for the given question, so the answer goes to that
        // question and not to the one before; drop_container serves as the check button here.
        runUntil(() -> mActivity.findViewById(R.id.edt_answer) != null && question.equals(title()));
        ((EditText) mActivity.findViewById(R.id.edt_answer)).setText(answer);
        mActivity.findViewById(R.id.drop_container).performClick();
    }

    /** The help video opens after the step's smile; the user watches it and comes back. */
    private String watchVideo() {
        // Consumes the video intent; pause and resume stand for leaving to watch it and coming
        // back.
        runUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        String video = video();
        mController.pause().resume();
        return video;
    }

    /** The saved stat rows: "topic/page/element/inside id/qr code/result". */
    private List<String> stats() {
        List<String> rows = new ArrayList<>();
        // Opens the app's database file read-only; the loop asserts that every row belongs to the
        // current book, and rows come in _id order, the order they were saved.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mActivity.getDatabasePath("dreamland.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select book_id, topicNum, pageNum, idOnPage, inside_id, qrCode, result"
                + " from stat order by _id", null)) {
            while (c.moveToNext()) {
                assertEquals(BooksManager.getInstance().getLastBook().getBookId(), c.getInt(0));
                rows.add(c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3) + "/" + c.getInt(4) + "/"
                        + c.getString(5) + "/" + c.getInt(6));
            }
        } finally {
            // Closed in finally so a failing assert inside the loop still closes the database.
            db.close();
        }
        return rows;
    }

    private Dialog finalDialog() {
        // Waits for a showing dialog that has an action list, which sets the final result dialog
        // apart from the judging dialogs.
        runUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.actionList) != null);
        return dialog();
    }

    /**
     * The adapter's items in list order, which the tests compare with lists of strings.
     */
    private static List<Object> rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.actionList);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void aDroppedCardIsJudgedWrongThenRight() throws Exception {
        // Balloon 0 of this page is a maths exercise; dropping "5" is judged wrong and shows the
        // fail dialog.
        assertTrue(open("99031600200030009", 0) instanceof MathematicsFragmentBase);
        dragToCircle("5");
        Dialog fail = dialog();
        assertTrue(fail.isShowing());
        assertEquals(mActivity.getString(R.string.math_fail_title), text(fail, R.id.dialog_title));
        assertEquals(mActivity.getString(R.string.math_fail_text), text(fail, R.id.dialog_message));
        // Its first row closes the dialog and plays mathHelp006.
        tapRow(fail, 0);
        assertFalse(fail.isShowing());
        assertTrue(video().contains("mathHelp006"));
        // the cards are offered again
        assertTrue(card("5").isShown());
        // Dropping "4" is judged right; the success dialog's first row returns to the balloons.
        dragToCircle("4");
        Dialog success = dialog();
        assertEquals(mActivity.getString(R.string.math_success_title), text(success, R.id.dialog_title));
        tapRow(success, 0);
        runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void type12FailureIsShortAndOffersNoVideo() throws Exception {
        // A miss on balloon 2 shows the short fail text; its first row starts no video, and the
        // same card is offered again.
        open("99031600200030009", 2);
        dragToCircle("33");
        assertEquals(mActivity.getString(R.string.math_fail_short), text(dialog(), R.id.dialog_message));
        tapRow(dialog(), 0);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(card("33").isShown());
    }

    @Test
    public void randomTestsAskTheElementsCountAndListTheFailedOnes() throws Exception {
        // Balloon 3 asks three of the four questions below in an order the test does not fix, so
        // each step waits for a title not yet asked.
        open("99031600200030009", 3);
        // question: right answer, a wrong one, the help video
        Map<String, String[]> rightWrong = new HashMap<>();
        rightWrong.put("1 + 1 = ?", new String[]{"2", "3", "testHelp181"});
        rightWrong.put("5 + 4 = ?", new String[]{"9", "8", "testHelp182"});
        rightWrong.put("6 - 2 = ?", new String[]{"4", "3", "testHelp183"});
        rightWrong.put("2 x 5 = ?", new String[]{"10", "7", "testHelp184"});
        Set<String> asked = new HashSet<>();
        String first = null;
        // Step 0 taps the wrong answer and the later steps the right one, so the score reads 2/3
        // and the result lists only the first question, shown by its right answer and numbered 1,
        // before Exit.
        for (int step = 0; step < 3; step++) {
            runUntil(() -> !asked.contains(title()) && rightWrong.containsKey(title()));
            asked.add(title());
            if (first == null) {
                first = title();
            }
            // the first test is missed, the others are right
            card(rightWrong.get(title())[step == 0 ? 1 : 0]).performClick();
        }
        Dialog result = finalDialog();
        assertEquals(mActivity.getString(R.string.your_result) + "2/3\n", text(result, R.id.dialog_title));
        assertEquals(Arrays.asList("1. " + rightWrong.get(first)[0], "Exit"), rows(result));
        // Row 0 plays the missed question's help video, and row 1 leaves to the balloons.
        tapRow(result, 0);
        assertTrue(video().contains(rightWrong.get(first)[2]));
        tapRow(result, 1);
        runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void orderedTestsStopAtAWrongAnswerAndOfferItsVideo() throws Exception {
        // Balloon 0 of this page asks its questions in a fixed order; a right card only toasts
        // math_success_text and moves on.
        open("99031600200030010", 0);
        assertEquals("Which number comes after 4?", title());
        card("5").performClick();
        assertEquals(mActivity.getString(R.string.math_success_text), ShadowToast.getTextOfLatestToast());
        runUntil(() -> "Which number is even?".equals(title()));
        // "9" is wrong for "Which number is even?"; the fail dialog's first row plays testHelp202,
        // and the sequence ends at the balloons.
        card("9").performClick();
        Dialog fail = dialog();
        assertEquals(mActivity.getString(R.string.math_fail_title), text(fail, R.id.dialog_title));
        tapRow(fail, 0);
        assertFalse(fail.isShowing());
        assertTrue(video().contains("testHelp202"));
        runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void anAnswerInputSequenceSavesItsStatsAndShowsTheScore() throws Exception {
        assertTrue(open("99031600200030010", 1) instanceof SequencesFragment);
        // "11" is wrong for 5 + 5, so its help video is watched first.
        type("5 + 5 = ?", "11");
        assertTrue(watchVideo().contains("inputHelp01"));
        // the miss asks the group's next sub-test: a maths one
        runUntil(() -> "2 + 2 = ?".equals(title()));
        // "5" misses 2 + 2 as well, and "9" is right for 3 x 3: one right of three questions,
        // hence "Correct 1 of 3".
        dragToCircle("5");
        runUntil(() -> "3 x 3 = ?".equals(title()));
        dragToCircle("9");
        Dialog result = finalDialog();
        assertEquals(mActivity.getString(R.string.your_result), text(result, R.id.dialog_title));
        assertEquals("Correct 1 of 3\nYou missed these questions:", text(result, R.id.dialog_message));
        // Only 5 + 5 is listed as missed, and two stat rows are saved, inside ids 0 and 1 with
        // results 0 and 1.
        assertEquals(Arrays.asList("1. 5 + 5 = ?", "Exit"), rows(result));
        assertEquals(Arrays.asList("3/10/2/0/99031600200030010/0", "3/10/2/1/99031600200030010/1"), stats());
        tapRow(result, 1);
        runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
    }

    @Test
    public void aQuestionLeftRightAfterItsHintIsTappedLeavesQuietly() throws Exception {
        open("99031600200030010", 1);
        runUntil(() -> "5 + 5 = ?".equals(title()));
        mActivity.findViewById(R.id.hint_container).performClick();
        // back before the keyboard opens
        mActivity.onBackPressed();
        // idle runs the work due at the current time, and after back the balloons must already be
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.screen(mActivity) instanceof BalloonFragment);
        // One more second of queued work runs with the exercise gone; the test ends here, so it
        // fails only if that work throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aWrongMathsAnswerEndsAType22Sequence() throws Exception {
        open("99031600200030010", 1);
        // "10" is right, and the next question is 3 x 3, not the 2 + 2 that followed the miss in
        // the test above.
        type("5 + 5 = ?", "10");
        runUntil(() -> "3 x 3 = ?".equals(title()));
        // "6" is wrong: its video plays and the sequence returns to the balloons with no result
        // dialog, saving a single row, inside id 0 with result 1.
        dragToCircle("6");
        assertTrue(watchVideo().contains("inputHelp03"));
        runUntil(() -> Host.screen(mActivity) instanceof BalloonFragment);
        assertFalse(dialog().isShowing());
        assertEquals(Arrays.asList("3/10/2/0/99031600200030010/1"), stats());
    }

    @Test
    public void aTestsNameOpensItsSequenceWhoseTypedAnswersIgnoreCase() throws Exception {
        mController = Host.startApp();
        mActivity = mController.get();
        Host.scan("99031600200040012", () -> Host.screen(mActivity) instanceof NumberTestsSelector);
        ((EditText) mActivity.findViewById(R.id.exercise_number_edit)).setText("T1");
        mActivity.findViewById(R.id.exercise_open_btn).performClick();
        runUntil(() -> Host.screen(mActivity) instanceof SequencesFragment);
        // "London" misses and plays ukrTest0101, while "pARIS" and "COLD" are accepted although
        // their case differs.
        type("Capital of France?", "London");
        assertTrue(watchVideo().contains("ukrTest0101"));
        type("Which city has the Eiffel Tower?", "pARIS");
        type("Opposite of hot?", "COLD");
        Dialog result = finalDialog();
        // The message is the fine string and the list holds only Exit.
        assertEquals(mActivity.getString(R.string.fine), text(result, R.id.dialog_message));
        assertEquals(Arrays.asList("Exit"), rows(result));
    }

    @Test
    public void theResultButtonShowsThePassedExercisesOutOfTheBooksEntries() throws Exception {
        mController = Host.startApp();
        mActivity = mController.get();
        // Scanning first makes this page's book the current one, whose id the rows below use.
        Host.scan("99031600200030009", () -> Host.screen(mActivity) instanceof BalloonFragment);
        int bookId = BooksManager.getInstance().getLastBook().getBookId();
        // saved results: two passed and one failed of this book, one passed of another book
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mActivity.getDatabasePath("dreamland.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Rows go straight into the stat table, three for this book and one for bookId + 1; only
        // book_id, idOnPage and result are set.
        for (int[] row : new int[][]{{bookId, 1, 1}, {bookId, 2, 0}, {bookId, 3, 1}, {bookId + 1, 1, 1}}) {
            ContentValues values = new ContentValues();
            values.put("book_id", row[0]);
            values.put("idOnPage", row[1]);
            values.put("result", row[2]);
            db.insert("stat", null, values);
        }
        db.close();
        // the user comes back to the app: the balloon screen finds the saved results
        mController.pause().resume();
        // On this page the result button has id 104, where the six-balloon page in PageScreensTest
        // used 106.
        View result = mActivity.findViewById(104);
        runUntil(result::isShown);
        assertEquals(mActivity.getString(R.string.result), ((TextView) result).getText().toString());
        result.performClick();
        runUntil(() -> text(dialog(), R.id.selectorMessageText).contains("%"));
        // Two passed of the book's five entries gives 2 * 100 / 5 = 40; the failed row and the
        // other book's row do not count.
        assertEquals("Correct answers: 40% of 5", text(dialog(), R.id.selectorMessageText));

        // six passed of the five entries: the figure stops at all of them
        dialog().dismiss();
        db = SQLiteDatabase.openDatabase(mActivity.getDatabasePath("dreamland.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // idOnPage 4 to 7 add four passed rows to the two before; 6 * 100 / 5 would be 120, and
        // the dialog shows 100.
        for (int idOnPage = 4; idOnPage < 8; idOnPage++) {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
            values.put("idOnPage", idOnPage);
            values.put("result", 1);
            db.insert("stat", null, values);
        }
        db.close();
        result.performClick();
        runUntil(() -> text(dialog(), R.id.selectorMessageText).contains("%"));
        assertEquals("Correct answers: 100% of 5", text(dialog(), R.id.selectorMessageText));
    }
}
