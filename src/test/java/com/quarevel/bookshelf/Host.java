package com.quarevel.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import bookserver.BookServer;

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
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE",
                NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    private static NetworkInfo network(int type, String name, NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detail, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /**
     * Starts the book server at the app's address (api-host.example, port 80, pointed at this
     * machine by stubs/hosts); once started it serves the whole run.
     */
    public static void startServer() throws IOException {
        try {
            BookServer.start(DATA, new File("target/server"), 80);
        } catch (BindException alreadyServing) {
            // started by an earlier test class
        }
    }
}
