/*
 * Sends one authentication request to the MFA server described by MFAConfig and parses the JSON
 * reply into MFAAuthResult. The request is a GET to the configured server URL plus "auth". It
 * carries the user or device and the optional password, session id and IP address as query
 * parameters. Basic credentials are added when the config has a user name.
 */
package eu.fenvatia.elo.ix.helperplugins.clients;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.config.MFAConfig;
import eu.fenvatia.elo.ix.helperplugins.structures.MFAAuthResult;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class MFAServerClient {
	private MFAConfig config;

	
	public MFAServerClient(MFAConfig config) {
		this.config = config;
	}
	
	/**
	 * 
	 * @param userName Can be a username or device id if starting with 'mfa-'
	 */
	public MFAAuthResult authMFADeviceOrUser(String userName, String password, String sessionId, String ipAddress) throws URISyntaxException, IOException {
		CredentialsProvider provider = null;

		MFAAuthResult ret = null;
		
		// Credentials are set only when a service user name is configured; otherwise the client
		// sends none.
		if (this.config.getUserName() != null) {
			 provider = new BasicCredentialsProvider();
			 provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(this.config.getUserName(), this.config.getPassword()));
		}
		
		String url = this.config.getServerURL();
		// This ensures exactly one slash before "auth": a base ending in "mfa" becomes "mfa/auth",
		// and one ending in "mfa/" gives the same result.
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += "auth";
		URIBuilder builder = new URIBuilder(url);
		
        // The same limit of 60 seconds (60000 ms) applies to connecting, to obtaining a connection
        // from the pool and to waiting for data.
        int timeout = 60;
        
        RequestConfig config = RequestConfig.custom()
          .setConnectTimeout(timeout * 1000)
          .setConnectionRequestTimeout(timeout * 1000)
          .setSocketTimeout(timeout * 1000).build();
        
		try (CloseableHttpClient httpclient = provider != null ? HttpClientBuilder.create().setDefaultRequestConfig(config).setDefaultCredentialsProvider(provider).build() : HttpClientBuilder.create().setDefaultRequestConfig(config).build()) {	
			// Names starting with "mfa-" are sent as deviceid, and all others as username.
			if (userName.startsWith("mfa-")) {
				builder.addParameter("deviceid", userName);
			} else {
				builder.addParameter("username", userName);
			}
			
			// Null or empty optional values are left out rather than sent blank.
			if (password != null && password.length() > 0) {
				builder.addParameter("password", password);
			}
			
			if (sessionId != null && sessionId.length() > 0) {
				builder.addParameter("sessionid", sessionId);
			}
			
			if (ipAddress != null && ipAddress.length() > 0) {
				builder.addParameter("ipaddress", ipAddress);
			}
			
			
			HttpUriRequest request = new HttpGet(builder.build());
			
			try (CloseableHttpResponse resp = httpclient.execute(request)) {
				int statusCode = resp.getStatusLine().getStatusCode();
				
				// Only status 200 is parsed. Any other status becomes an IOException with the
				// code, such as "401 error". Both the client and the response are closed by
				// try-with-resources.
				if (statusCode == 200) {
					HttpEntity re = resp.getEntity();
					String responseString = EntityUtils.toString(re, "UTF-8");
					Gson gson = new Gson();
					ret = gson.fromJson(responseString, MFAAuthResult.class);
				} else {
					throw new IOException(statusCode + " error");
				}
			}
		}
		return ret;
	}

}
