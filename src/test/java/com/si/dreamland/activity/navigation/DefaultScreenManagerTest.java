/*
 * Uses the default screens as a host app would: a bare FragmentActivity, a FrameLayout container
 * as its content, a DefaultScreenManager built on that activity and a request for the QR screen.
 * The camera is registered, its frames reset and its permission granted first, so the scanner
 * fragment can show its preview. A code with no stored page must give the not-found toast. Two
 * back presses routed through processBackButton must first warn and then finish the activity.
 */
package com.si.dreamland.activity.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.quarevel.bookshelf.CameraFrames;
import com.quarevel.bookshelf.Host;
import com.si.dreamland.R;
import com.si.dreamland.fragments.DefaultCodeScanFragment;
import com.si.dreamland.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The framework's default screens, as a caller app uses them: its own FragmentActivity with a
 * container, a DefaultScreenManager for it, and the host's back presses handed to the manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFrames.class)
public class DefaultScreenManagerTest {

    @Test
    public void theDefaultScannerShowsAndTellsAnUnknownCodeAndTwoBacksCloseIt() {
        // Camera setup comes before showScreen, because the scanner opens its preview as soon as
        // it shows.
        Host.addCamera(RuntimeEnvironment.getApplication());
        CameraFrames.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The container gets R.id.container before the manager is created, so the default screens
        // have their container when showScreen runs.
        container.setId(R.id.container);
        activity.setContentView(container);

        DefaultScreenManager screens = new DefaultScreenManager(activity);
        screens.showScreen(Constants.Screens.QR_SCREEN);
        Host.runUntil(() -> Host.screen(activity) instanceof DefaultCodeScanFragment);
        assertTrue(activity.findViewById(R.id.cameraPreview).isShown());
        // No book has been scanned yet, so the current-book label stays hidden while the preview
        // shows.
        assertFalse(activity.findViewById(R.id.scanner_current_book).isShown());
        String notFound = activity.getString(R.string.error_page_not_found);
        // Host.scan waits until the latest toast is the page-not-found text.
        Host.scan("12345678901234567", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));

        // Both presses return true. The first only shows the back notification toast and leaves
        // the activity running; the second finishes it.
        assertTrue(screens.processBackButton());
        assertEquals(activity.getString(R.string.back_notification), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(screens.processBackButton());
        assertTrue(activity.isFinishing());
    }
}
