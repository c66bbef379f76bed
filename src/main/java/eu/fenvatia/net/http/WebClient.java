/*
 * Sends one HTTP GET or POST built from a base URL and a parameter map, with optional basic or NT
 * credentials, and returns the open response body. Each execute call builds a new client. When
 * acceptAllCertificates is set, those clients share one lazily built SSL context and connection
 * pool owned by this instance, which close() releases. A non-200 status closes the client and
 * throws. Otherwise the returned WebClientResponse owns the client and stream, and the caller must
 * close it.
 */
package eu.fenvatia.net.http;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient implements AutoCloseable
{
	protected static Logger log = LoggerFactory.getLogger(WebClient.class);
		
	private NetworkCredential credentials = null;
	/**
	 * The key "+" is not a parameter: its value is appended to the URL as a path segment. Every
	 * other entry becomes a query or form field.
	 */
	private HashMap<String,String> parameters = new HashMap<String,String>();

	private boolean acceptAllCertificates = false;
	private PoolingHttpClientConnectionManager connManager = null;
	private SSLContext sslContext = null;

	/**
	 * Does nothing unless acceptAllCertificates is set. It then builds the SSL context and pool
	 * once each and keeps them, so only a null field, as after close(), causes a rebuild.
	 */
	private void ensureSslContextAndConnectionManager() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException
	{
		if(!acceptAllCertificates)
			return;

		if(sslContext==null)
		{
			// A null key store with a strategy that always returns true makes the context accept
			// any server certificate chain.
			sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
			    // Trust all certs
			    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
			    {
			        return true;
			    }
			}).build();
		}
		if(connManager==null)
		{
			// Disablign Hostname Verifier!
			HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
			// This verifier accepts any host name, so the certificate's names are not compared
			// with the requested host.
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
	 
			final Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
			.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", sslSocketFactory).build();
	 
			connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		}		
	}
		
	/**
	 * True only when credentials are set and the user name is non-null and non-empty. A password
	 * or domain on its own does not count.
	 */
	public boolean hasCredentials()
	{
		boolean ret = false;
		if(credentials!=null)
		{
			if(credentials.getUserName()!=null)
			{
				if(credentials.getUserName().length()>0) ret=true;
			}
		}
		return ret;
	}
	
	public NetworkCredential getCredentials() {
		return credentials;
	}
	public void setCredentials(NetworkCredential credentials) {
		this.credentials = credentials;
	}
	
	public WebClientResponse execute(String baseURL) throws Exception
	{
		return execute(baseURL, "GET");
	}
	
	public WebClientResponse execute(String baseURL, String method) throws Exception
	{
		ensureSslContextAndConnectionManager();
		
		String compiledURL = baseURL;
		
		ArrayList<NameValuePair> qparams = new ArrayList<NameValuePair>();
	
		// Compile parameters...
		for(Map.Entry<String,String> entry : parameters.entrySet())
		{
			if(entry.getKey().compareToIgnoreCase("+")==0)
			{
				if(!compiledURL.endsWith("/"))
					compiledURL += "/";
				compiledURL += entry.getValue();
			}
			else
			{
				qparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}			
		
	    CredentialsProvider credentialsProvider = null;
		if(hasCredentials())
		{
		    credentialsProvider = new BasicCredentialsProvider();
		    Credentials credential = null;
		    // A non-empty domain selects NT credentials with no workstation. A null or empty
		    // domain falls back to plain user name and password.
		    if(credentials.getDomain()!=null)
		    {
		    	if(credentials.getDomain().length()>0)
		    		credential = new NTCredentials(credentials.getUserName(), credentials.getPassword(), null, credentials.getDomain());
		    }
		    
		    if(credential==null)
		    	credential = new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword());
		    		    
		    credentialsProvider.setCredentials(AuthScope.ANY,credential);
		}

		// In accept-all mode the client uses this instance's pool. Marking the pool shared keeps
		// closing the per-call client from shutting it down for later calls.
		HttpClientBuilder b = HttpClientBuilder.create().useSystemProperties();
		if(acceptAllCertificates)
		{
			b.setConnectionManager(connManager);
			b.setConnectionManagerShared(true);
			b.setSSLContext(sslContext);
		}
		CloseableHttpClient httpClient = b.build();
		HttpUriRequest request = null;

		// Create local HTTP context
		HttpClientContext localContext = HttpClientContext.create();
		localContext.setCredentialsProvider(credentialsProvider);
		
		if(method.compareToIgnoreCase("GET")==0)
		{
			// An empty parameter list gives an empty string, and then no "?" is appended.
			String queryString = URLEncodedUtils.format(qparams, "UTF-8");
			if(queryString!=null)
				if(queryString.length()>0)
					compiledURL += "?" + queryString;
			
			request = new HttpGet(compiledURL);
			if(log.isInfoEnabled()) log.info("Sending data service request to URL: " + compiledURL);
			
		}
		else if(method.compareToIgnoreCase("POST")==0)
		{
			// POST sends the non-"+" parameters as a URL-encoded form body instead of in the URL.
			request = new HttpPost(compiledURL);
			((HttpPost)request).setEntity(new UrlEncodedFormEntity(qparams));
		}
		
		HttpResponse response;
		try
		{
			response = httpClient.execute(request, localContext);
		}
		catch(Exception ex)
		{
			// A transport failure closes the client here, since no response object exists yet to
			// take ownership of it.
			httpClient.close();
			throw ex;
		}
		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();

		// Only 200 counts as success. Any other code, other 2xx included, logs the full body,
		// closes the client and throws.
		if(response.getStatusLine().getStatusCode()!=200)
		{
			String resp = EntityUtils.toString(entity, "UTF-8");
			
			if(log.isErrorEnabled()) log.error("Error reading data service " + compiledURL + " --> Status code " + response.getStatusLine().getStatusCode());
			if(log.isErrorEnabled()) log.error("Http-Response: " + resp);
			httpClient.close();

			throw new Exception("Error reading data service " + compiledURL + " --> Status code " + response.getStatusLine().getStatusCode()); 	
		}

		return new WebClientResponse(httpClient, is);
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * try-with-resources closes the response, and with it the stream and per-call client, after
	 * the body is read as UTF-8.
	 */
	public String downloadString(String url) throws Exception
	{
		try (WebClientResponse wcr = execute(url))
		{
			return wcr.readToString();
		}		
	}

	@Override
	public void close() throws Exception
	{
		// Releases only the pool and keeps the SSL context. Nulling the field lets the next
		// accept-all execute build a new pool.
		if(connManager!=null)
		{
			connManager.close();
			connManager = null;
		}
	}

	public boolean isAcceptAllCertificates() {
		return acceptAllCertificates;
	}

	public void setAcceptAllCertificates(boolean acceptAllCertificates) {
		this.acceptAllCertificates = acceptAllCertificates;
	}
}
