/*
 * Calls an AS host over HTTP and returns the response body as a string. Parameters arrive as JSON
 * or as PowerShellASParameters and select the endpoint: status or download for an existing rest
 * id, function exec, or job exec. If none applies, the bare host URL is used. With no host URL
 * given, the URL and an API key are resolved from the local environment for the named instance.
 * The request is a POST when a JSON payload or extra parameters exist, otherwise a GET.
 */
package eu.fenvatia.elo.ix.helperplugins.clients;

import byps.RemoteException;

import com.google.gson.Gson;

import eu.fenvatia.elo.ix.helperplugins.Tools;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASConfig;
import eu.fenvatia.elo.ix.helperplugins.structures.powershellas.PowerShellASParameters;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerShellASHostClient {
	
	private static Logger log = LoggerFactory.getLogger(PowerShellASHostClient.class);

	public String executeRequest(String args) throws IOException {
		PowerShellASParameters param = PowerShellASParameters.fromJson(args);
		
		return executeRequest(param);
	}
	public String executeRequest(PowerShellASParameters param) throws IOException {
		String res = "";
		String hostUrl = param.getHostURL(); 
		String hostInstance = param.getHostInstance();
		String apiKey = null;
		// New random values are generated on every call and supplied below as basic credentials.
		String userName = UUID.randomUUID().toString();
		String password = UUID.randomUUID().toString();

		// determine the path if the host url provided is empty - assume there is a AS host instance running on the current host
		if (hostUrl == null || hostUrl.length() == 0) {
			PowerShellASConfig config = PowerShellASConfig.fromEnvironment(hostInstance);
			hostUrl = config.getHostUrl();
			apiKey = config.getApiKey();
		}
		
		// Also reached when the environment lookup yields no URL, which gives the same error in
		// both cases.
		if (hostUrl == null || hostUrl.length() == 0) {
			throw new RemoteException("Cannot resolve host URL. AS host is offline on this host. If not present on this host you must provide a host URL"); 
		}
		
		String completeUrl = hostUrl;
		if (!completeUrl.endsWith("/")) {
			completeUrl += "/";
		}
		
		HashMap<String, String> queryString = new HashMap<String, String>();
		
		// A rest id takes priority over a function name, which takes priority over a job name. For
		// example, parameters holding both a rest id and a function name only query status.
		if (!Tools.isEmptyString(param.getRestId())) { // check for existing rest id - check status of job / download file
			if (Tools.isEmptyString(param.getFileName())) {
				completeUrl += "function/status";
			} else {
				completeUrl += "function/download";
				queryString.put("filename", param.getFileName());
			}
			// The rest id is sent for both status and download; download also needs the file name.
			queryString.put("restid", param.getRestId());
		} else if (!Tools.isEmptyString(param.getFunctionName())) { // execute function
			completeUrl += "function/exec";
			queryString.put("functionname", param.getFunctionName());
			
			if (!Tools.isEmptyString(param.getCommand())) {
				queryString.put("command", param.getCommand());
			}
			
			// The flag is only added when true, so its value is always "1".
			if (param.isAsync()) {
				queryString.put("async", param.isAsync() ? "1" : "0");
			}
		} else if (!Tools.isEmptyString(param.getJobName())) {
			completeUrl += "job/exec";
			queryString.put("jobname", param.getJobName());
		}
		
		
		if (log.isInfoEnabled()) {
			log.info("AS-Host-Url: " + completeUrl);
		}

		// A JSON payload, even an empty one, or a non-empty parameter map selects POST.
		// getParameters() must not return null here.
		boolean usePost = param.getJsonPayload() != null || param.getParameters().size() > 0;
		CredentialsProvider provider = new BasicCredentialsProvider();
		 provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
		
		
		try {
			URIBuilder builder = new URIBuilder(completeUrl);
			
			for (Map.Entry<String, String> entry : queryString.entrySet()) {
				builder.addParameter(entry.getKey(), entry.getValue());
			}
			
			try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultCredentialsProvider(provider).build()) {
			
				HttpUriRequest request = usePost ? new HttpPost(builder.build()) : new HttpGet(builder.build());
				
				// The API key header is present only when the key came from the environment
				// lookup.
				if (apiKey != null) {
					request.setHeader("X-API-Key", apiKey);
				}
				

				if (param.isSendTicket()) {
					request.addHeader("X-ELO-TicketId", param.getEloTicketId());
				}
				
				if (request instanceof HttpPost) {
					HttpPost httpPost = (HttpPost) request;
					// A non-empty JSON payload is sent as the raw body. Otherwise, including an
					// empty payload, the parameter map is serialized by Gson into a single
					// multipart text part named JSONPayload.
					if (param.getJsonPayload() != null && param.getJsonPayload().length() > 0) {
						StringEntity entity = new StringEntity(param.getJsonPayload(), "UTF-8");
						httpPost.setEntity(entity);
						httpPost.setHeader("Accept", "application/json");
						httpPost.setHeader("Content-type", "application/json");
					} else {
						MultipartEntityBuilder eb = MultipartEntityBuilder.create();
						Gson gson = new Gson();
						eb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			    	    eb.addTextBody("JSONPayload", gson.toJson(param.getParameters()), ContentType.APPLICATION_JSON);
			    	    HttpEntity entity = eb.build();
			    	    httpPost.setEntity(entity);
					}
				}
		    	    

				try (CloseableHttpResponse resp = httpclient.execute(request)) {
					int statusCode = resp.getStatusLine().getStatusCode();
					
					// Only 401 becomes an error. Every other status, including other 4xx and 5xx
					// codes, returns its body as the result.
					if (statusCode == 401) {
						throw new RemoteException("The AS host refused the request: status " + statusCode);
					} else {
						HttpEntity re = resp.getEntity();
						String responseString = EntityUtils.toString(re, "UTF-8");
						res = responseString;
					}
				}
			} catch (IOException ioException) {
				throw ioException;
			}
		} catch (URISyntaxException uri) {
			// Invalid base URLs and query parameters that cannot be encoded surface here, wrapped
			// with the original cause.
			throw new RemoteException("Invalid AS host URL: " + uri.getMessage(), uri);
		}
		return res;
	}
}
