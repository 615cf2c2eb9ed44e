package com.quarevel.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.quarevel.bookshelf.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start run (README): the app started as its host starts it. With -Dscan=CODE, the code is
 * held before the camera until a screen opens. The screen that shows is printed and saved as a PNG
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraFrames.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        StartActivity start = Host.startApp().get();
        String code = System.getProperty("scan");
        if (code == null || code.isEmpty()) {
            Host.showScreen(start, "start");
            return;
        }
        Fragment scanner = Host.screen(start);
        Host.scan(code, () -> Host.screen(start) != scanner || ShadowToast.getTextOfLatestToast() != null
                || shadowOf(start).peekNextStartedActivity() != null || start.isFinishing());
        Intent started = shadowOf(start).getNextStartedActivity();
        if (started == null) {
            Host.runUntil(() -> true);
            Host.showScreen(start, "scan-" + code.replaceAll("\\W", "_"));
            return;
        }
        System.out.println("== started " + started);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        Host.runUntil(() -> true);
        Host.showScreen(next.get(), "scan-" + code.replaceAll("\\W", "_"));
    }
}
