package com.si.googleservices;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * addApiParams runs once, when the helper first builds its client. Later callbacks then follow
 * each connection event.
 */
public interface IGoogleAPIContributor {
	/**
	 * Implement this method to add your specific API to be managed.
	 * @param apiClientBuilder
	 */
	void addApiParams(GoogleApiClient.Builder apiClientBuilder);

	/**
	 * Manager calls this method when Google API successfully connects with Google services.
	 * @param apiClient
	 */
	void onAPIConnected(GoogleApiClient apiClient, Activity activity);

	/**
	 * Called when connection with Google API is lost.
	 */
	void onDisconnect();
}
