/*
 * Holds the body stream and the HTTP client of one completed request, so both can be read and then
 * closed together.
 */
package eu.fenvatia.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.impl.client.CloseableHttpClient;

public class WebClientResponse implements AutoCloseable
{
	private InputStream responseStream;
	private CloseableHttpClient httpClient;
	
	public WebClientResponse(CloseableHttpClient httpClient, InputStream is)
	{
		this.httpClient = httpClient;
		responseStream = is;
	}
	
	public InputStream getResponseStream() {
		return responseStream;
	}
	public void setResponseStream(InputStream responseStream) {
		this.responseStream = responseStream;
	}
	public CloseableHttpClient getHttpClient() {
		return httpClient;
	}
	public void setHttpClient(CloseableHttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	/**
	 * Copies the stream in 32 KB chunks until read reports the end, then decodes all bytes as
	 * UTF-8. The stream stays open until close().
	 */
	public String readToString() throws IOException
	{
		byte buffer[] = new byte[32768];
		if(responseStream==null)
			throw new IllegalArgumentException("Invalid response stream (null or unavaible)");
		
		try(ByteArrayOutputStream bos = new ByteArrayOutputStream())
		{
			int read;
			while((read = responseStream.read(buffer))>0)
				bos.write(buffer, 0, read);
			
			return new String(bos.toByteArray(), "UTF-8");
		}
	}

	@Override
	public void close() throws Exception
	{
		if(responseStream!=null)
		{
			// IOExceptions are ignored so that a failed stream close still lets the client close.
			try { responseStream.close(); } catch(IOException e) { }
		}
		
		if(httpClient!=null)
		{
			try { httpClient.close(); } catch(IOException e) { }
		}
	}
}
