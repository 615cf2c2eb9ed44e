/*
 * Runs a book server on a free port that writes into a temporary folder, and points the app's
 * static settings at it. BackgroundUpdater's check then picks an ad, which YoutubeVideoActivity
 * plays twice: once to its end and once closed with its button. After each play the test waits for
 * the stored show count to rise and reads the figures line in the server's ads_stats.txt.
 */
package com.si.dreamland.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quarevel.bookshelf.Host;
import com.si.dreamland.R;
import com.si.dreamland.database.AdsService;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.dataobjects.BookAd;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BackgroundUpdater;
import com.si.dreamland.utils.Preferences;
import com.si.utils.SINetworkReachability;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bookserver.BookServer;

/**
 * The YouTube player's ads mode, as an app that shows ads uses it: the ad that the last-update
 * check chose is played, and its figures go to the server's ads/stat.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsModeTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private BookServer mServer;

    /**
     * The ads flag is reset here too, because it is set through static AppSettings calls that
     * outlast this test.
     */
    @After
    public void stopServer() {
        mServer.stop();
        AppSettings.setShowAds(false);
    }

    /** The ad that the update check of the book with an ad (996324003) chose, or null. */
    private static BookAd chosenAd(Application app) throws Exception {
        // The latch lets this thread wait for the listener's success callback.
        final CountDownLatch done = new CountDownLatch(1);
        BackgroundUpdater updater = new BackgroundUpdater(app);
        updater.setListener(new BackgroundUpdater.UpdaterListener() {
            @Override
            public void onLoadSucceed(BackgroundUpdater.UpdaterOperation operation) {
                done.countDown();
            }

            @Override
            public void onError(BackgroundUpdater.UpdaterOperation operation) {
                throw new AssertionError("update check failed");
            }
        });
        BookDescription book = new BookDescription();
        book.setSerial("996324003");
        assertTrue(updater.checkForUpdates(book, false));
        assertTrue("update check timed out", done.await(60, TimeUnit.SECONDS));
        // Read only after the latch, so the finished check has already made its choice.
        return updater.getAdToShow();
    }

    private static ActivityController<YoutubeVideoActivity> playAd(Application app, BookAd ad) {
        // The ad's URL goes as the video id, and its ad id turns on ads mode.
        Intent intent = new Intent(app, YoutubeVideoActivity.class)
                .putExtra(YoutubeVideoActivity.VIDEO_ID_PARAM, ad.getUrl())
                .putExtra(YoutubeVideoActivity.ADS_MODE_PARAM, ad.getAdId());
        ActivityController<YoutubeVideoActivity> video = Robolectric.buildActivity(YoutubeVideoActivity.class, intent).setup();
        // Idling runs what setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    /**
     * Each read is bracketed by open and close; finally closes the service even if getAdById
     * throws.
     */
    private static BookAd storedAd(int id) {
        AdsService ads = AppSettings.getDatabaseManager().getAdsService();
        ads.open();
        try {
            return ads.getAdById(id);
        } finally {
            ads.close();
        }
    }

    /**
     * Polls until the server's file has at least the given number of lines. A read error fails the
     * test at once instead of retrying.
     */
    private static List<String> stats(File out, int lines) throws Exception {
        File file = new File(out, "ads_stats.txt");
        Host.runUntil(() -> {
            try {
                return file.exists() && Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size() >= lines;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void theChosenAdPlaysAndItsFiguresReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = mTemp.newFolder("out");
        // Port 0 lets the server pick a free port, which getPort supplies for the URL. The figures
        // are written under out.
        mServer = BookServer.start(Host.DATA, out, 0);
        // The app is not started through Host.startApp, so reachability, network, server URL,
        // database and the initialized flag are set by hand before the updater runs.
        SINetworkReachability.setContext(app);
        Host.connectWifi(app);
        AppSettings.setServerUrl("http://api-host.example:" + mServer.getPort() + "/api/v1/");
        AppSettings.setDatabaseManager(new DatabaseManager(app));
        AppSettings.setInitialized(true);
        AppSettings.setShowAds(true);

        BookAd ad = chosenAd(app);
        assertEquals(1, ad.getAdId());
        assertEquals("adVideo0001", ad.getUrl());

        // watched to its end: the screen closes by itself
        ActivityController<YoutubeVideoActivity> video = playAd(app, ad);
        assertTrue(video.get().findViewById(R.id.close_ad).isShown());
        // Waits until the database counts this play.
        Host.runUntil(() -> storedAd(1).getNumShown() == 1);
        // Advancing the main looper's clock 62 s lets playback reach its end, after which the
        // activity finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        // The expected line carries the install id that the app sends as the device id.
        String device = com.si.utils.Installation.getId(app);
        assertEquals("deviceId=" + device + "&adId=1&wasEnd=1&wasRewind=0&wasClose=0", stats(out, 1).get(0));
        assertTrue(Preferences.getLastAdShown(app).getTime() > 0);

        // no other ad within 12 hours of one shown
        assertNull(chosenAd(app));

        // shown again by the caller and closed with its button
        video = playAd(app, ad);
        // The same stored ad now counts its second show.
        Host.runUntil(() -> storedAd(1).getNumShown() == 2);
        video.get().findViewById(R.id.close_ad).performClick();
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        // The second line records a close by the button: wasClose=1 and wasEnd=0.
        assertEquals("deviceId=" + device + "&adId=1&wasEnd=0&wasRewind=0&wasClose=1", stats(out, 2).get(1));
    }
}
