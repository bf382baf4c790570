/*
 * Fetches or posts text over HTTP with the Apache HttpClient, returning the body as one string
 * only on status 200 and null otherwise. Each call builds its own DefaultHttpClient and shuts its
 * connection manager down before returning, so no connection is reused between calls. I/O and
 * protocol exceptions end in a null result rather than reaching the caller.
 */
package com.garvarex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class zHTTP {
	public static String GetText(String url)
	{
		return GetText(url, 0);
	}
	
	/**
	 * A timeoutms of 0 leaves the client defaults in place; any other value sets both the connect
	 * timeout and the socket read timeout to that many milliseconds.
	 */
	public static String GetText(String url, int timeoutms)
	{
		String retval = null;
		HttpResponse hresponse = null;
		BufferedReader br = null;
		String line = null;
		String output = "";
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (timeoutms != 0)
		{
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutms);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutms);
		}
        try {
			HttpGet getRequest = new HttpGet(url);
			hresponse = httpClient.execute(getRequest);
			 
			if (hresponse.getStatusLine().getStatusCode() == 200) {
				 
				br = new BufferedReader(new InputStreamReader(
			                        (hresponse.getEntity().getContent())));
		 
				// readLine drops line terminators, so a multi-line body comes back with its lines
				// joined end to end.
				while ((line = br.readLine()) != null) {
					output = output + line;
				}
				retval = output;
			}
		 
			getRequest.releaseConnection();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
        
        httpClient.getConnectionManager().shutdown();
        
		return (retval);
	}
	/**
	 * The credentials apply to any host, port and realm through AuthScope.ANY; unlike the other
	 * GetText, failures here print a stack trace.
	 */
	public static String GetText(String url, String username, String password)
	{
		String retval = null;
		HttpResponse hresponse = null;
		BufferedReader br = null;
		String line = null;
		String output = "";
		
		HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                    return true;
            }
		};
		
		// create a trust manager that does not validate certificate chains
	        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                @Override
				public void checkClientTrusted(X509Certificate[] certs, String authType) {
				}
				@Override
				public void checkServerTrusted(X509Certificate[] certs, String authType) {
				}
        }
        };
		DefaultHttpClient httpClient_orig = new DefaultHttpClient();
		DefaultHttpClient httpClient = null;
		try {
				SSLContext sc = SSLContext.getInstance("TLS");
	            sc.init(null, trustAllCerts, new java.security.SecureRandom());
	            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	            HttpsURLConnection.setDefaultHostnameVerifier(hv);
	            SSLSocketFactory ssf = new SSLSocketFactory(sc);
	            ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	            ClientConnectionManager ccm = httpClient_orig.getConnectionManager();
	            SchemeRegistry sr = ccm.getSchemeRegistry();
	            sr.register(new Scheme("https", ssf, 443));
	            // The new client shares the first client's connection manager and parameters, so
	            // the https scheme registered above applies to it.
	            httpClient = new DefaultHttpClient(ccm, httpClient_orig.getParams());
		} catch (Exception e) {
		}

        try {
			HttpGet getRequest = new HttpGet(url);
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
			hresponse = httpClient.execute(getRequest);
			int statuscode = hresponse.getStatusLine().getStatusCode();
			if (statuscode == 200) {
				 
				br = new BufferedReader(new InputStreamReader(
			                        (hresponse.getEntity().getContent())));
		 
				while ((line = br.readLine()) != null) {
					output = output + line;
				}
				retval = output;
			}
		 
			getRequest.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        httpClient.getConnectionManager().shutdown();
        
		return (retval);
	}
	
	/**
	 * Sends content as a JSON body and retries on any non-200 status, up to five attempts in all,
	 * printing each failed status with a timestamp.
	 */
	public static String PostText(String url, String content)
	{
		String retval = null;
		HttpResponse hresponse = null;
		BufferedReader br = null;
		String line = null;
		String output = "";
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
			HttpPost postRequest = new HttpPost(url);
			StringEntity entity = new StringEntity(content);
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			postRequest.setEntity(entity);

			int maxretry = 5;
			int retrycount = maxretry;
			// retrycount counts down from 5, so after the fifth non-200 response the loop ends
			// with retval still null; an I/O exception leaves the loop at once without retrying.
			while (retrycount > 0) {
				hresponse = httpClient.execute(postRequest);
				if (hresponse.getStatusLine().getStatusCode() == 200) {
					 
					br = new BufferedReader(new InputStreamReader(
				                        (hresponse.getEntity().getContent())));
			 
					while ((line = br.readLine()) != null) {
						output = output + line;
					}
					retval = output;
					// On success the loop exits here, and the manager shutdown below closes the
					// connection.
					break;
				}
				else
				{
					retrycount--;
					// maxretry - retrycount is the number of failed attempts so far, 1 after the
					// first.
					System.out.printf("%s : HTTP Response: %d [Retry %d]\n", zTime.GetString(), hresponse.getStatusLine().getStatusCode(), maxretry - retrycount);
				}
		 
				postRequest.releaseConnection();
			}
		} catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
        
        httpClient.getConnectionManager().shutdown();
        
		return (retval);
	}
}
