/*
 * Checks GoogleApiHelper through an activity's resume and pause: a registered module is asked for
 * API parameters when the client is built and told when it connects, with the client and the
 * activity. The Module records each callback in order, so the test compares event lists.
 */
package com.si.googleservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * GoogleApiHelper as an activity uses it: its modules get the connected client on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleApiHelperTest {

    /** A module of the caller's, as the Drive one would be. */
    private static class Module implements IGoogleAPIContributor {
        /**
         * Callback names in arrival order.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Last client and activity passed to onAPIConnected.
         */
        GoogleApiClient client;
        Activity activity;

        @Override
        public void addApiParams(GoogleApiClient.Builder apiClientBuilder) {
            events.add("addApiParams");
        }

        @Override
        public void onAPIConnected(GoogleApiClient apiClient, Activity activity) {
            events.add("connected");
            client = apiClient;
            this.activity = activity;
        }

        @Override
        public void onDisconnect() {
        }
    }

    @Test
    public void anEnabledHelperConnectsItsModulesOnEachResume() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleApiHelper helper = new GoogleApiHelper();
        Module module = new Module();
        helper.addAPIModule(module);
        // Added twice, yet each callback is recorded once per resume below.
        helper.addAPIModule(module);

        // not enabled: nothing is built
        helper.onResume(activity);
        assertEquals(new ArrayList<String>(), module.events);

        helper.enable(true);
        helper.onResume(activity);
        // Building the client asks the module for parameters once; connecting tells it once.
        assertEquals(List.of("addApiParams", "connected"), module.events);
        assertSame(activity, module.activity);
        GoogleApiClient client = module.client;

        // paused and resumed: the same client connects again
        helper.onPause();
        // No second addApiParams: the client from the first resume is reused and only connects
        // again.
        helper.onResume(activity);
        assertEquals(List.of("addApiParams", "connected", "connected"), module.events);
        assertSame(client, module.client);
    }
}
