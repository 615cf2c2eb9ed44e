/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms:play-services-base),
 * which Maven Central does not serve. The stand-in's services are always present: connect() reports
 * the connection to the callbacks at once. Only the members that the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play services, where connect() returns at once and reports later, connect() here calls
 * every onConnected(null) before it returns; the context and the failure listener are dropped, so
 * onConnectionFailed is never called.
 */
public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public static final class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>(mCallbacks);
            return new GoogleApiClient() {
                private boolean mConnected;

                @Override
                public void connect() {
                    if (!mConnected) {
                        mConnected = true;
                        for (ConnectionCallbacks c : callbacks) {
                            c.onConnected(null);
                        }
                    }
                }

                @Override
                public void disconnect() {
                    mConnected = false;
                }
            };
        }
    }
}
