package com.quarevel.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.si.dreamland.utils.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;
import bookserver.SoundCloudServer;

/**
 * The host's part of a run: the device's network and the server stand-in.
 */
public class Host {

    public static final File DATA = new File("stubs/server/data");

    /**
     * Robolectric's default networks have no type name: this puts a connected, named Wi-Fi network
     * and a named, disconnected mobile one in their place.
     */
    public static void connectWifi(Context context) {
        setNetworks(context, true, 0);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
    }

    /** A named Wi-Fi network, connected or not, and a named mobile one of this subtype, 0 for none. */
    public static void setNetworks(Context context, boolean wifi, int mobileSubtype) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, mobileSubtype, "MOBILE", mobileSubtype != 0));
    }

    private static NetworkInfo network(int type, int subtype, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /**
     * Starts the book server at the app's address (api-host.example, port 80, pointed at this
     * machine by stubs/hosts); once started it serves the whole run.
     */
    public static void startServer() throws Exception {
        try {
            BookServer.start(DATA, new File("target/server"), 80);
            SoundCloudServer.start(DATA, new File("target/soundcloud/server.p12"), 443);
        } catch (BindException alreadyServing) {
            // started by an earlier test class
        }
    }

    /**
     * The device's media player plays what the app gives it: each SoundCloud track's stream, as
     * the app asks for it, lasts 30 s.
     */
    public static void registerMedia() throws Exception {
        JSONObject tracks = new JSONObject(new String(Files.readAllBytes(new File(DATA, "soundcloud.json").toPath()),
                StandardCharsets.UTF_8));
        for (Iterator<String> urls = tracks.keys(); urls.hasNext(); ) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.soundcloud.com/tracks/"
                            + tracks.getLong(urls.next()) + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"),
                    new ShadowMediaPlayer.MediaInfo(30000, 0));
        }
    }

    /** A back camera with a torch, as the device's. */
    public static void addCamera(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    /**
     * Starts the app as its host does: the server, a connected Wi-Fi network, a camera, the
     * permissions that a user grants, then StartActivity, whose sync runs until the first screen
     * shows in its container.
     */
    public static ActivityController<com.quarevel.bookshelf.activity.StartActivity> startApp() throws Exception {
        return startApp(true);
    }

    public static ActivityController<com.quarevel.bookshelf.activity.StartActivity> startApp(boolean grantCamera)
            throws Exception {
        return startApp(com.quarevel.bookshelf.activity.StartActivity.class, grantCamera);
    }

    /** The same for another app's start screen built on the framework's. */
    public static <T extends com.si.dreamland.activity.SplashActivity> ActivityController<T> startApp(Class<T> start,
            boolean grantCamera) throws Exception {
        startServer();
        registerMedia();
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.setInitialized(false); // a new process: no settings, no current book yet
        com.si.dreamland.utils.BooksManager.getInstance().setLastBook(null);
        connectWifi(app);
        addCamera(app);
        CameraFrames.reset();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        if (grantCamera) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        final ActivityController<T> controller = Robolectric.buildActivity(start).setup();
        runUntil(() -> screen(controller.get()) != null);
        return controller;
    }

    /**
     * Holds a printed code before the camera: its frames go to the scanner until the condition
     * holds (a code is taken only after the scanner's pause of 2 s since the last one).
     */
    public static void scan(final String code, final BooleanSupplier condition) {
        runUntil(() -> {
            CameraFrames.post(code);
            return condition.getAsBoolean();
        });
    }

    /** The screen that shows in the host's container. */
    public static android.support.v4.app.Fragment screen(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(com.si.dreamland.R.id.container);
    }

    /** Lets the main looper run, with the app's worker threads, until the condition holds (60 s at most). */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen's texts and the last toast, and saves a PNG of it under target/screens. */
    public static File showScreen(Activity activity, String name) throws IOException {
        System.out.println("== " + activity.getClass().getSimpleName() + " " + visibleTexts(activity));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved: " + png.getAbsolutePath());
        return png;
    }
}
