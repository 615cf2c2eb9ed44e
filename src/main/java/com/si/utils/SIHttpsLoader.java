package com.si.utils;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Loads a request over HTTPS with HTTP Basic credentials.
 */
public class SIHttpsLoader {

	/**
	 * A null login sends no credentials; a timeout of zero or less keeps the client's own.
	 */
	public static HttpResponse secureLoadData(HttpUriRequest request, String login, String password,
			int timeoutMs) throws Exception {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (login != null) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(login, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
		if (timeoutMs > 0) {
			builder.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build());
		}
		return builder.build().execute(request);
	}
}
