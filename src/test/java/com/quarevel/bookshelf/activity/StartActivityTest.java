/*
 * Starts the app through Host.startApp, which runs until a screen shows in the container. It then
 * checks three things: the screen is the code scanner, the sync left four supported books, and the
 * camera preview is shown.
 */
package com.quarevel.bookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarevel.bookshelf.Host;
import com.si.dreamland.R;
import com.si.dreamland.fragments.BooksListCodeScanFragment;
import com.si.dreamland.utils.BooksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: StartActivity syncs the books from the server and shows the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startSyncsTheBooksAndShowsTheScanner() throws Exception {
        // This startApp overload grants the camera permission, which the shown preview relies on.
        StartActivity activity = Host.startApp().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BooksListCodeScanFragment);
        assertEquals(4, BooksManager.getInstance().getSupportedBooks().size());
        assertTrue(activity.findViewById(R.id.cameraPreview).isShown());
    }
}
