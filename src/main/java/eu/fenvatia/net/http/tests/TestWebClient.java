/*
 * Downloads one HTTPS page with default settings and prints its body.
 */
package eu.fenvatia.net.http.tests;

import eu.fenvatia.net.http.WebClient;

public class TestWebClient
{
	public static void main(String[] args) throws Exception 
	{
		try(WebClient wc = new WebClient())
		{
			System.out.println(wc.downloadString("https://www.testhost.example"));
		}
		
	}
}
