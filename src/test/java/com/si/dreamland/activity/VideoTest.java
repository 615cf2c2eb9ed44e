/*
 * Drives the app's video screens under Robolectric. Each test starts the app through Host and
 * scans a page code until the expected fragment shows. It then taps a video control and builds the
 * activity that the tap asked for from the recorded start intent. Video time moves only when the
 * main looper is idled, so the player's position and the quest's hint timers move with it. The
 * helpers must run in order: open sets mActivity, started reads that activity's intent and sets
 * mStarted, and leave tears mStarted down after each test.
 */
package com.si.dreamland.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementVideoQuest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The video screens, started from a scanned page as a user's tap starts them: YouTube and the
 * video quest, both on the YouTube stand-in, whose clock runs with the main looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class VideoTest {

    /**
     * The start activity from open. started reads its next started intent, and the tests click
     * views on it.
     */
    private StartActivity mActivity;
    /**
     * Controller of the activity built by started. leave uses it to take that activity through its
     * lifecycle, and the quest test uses it to pause and resume. It stays null until started runs.
     */
    private ActivityController<? extends Activity> mStarted;

    /** The started screen is left, so that its hints' timers end with the test. */
    @After
    public void leave() {
        // Null when a test failed before any activity was started, leaving nothing to tear down.
        if (mStarted != null)
            mStarted.pause().stop().destroy();
    }

    /**
     * Returns only once Host's current screen is an instance of screen, so callers can look up
     * that fragment's views right away.
     */
    private void open(String code, Class<?> screen) throws Exception {
        mActivity = Host.startApp().get();
        Host.scan(code, () -> screen.isInstance(Host.screen(mActivity)));
    }

    /** Builds the activity that the screen started, as the start run does. */
    private <T extends Activity> T started(Class<T> activity) {
        // Robolectric hands out each recorded start once, so a second call would see the next
        // intent or null. The class check makes a wrong target fail here with both names, rather
        // than later as a cast error.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume. The controller is kept before
        // the activity is returned, so leave can end it even if a later assertion fails.
        ActivityController<T> started = Robolectric.buildActivity(activity, intent).setup();
        mStarted = started;
        Host.runUntil(() -> true);
        return started.get();
    }

    /** The stand-in player's text: its state, the video id and the time. */
    private static String player(Activity activity) {
        // The player's first child holds the state and video id on one line and the position over
        // the duration on the next, e.g. "Playing petsVideo01\n0:10 / 1:00".
        return ((TextView) ((ViewGroup) activity.findViewById(R.id.player)).getChildAt(0)).getText().toString();
    }

    /** Lets video time pass, as long as real time, until the condition holds; returns the clock then. */
    private static long playUntil(BooleanSupplier condition) throws InterruptedException {
        // Each step idles the main looper for 20 ms and also sleeps 20 ms, so video time and real
        // time advance together. After 1000 steps, about 20 s, it fails with "timed out".
        for (int step = 0; !condition.getAsBoolean(); step++) {
            assertTrue("timed out", step < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Robolectric's uptime follows the idled looper time, so callers subtract an earlier
        // reading to get video milliseconds, accurate to one 20 ms step.
        return SystemClock.uptimeMillis();
    }

    @Test
    public void anElementsVideoPlaysToItsEndThenTheScreenCloses() throws Exception {
        // The position follows the looper: 0:10 after 10 s, and Ended at 1:00 after 50 s more. The
        // screen is not finishing at the end itself, only 2 s later.
        open("99031600200010006", LessonFragment.class);
        ListView list = (ListView) mActivity.findViewById(R.id.lesson_content);
        // The list fills after the screen shows, so the test waits for both rows before clicking
        // the YouTube button of the first.
        Host.runUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.btGoToYouTube).performClick();

        YoutubeVideoActivity video = started(YoutubeVideoActivity.class);
        assertEquals("Playing petsVideo01\n0:00 / 1:00", player(video));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Playing petsVideo01\n0:10 / 1:00", player(video));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("Ended petsVideo01\n1:00 / 1:00", player(video));
        // Checked before the extra 2 s, so an activity that closes right at the end would fail
        // here.
        assertFalse(video.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(video.isFinishing());
    }

    @Test
    public void withoutWifiOrAFastMobileNetworkTheVideoIsRefused() throws Exception {
        open("99031600200010006", LessonFragment.class);
        String noInet = mActivity.getString(R.string.no_inet_for_youtube);

        // EDGE with the first flag false must give the no-internet toast and start nothing. The
        // same tap with HSPA must start the video with no toast.
        Host.setNetworks(mActivity, false, TelephonyManager.NETWORK_TYPE_EDGE);
        mActivity.findViewById(R.id.lesson_video).performClick();
        assertEquals(noInet, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Clears the toast from the refused tap, so the null check sees only what the second tap
        // shows.
        ShadowToast.reset();
        Host.setNetworks(mActivity, false, TelephonyManager.NETWORK_TYPE_HSPA);
        mActivity.findViewById(R.id.lesson_video).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Playing lessonVid06\n0:00 / 1:00", player(started(YoutubeVideoActivity.class)));
    }

    @Test
    public void theQuestsHintWordsComeAndGoAtTheirTimes() throws Exception {
        // Word i is expected from 1000 + 3000·i ms after start: shown within 100 ms before to 300
        // ms after, and hidden 1900 to 2300 ms after that. For "dog" (i = 1), from is 4000, so it
        // shows in [3900, 4300) and hides in [5900, 6300).
        open("99031600200030010", BalloonFragment.class);
        mActivity.findViewById(102).performClick();
        VideoQuestActivity quest = started(VideoQuestActivity.class);
        assertTrue(player(quest), player(quest).startsWith("Playing questVideo1\n0:00"));
        // Taken once, right after the player reads 0:00, so every show and hide time, including
        // those after the restart, is measured from the same origin.
        long start = SystemClock.uptimeMillis();
        TextView hint = (TextView) quest.findViewById(R.id.text_lvl);
        // Before the first show time the hint view is not shown.
        assertFalse(hint.isShown());

        String[] words = {"cat", "dog", "cow"};
        for (int i = 0; i < words.length; i++) {
            long from = 1000 + 3000 * i;
            long shown = playUntil(hint::isShown) - start;
            assertEquals(words[i], hint.getText().toString());
            assertTrue(words[i] + " shown at " + shown, shown >= from - 100 && shown < from + 300);
            long hidden = playUntil(() -> !hint.isShown()) - start;
            assertTrue(words[i] + " hidden at " + hidden, hidden >= from + 1900 && hidden < from + 2300);
            // Only after the first word is hidden does the screen go through pause, stop, restart
            // and resume. The next two words must still keep the schedule counted from the
            // original start.
            if (i == 0) {
                // the screen goes off and on again: the video plays on at once, and the hints go on
                mStarted.pause().stop().restart().start().resume();
                assertTrue(player(quest), player(quest).startsWith("Playing questVideo1\n"));
            }
        }
    }

    /**
     * Fills the hint's fields directly: word is shown from from ms to to ms of video time.
     */
    private static PageElementVideoQuest.QuestHint hint(int from, int to, String word) {
        PageElementVideoQuest.QuestHint hint = new PageElementVideoQuest.QuestHint();
        hint.mShowTime = from;
        hint.mHideTime = to;
        hint.mWord = word;
        return hint;
    }

    @Test
    public void overlappingHintsFollowOneAnotherAndASecondQuestLeavesTheRunningOneAsItIs() throws Exception {
        open("99031600200030010", BalloonFragment.class);
        // owl (1000–3000) and fox (2500–5000) overlap for 500 ms on a single hint view. The test
        // expects owl first and then fox, not both at once.
        PageElementVideoQuest overlapping = new PageElementVideoQuest();
        overlapping.setVideoUrl("questVideo2");
        overlapping.getItems().add(hint(1000, 3000, "owl"));
        overlapping.getItems().add(hint(2500, 5000, "fox"));
        // Launched directly with the hand-made quest instead of a tapped page element; the call
        // must report true.
        assertTrue(VideoQuestActivity.launchVideoQuest(mActivity, overlapping));
        VideoQuestActivity quest = started(VideoQuestActivity.class);
        TextView hint = (TextView) quest.findViewById(R.id.text_lvl);
        playUntil(hint::isShown);
        assertEquals("owl", hint.getText().toString());

        // the page's own quest is tapped while this one plays
        mActivity.findViewById(102).performClick();
        // The page's own quest words are cat, dog and cow, so fox appearing shows the running
        // quest kept its own hints after the tap.
        playUntil(() -> hint.isShown() && !"owl".equals(hint.getText().toString()));
        assertEquals("fox", hint.getText().toString());
    }
}
