/*
 * Drives the lesson screen under Robolectric and checks its audio: a click on the topic's audio
 * button shows a progress dialog, resolves the page URL to a track id, stores that id in the
 * ResolvedUrlService table and starts a MediaPlayer on the stream URL built from it. Each test
 * opens the app in openLesson, scans the lesson with scanLesson, then waits in playing() for the
 * newest shadowed player to reach STARTED. mPlayers collects every ShadowMediaPlayer as it is
 * created, so its last entry is the latest player. Tests seed the table to skip resolving or to
 * supply an unplayable id.
 */
package com.si.dreamland.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.database.ResolvedUrlService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The lesson's audio: a SoundCloud page URL resolved to a track id, kept, and streamed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class AudioTest {

    /**
     * The key under which the resolved id is stored; the tests read and seed the cache with this
     * exact string.
     */
    private static final String TOPIC_AUDIO = "https://soundcloud.com/quarevel/animals";

    private StartActivity mActivity;
    /**
     * Filled in creation order by the listener set in openLesson, one entry per player; JUnit
     * makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void openLesson() throws Exception {
        mActivity = Host.startApp().get();
        // Set after the app has started, so players created during start-up are not collected;
        // setCreateListener is static, so it is set again before every test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    private void scanLesson() {
        // Passes a condition that holds once Host.screen reports a LessonFragment, so the lesson's
        // buttons exist before a test clicks them.
        Host.scan("99031600200010006", () -> Host.screen(mActivity) instanceof LessonFragment);
    }

    private static DataSource stream(long track) {
        // The data source a player is expected to get for a track id; for 1002 the path is
        // /tracks/1002/stream plus the client_id query, compared by assertEquals with the
        // player's.
        return DataSource.toDataSource("http://api.soundcloud.com/tracks/" + track + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID");
    }

    private String cachedId(String url) {
        ResolvedUrlService cache = AppSettings.getDatabaseManager().getResolvedUrlService();
        // Opened before the lookup and closed in finally, so a throwing lookup does not leave the
        // service open.
        cache.open();
        try {
            // aFailedResolveIsTold expects null here when nothing was stored for the URL.
            return cache.getIdByUrl(url);
        } finally {
            cache.close();
        }
    }

    private ShadowMediaPlayer playing() {
        // Checking isEmpty first keeps get from using index -1 while no player exists yet.
        Host.runUntil(() -> !mPlayers.isEmpty() && mPlayers.get(mPlayers.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        return mPlayers.get(mPlayers.size() - 1);
    }

    @Test
    public void theTopicsAudioIsResolvedKeptStreamedAndStopped() throws Exception {
        scanLesson();
        ImageView topicIcon = (ImageView) mActivity.findViewById(R.id.lesson_record_audio_img);
        mActivity.findViewById(R.id.lesson_record_audio).performClick();
        // The progress dialog is already showing right after the click, before any player starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowMediaPlayer player = playing();
        assertEquals(stream(1002), player.getDataSource());
        // The same key that the kept-id tests seed directly.
        assertEquals("1002", cachedId(TOPIC_AUDIO));
        assertEquals(R.drawable.stop_normal, shadowOf(topicIcon.getDrawable()).getCreatedFromResId());

        // A second click on the same button stops playback; END means the player was released, and
        // the icon returns to the listen selector.
        mActivity.findViewById(R.id.lesson_record_audio).performClick();
        Host.runUntil(() -> player.getState() == ShadowMediaPlayer.State.END);
        assertEquals(R.drawable.listen_theme_selector, shadowOf(topicIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePagesExcerptPlaysFromItsStartToItsEnd() throws Exception {
        scanLesson();
        mActivity.findViewById(R.id.lesson_btn_listen_page).performClick();
        ShadowMediaPlayer player = playing();
        assertEquals(stream(1002), player.getDataSource());
        // The excerpt starts 5000 ms in, so the position is at least that once STARTED.
        assertTrue(player.getCurrentPositionRaw() >= 5000); // audio_start 000005
        // the excerpt ends at audio_end (12.5 s): the player is released
        Host.runUntil(() -> {
            // Moves the main looper on 100 ms per check so the player's position advances; without
            // it the clock never reaches the excerpt's end.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            return player.getState() == ShadowMediaPlayer.State.END;
        });
        // Released at or after 12500 ms, the excerpt's end.
        assertTrue(player.getCurrentPositionRaw() >= 12500);
    }

    @Test
    public void aKeptIdIsStreamedWithoutResolvingAgain() throws Exception {
        ResolvedUrlService cache = AppSettings.getDatabaseManager().getResolvedUrlService();
        cache.open();
        // Seeds 1003 rather than the resolver's 1002, so a stream of 1003 shows the kept id was
        // used.
        cache.saveResolvedId(TOPIC_AUDIO, "1003");
        cache.close();
        scanLesson();
        // on slow mobile data only: the kept id needs no lookup
        Host.setNetworks(mActivity, false, TelephonyManager.NETWORK_TYPE_EDGE);
        mActivity.findViewById(R.id.lesson_record_audio).performClick();
        assertEquals(stream(1003), playing().getDataSource());
    }

    @Test
    public void aKeptIdWhoseStreamCannotBePlayedIsToldAndItsPlayerReleased() throws Exception {
        ResolvedUrlService cache = AppSettings.getDatabaseManager().getResolvedUrlService();
        cache.open();
        cache.saveResolvedId(TOPIC_AUDIO, "1999"); // no such stream
        cache.close();
        scanLesson();
        mActivity.findViewById(R.id.lesson_record_audio).performClick();
        // Waits for the error_start_play toast; the latest player must then be END, so a failed
        // start still releases its player.
        Host.runUntil(() -> mActivity.getString(R.string.error_start_play).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(mPlayers.size() - 1).getState());
    }

    @Test
    public void aFailedResolveIsTold() throws Exception {
        final List<Boolean> finished = new ArrayList<>();
        // Built directly on a URL that does not resolve; the callback records the boolean it gets,
        // which this test expects to be true.
        SoundCloudPlayer player = new SoundCloudPlayer(mActivity, "https://soundcloud.com/quarevel/no-such-track",
                error -> finished.add(error));
        player.play();
        // play() shows the progress dialog at once, before the resolve answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.runUntil(() -> !finished.isEmpty());
        assertEquals(Boolean.TRUE, finished.get(0));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // A failed resolve stores no id and creates no MediaPlayer.
        assertEquals(null, cachedId("https://soundcloud.com/quarevel/no-such-track"));
        assertTrue(mPlayers.isEmpty());
    }
}
