/*
 * Starts the app on its scanner and feeds codes through Host.scan, checking which screen, activity
 * or toast each code leads to. After a page code, that page's book becomes BooksManager's last
 * book, and back returns to the BooksListCodeScanFragment, which then names that book. Other tests
 * cover a book serial, a landing address, an unknown code, a refused camera permission, the torch
 * button and leaving the app with back. Each test sets mActivity through start or Host.startApp
 * before any helper uses it.
 */
package com.si.dreamland.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.quarevel.bookshelf.activity.StartActivity;
import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.fragments.exercise.GrammarFragmentBase;
import com.si.dreamland.utils.BooksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning printed codes through the camera's frames, and the back navigation around the scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class ScanTest {

    /**
     * The activity of the running test, set by start or Host.startApp.
     */
    private StartActivity mActivity;

    private void start() throws Exception {
        mActivity = Host.startApp().get();
    }

    /**
     * Scans the code, waits for the given screen class, then goes back and waits for the scanner,
     * so each call starts and ends at the scanner.
     */
    private void scanAndBack(String code, Class<?> screen) {
        Host.scan(code, () -> screen.isInstance(Host.screen(mActivity)));
        mActivity.onBackPressed();
        Host.runUntil(() -> Host.screen(mActivity) instanceof BooksListCodeScanFragment);
    }

    @Test
    public void aPageCodeOpensItsPageScreenAndTheBookBecomesCurrent() throws Exception {
        start();
        Host.scan("99031600200010006", () -> Host.screen(mActivity) instanceof LessonFragment);
        // The page code makes its book the current one, read back here by serial.
        assertEquals("990316002", BooksManager.getInstance().getLastBook().getSerial());

        // back returns to the scanner, which names the current book
        mActivity.onBackPressed();
        // The wait also needs the current-book view to exist, since it is cast and read right
        // after.
        Host.runUntil(() -> Host.screen(mActivity) instanceof BooksListCodeScanFragment
                && mActivity.findViewById(R.id.scanner_current_book) != null);
        TextView book = (TextView) mActivity.findViewById(R.id.scanner_current_book);
        assertTrue(book.isShown());
        // The label must contain the current book's name.
        assertTrue(book.getText().toString().contains(BooksManager.getInstance().getLastBook().getName()));

        // Each page code opens its own screen type, and back returns to the scanner after each.
        scanAndBack("99031600200020007", BalloonFragment.class);
        scanAndBack("99031600200040011", GrammarFragmentBase.class);
        scanAndBack("99031600200040012", NumberTestsSelector.class);
        scanAndBack("99031600300010001", NumberExerciseSelector.class);
        // the publisher's printed code, rewritten to its book's page code
        scanAndBack("99202400500010018", BalloonFragment.class);
        // The book made current by the last scan is the one with serial 9920240052.
        assertEquals("9920240052", BooksManager.getInstance().getLastBook().getSerial());
    }

    @Test
    public void aBookSerialPlaysTheBooksVideo() throws Exception {
        start();
        // The serial starts an activity rather than a screen, so the wait peeks at the started
        // intent and leaves it for getNextStartedActivity.
        Host.scan("990316002", () -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent video = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(YoutubeVideoActivity.class.getName(), video.getComponent().getClassName());
        // The extras' text must mention parentsVid1; this test makes no demo_video file, while in
        // PromoCodeScanTest the same serial, scanned after one is made, starts VideoActivity.
        assertTrue(video.getExtras().toString().contains("parentsVid1"));
    }

    @Test
    public void theLandingAddressOpensThePagesListAndAPageFromIt() throws Exception {
        start();
        Host.scan("http://quarevel.example/996324003", () -> Host.screen(mActivity) instanceof PagesListFragment);
        ListView pages = (ListView) mActivity.findViewById(R.id.pages_list);
        // Waits for an adapter and at least one row; the list holds three pages and its first row
        // opens a lesson.
        Host.runUntil(() -> pages.getAdapter() != null && pages.getChildCount() > 0);
        assertEquals(3, pages.getAdapter().getCount());
        pages.performItemClick(pages.getChildAt(0), 0, pages.getAdapter().getItemId(0));
        Host.runUntil(() -> Host.screen(mActivity) instanceof LessonFragment);
    }

    @Test
    public void anUnknownCodeIsToldAndScanningGoesOn() throws Exception {
        start();
        String notFound = mActivity.getString(R.string.error_page_not_found);
        // The wait ends when the not-found toast appears; the scanner stays on screen and shows
        // the scanned text in its ticket name view.
        Host.scan("12345678901234567", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.screen(mActivity) instanceof BooksListCodeScanFragment);
        assertEquals("12345678901234567", ((TextView) mActivity.findViewById(R.id.scanner_ticket_name)).getText().toString());
        // A valid code scanned afterwards still opens its lesson.
        Host.scan("99031600200010006", () -> Host.screen(mActivity) instanceof LessonFragment);
    }

    @Test
    public void aRefusedCameraIsToldAndClosesTheScanner() throws Exception {
        mActivity = Host.startApp(false).get();
        // The last permission the activity requested must be the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying it shows the camera_open_failed_c toast and finishes the activity.
        mActivity.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mActivity.getString(R.string.camera_open_failed_c), ShadowToast.getTextOfLatestToast());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void theTorchSwitchesTheLightAndItsIcon() throws Exception {
        start();
        ImageView light = (ImageView) mActivity.findViewById(R.id.scanner_light_button);
        // Clicks once per check until the icon's drawable comes from light_on, so the loop ends
        // with the light on whatever earlier clicks did; one more click must show light_off.
        Host.runUntil(() -> {
            light.performClick();
            return shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.light_on;
        });
        light.performClick();
        assertEquals(R.drawable.light_off, shadowOf(light.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void twoBacksAtTheScannerCloseTheApp() throws Exception {
        start();
        // The first back only shows back_notification and keeps the activity; the second one
        // finishes it.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.back_notification), ShadowToast.getTextOfLatestToast());
        assertTrue(!mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
