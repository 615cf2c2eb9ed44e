/*
 * Builds a small host app on top of the framework. DialectLesson and OldBalloons supply this
 * test's own layouts and ids. CallerScreens returns them for the lesson and balloon screens and
 * passes every other screen to QuareVelScreenManager, and CallerApp installs that manager.
 * DialectsApp adds a western dialect and points the app at a BookServer the test runs from a
 * temporary folder. Tests start these activities through Host, scan page codes and check what the
 * screens show and which media they play. The remaining tests use WebVideoFragment and the content
 * loader directly.
 */
package com.si.dreamland.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.utils.QuareVelScreenManager;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.database.PagesService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.exercise.SentenceComposingFragment;
import com.si.dreamland.network.BookContentLoader;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.MultiLangOptions;
import com.si.dreamland.view.AudioPlayerDialog;
import com.si.dreamland.view.BalloonButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import bookserver.BookServer;

/**
 * The framework's screens that this app does not show, as another app built on the framework shows
 * them: the web video, the old balloons and the lesson with dialects. Their layouts and strings are
 * the test apps' own (src/test/res).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class CallerScreensTest {

    /** A lesson screen of an app with dialects. */
    public static class DialectLesson extends MultiLangLessonFragmentBase {
        /**
         * The page must already carry its topic and elements, since setData receives them straight
         * from it.
         */
        static DialectLesson newInstance(TopicPage page) {
            DialectLesson lesson = new DialectLesson();
            lesson.setData(page.getTopic(), page, page.getElements());
            return lesson;
        }

        @Override
        protected void setViewIds() {
            // Fills the base class's id fields. The dialect label in this layout is where the test
            // reads the chosen dialect's name.
            mLayouId = R.layout.caller_lesson;
            mChangeDialectId = R.id.caller_dialect;
            mDrawableListenTopicId = R.drawable.listen_theme_selector;
            mDrawableListenPageId = R.drawable.listen_page_selector;
            mDrawableStopId = R.drawable.stop_normal;
        }

        @Override
        protected boolean isMultiLangEnabled() {
            // Follows AppSettings, so the lesson offers dialects only in apps that set
            // multi-language support, such as DialectsApp.
            return AppSettings.isMultiLangSupported();
        }
    }

    /** A balloon page of an app that keeps the old balloons: up to five, in its own layout. */
    public static class OldBalloons extends BalloonFragmentBaseOld {
        static OldBalloons newInstance(TopicPage page) {
            OldBalloons balloons = new OldBalloons();
            balloons.setData(page);
            return balloons;
        }

        @Override
        protected int[] getLayouts() {
            // Every one of the five slots holds the same layout.
            int five = R.layout.caller_balloons;
            return new int[]{five, five, five, five, five};
        }

        @Override
        protected int[] getButtonsIds() {
            // Five buttons in order. The test expects the page's first five element names on them,
            // and a sixth element gets no button.
            return new int[]{R.id.caller_balloon_1, R.id.caller_balloon_2, R.id.caller_balloon_3, R.id.caller_balloon_4,
                    R.id.caller_balloon_5};
        }

        @Override
        protected boolean processButtonClicked(PageElementBase element) {
            // Returns false for every element. With it the audio dialog and the sentence exercise
            // still open, so that handling comes from the base class.
            return false;
        }
    }

    /** The screens of such an app: this app's, but for its lessons and balloon pages. */
    public static class CallerScreens extends QuareVelScreenManager {
        @Override
        protected NavigationFragment createFragment(Fragments fragment, TopicPage page, PageElementBase data) {
            // Only the lesson and balloon screens are swapped; every other screen comes from the
            // superclass.
            if (fragment == Fragments.LESSON) {
                return DialectLesson.newInstance(page);
            } else if (fragment == Fragments.BALLOON) {
                return OldBalloons.newInstance(page);
            }
            return super.createFragment(fragment, page, data);
        }
    }

    /** An app with the screens above, on this app's server. */
    public static class CallerApp extends StartActivity {
        @Override
        protected void initAppSettings() {
            // Called after super, so this manager is the one left in AppSettings whatever super
            // set.
            super.initAppSettings();
            AppSettings.setScreenManager(new CallerScreens());
        }
    }

    /** The same app with a second dialect, whose books come from the test's server. */
    public static class DialectsApp extends CallerApp {
        /**
         * Static because Host starts the activity by class, so the test must set it before
         * startApp.
         */
        static String sServerUrl;

        @Override
        protected void initAppSettings() {
            super.initAppSettings();
            // The "_west" suffix picks the content keys such as audio_url_west and YouTube_west,
            // as the test's content file uses them.
            AppSettings.setServerUrl(sServerUrl);
            AppSettings.setMultiLangSupport(new MultiLangOptions(getApplicationContext())
                    .addLanguage(new MultiLangOptions.Language(1, R.string.caller_dialect_west, "_west")));
        }
    }

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void theWebVideoShowsItsPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebVideoFragment fragment = new WebVideoFragment();
        fragment.setVideoUrl("https://www.youtube.com/embed/lessonVid06");
        // commitNow adds the fragment at once, so its WebView can be found on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView web = (WebView) activity.findViewById(R.id.web_video);
        // Robolectric's WebView records the last URL loaded; the embed URL must be loaded
        // unchanged.
        assertEquals("https://www.youtube.com/embed/lessonVid06", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theOldBalloonsShowTheFirstFiveElementsAndOpenThem() throws Exception {
        CallerApp activity = Host.startApp(CallerApp.class, true).get();
        // Page 99031600200020007 is expected to open on OldBalloons, so CallerScreens' balloon
        // branch is in use.
        Host.scan("99031600200020007", () -> Host.screen(activity) instanceof OldBalloons);
        BalloonButton song = (BalloonButton) activity.findViewById(R.id.caller_balloon_2);
        // Button labels are filled after the screen shows, so the test waits for the second button
        // to have text.
        Host.runUntil(() -> song.getText().length() > 0);
        List<String> names = new ArrayList<>();
        // A new OldBalloons is made only to read its id array; it is never attached.
        for (int id : new OldBalloons().getButtonsIds()) {
            names.add(((BalloonButton) activity.findViewById(id)).getText());
        }
        // the sixth, "Watch the song", has no place
        assertEquals(List.of("Mail us", "Listen to the song", "Reading", "Make a sentence", "Check yourself"), names);
        // The song's button shows the melody drawable.
        assertEquals(R.drawable.melody, shadowOf(song.getIcon()).getCreatedFromResId());

        // Tapping the song opens an AudioPlayerDialog, which is dismissed so later dialog checks
        // start clean.
        song.performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player instanceof AudioPlayerDialog);
        assertTrue(player.isShowing());
        player.dismiss();

        activity.findViewById(R.id.caller_balloon_4).performClick();
        Host.runUntil(() -> Host.screen(activity) instanceof SentenceComposingFragment);
    }

    @Test
    public void aChosenDialectsVideoAndRecordingPlayInTheLesson() throws Exception {
        // books.json lists the single book, and content/990316102.json holds its content. The
        // first page gives both default and western audio ranges and videos.
        File data = mTemp.newFolder("data");
        new File(data, "content").mkdirs();
        write(new File(data, "books.json"), "[{\"id\":1,\"title\":\"Greetings\",\"serial\":\"990316102\","
                + "\"video_parents\":\"https://www.youtube.com/watch?v=parentsVid9\",\"app_type\":4,"
                + "\"update\":\"2021-01-01 00:00:00\"}]");
        // each dialect's recording (audio_url), excerpt (audio_start, audio_end) and video (YouTube)
        write(new File(data, "content/990316102.json"), "{\"lang\":\"en\",\"stats_entries\":0,\"topics\":[{"
                + "\"topic_num\":1,\"topic_name\":\"Greetings\","
                + "\"audio_url\":\"https://soundcloud.com/quarevel/words\","
                + "\"audio_url_west\":\"https://soundcloud.com/quarevel/words-song\",\"pages\":[{"
                + "\"page_number\":1,\"page_code\":\"99031610200010001\","
                + "\"audio_start\":\"000002\",\"audio_end\":\"000004\","
                + "\"audio_start_west\":\"000007\",\"audio_end_west\":\"000009\",\"elements\":[{"
                + "\"id\":1,\"type_id\":1,\"name\":\"Hello\",\"desc\":\"hello=pryvit=[hello]\","
                + "\"YouTube\":\"https://www.youtube.com/watch?v=helloVideo1\","
                + "\"YouTube_west\":\"https://www.youtube.com/watch?v=helloWest01\"}]},{"
                + "\"page_number\":2,\"page_code\":\"99031610200010002\",\"audio_start\":\"000003\",\"audio_end\":\"000005\","
                + "\"audio_start_west\":\"000011\",\"audio_end_west\":\"000013\",\"elements\":[{"
                + "\"id\":2,\"type_id\":1,\"name\":\"Bye\",\"desc\":\"bye=buvai=[bye]\"}]}]}]}");
        // Asked for port 0; the app's server URL uses whatever port getPort reports.
        BookServer server = BookServer.start(data, mTemp.newFolder("out"), 0);
        try {
            // Set before startApp, because DialectsApp reads it in initAppSettings while the
            // activity is created.
            DialectsApp.sServerUrl = "http://api-host.example:" + server.getPort() + "/api/v1/";
            DialectsApp activity = Host.startApp(DialectsApp.class, true).get();
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Each new MediaPlayer's shadow is appended, so the last entry is the one the lesson
            // created most recently.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            Host.scan("99031610200010001", () -> Host.screen(activity) instanceof DialectLesson);
            // With no dialect chosen yet, the lesson opens a chooser, which the test waits for.
            Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);

            // no dialect yet: the lesson asks for one
            TextView dialect = (TextView) activity.findViewById(R.id.caller_dialect);
            assertEquals(activity.getString(R.string.dialect_select), dialect.getText().toString());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ListView dialects = (ListView) dialog.findViewById(R.id.actionList);
            // Two entries, in order: the default and the one DialectsApp added.
            assertEquals(2, dialects.getAdapter().getCount());
            assertEquals("Default dialect", dialects.getAdapter().getItem(0));
            assertEquals("Western dialect", dialects.getAdapter().getItem(1));
            // Picking position 1 closes the chooser and puts the western name on the lesson's
            // label.
            dialects.performItemClick(dialects.getAdapter().getView(1, null, dialects), 1, 1);
            assertFalse(dialog.isShowing());
            assertEquals("Western dialect", dialect.getText().toString());

            ListView lesson = (ListView) activity.findViewById(R.id.lesson_content);
            Host.runUntil(() -> lesson.getChildCount() == 1);
            lesson.getChildAt(0).findViewById(R.id.btGoToYouTube).performClick();
            Intent video = shadowOf(activity).getNextStartedActivity();
            // The YouTube_west id, not the default helloVideo1, goes to the video screen.
            assertEquals("helloWest01", video.getStringExtra(YoutubeVideoActivity.VIDEO_ID_PARAM));

            activity.findViewById(R.id.lesson_btn_listen_page).performClick();
            Host.runUntil(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(DataSource.toDataSource("http://api.soundcloud.com/tracks/1012/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"),
                    player.getDataSource());
            // The player is at 7000 ms or later, so it uses page 1's western start, not its
            // default one.
            assertTrue(player.getCurrentPositionRaw() >= 7000);

            // a second lesson, the dialect still chosen: no chooser, and the page plays the dialect's recording
            activity.onBackPressed();
            Host.runUntil(() -> !(Host.screen(activity) instanceof DialectLesson));
            Host.scan("99031610200010002", () -> Host.screen(activity) instanceof DialectLesson);
            // The latest dialog is still the old chooser, not showing, so no new chooser opened.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            activity.findViewById(R.id.lesson_btn_listen_page).performClick();
            // Waits for a player other than the first one that has also started.
            Host.runUntil(() -> players.get(players.size() - 1) != player
                    && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
            ShadowMediaPlayer second = players.get(players.size() - 1);
            // The same topic recording as before, now from 11000 ms or later: page 2's western
            // start.
            assertEquals(player.getDataSource(), second.getDataSource());
            assertTrue(second.getCurrentPositionRaw() >= 11000);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheDefaultDialectAloneTheBooksAreStored() throws Exception {
        // With only the default dialect, content without lang, update, dialect keys or audio_end
        // must still parse and store.
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.setMultiLangSupport(new MultiLangOptions(app));
        BookDescription book = new BookDescription("990316102", "Greetings", "parentsVid9", 1);
        String content = "{\"status\":200,\"topics\":[{\"topic_num\":1,\"topic_name\":\"Greetings\",\"pages\":["
                + "{\"page_number\":1,\"page_code\":\"99031610200010001\",\"audio_start\":\"000002\",\"elements\":["
                + "{\"id\":1,\"type_id\":1,\"name\":\"Hello\",\"YouTube\":\"https://youtu.be/helloVideo1\"}]}]}]}";
        assertTrue(new BookContentLoader(book, app, false).parseBook(
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));

        PagesService pages = AppSettings.getDatabaseManager().getPagesService();
        pages.open();
        TopicPage page = pages.getPageByQR("99031610200010001");
        // Fills the page's topic and elements from the topic and element services while the pages
        // service is still open.
        CodeScanFragmentBase.loadPageContent(AppSettings.getDatabaseManager().getTopicsService(),
                AppSettings.getDatabaseManager().getPageElementsService(), page);
        pages.close();
        // The stored start is 2000 ms, the topic is Greetings and the element's video id is taken
        // from the short URL.
        assertEquals(2000, page.getAudioStart());
        assertEquals("Greetings", page.getTopic().getTopicName());
        assertEquals("helloVideo1", page.getElements().get(0).getVideoUrl());
    }

    private static void write(File file, String text) throws Exception {
        // Writes the text as UTF-8, creating the file or replacing what it held.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
