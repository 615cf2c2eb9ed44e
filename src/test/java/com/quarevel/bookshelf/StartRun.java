package com.quarevel.bookshelf;

import com.quarevel.bookshelf.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (README): the app started as its host starts it; the screen that it shows is
 * printed and saved as a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        ActivityController<StartActivity> app = Host.startApp();
        Host.showScreen(app.get(), "start");
    }
}
