/*
 * Provides the shared HTTP plumbing and default behaviour for a task-service client, which a
 * subclass completes by implementing createTaskObject. Each do*Request helper builds a GET, PUT,
 * POST or DELETE and can attach a UTF-8 form or string body. It then calls setHttpRequestHeader
 * and hands the request to doHttpRequest, which runs it on the client from getHttpClient and
 * returns the whole response body as text. The JSON helpers sit on doGetRequest and choose a
 * result from the body's first character. The remaining hooks and list getters do nothing or
 * return empty results unless a subclass overrides them.
 */
package miroza.todo;

import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
	Represents a task management system to interface with
**/
abstract public class TaskApi implements ITaskServiceApi
{
	protected static final String TAG = "api"; // Logging tag for this class

	/**
	 * Static, so one slot is shared by this class and every subclass.
	 */
	protected static TaskApi instance = null;

	// Request methods
	protected StringBuffer doGetRequest(String url) throws TaskApiException
	{
		HttpGet httpReq = new HttpGet(url);
		// Called before execution so that anything an override adds is already on the request when
		// doHttpRequest sends it.
		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}
	
	protected StringBuffer doPutRequest(String url) throws TaskApiException
	{
		HttpPut httpReq = new HttpPut(url);
		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doPutRequest(String url, List<NameValuePair> formparams) throws TaskApiException
	{
		HttpPut httpReq = new HttpPut(url);

		// A null list sends the PUT with no entity at all rather than an empty form.
		if (formparams != null) {
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			httpReq.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this only satisfies the
			// checked exception.
			throw new TaskApiException(e);
		}
		}

		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doPutRequest(String url, String body) throws TaskApiException
	{
		HttpPut httpReq = new HttpPut(url);

		if (body != null) {
		try {
			httpReq.setEntity(new StringEntity(body, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new TaskApiException(e);
		}
		}
		
		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doDeleteRequest(String url) throws TaskApiException
	{
		HttpDelete httpReq = new HttpDelete(url);
		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doPostRequest(String url) throws TaskApiException
	{
		HttpPost httpReq = new HttpPost(url);
		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doPostRequest(String url, String body) throws TaskApiException
	{
		HttpPost httpReq = new HttpPost(url);

		if (body != null) {
		try {
			httpReq.setEntity(new StringEntity(body, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new TaskApiException(e);
		}
		}

		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	protected StringBuffer doPostRequest(String url, List<NameValuePair> formparams) throws TaskApiException
	{
		HttpPost httpReq = new HttpPost(url);

		if (formparams != null) {
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");
			httpReq.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new TaskApiException(e);
		}
		}

		setHttpRequestHeader(httpReq);
		return doHttpRequest(httpReq);
	}

	/**
	 * Empty by default; every do*Request helper calls it just before doHttpRequest.
	 */
	protected void setHttpRequestHeader(HttpRequestBase httpReq) throws TaskApiException
	{
	}

	// Execute a Http request and return the response as a StringBuffer
	protected StringBuffer doHttpRequest(HttpRequestBase httpReq) throws TaskApiException
	{
		// By default getHttpClient builds a new client, so each request gets its own.
		HttpClient httpclient = getHttpClient();

		HttpEntity entity = null;
		try {
			// Execute request
			HttpResponse response = httpclient.execute(httpReq);

			// Get response body
			entity = response.getEntity();

			// The body is read in full before the status is checked so that an error response's
			// text can go into the exception message.
			StringBuffer responseBody = new StringBuffer();
			if (entity != null) {
			InputStreamReader responseBodyStream = new InputStreamReader(entity.getContent(), "UTF-8");
			char buffer[] = new char[8192];
			while (true) {
				int read = responseBodyStream.read(buffer);
				// read returns -1 at end of stream; any other count, up to the 8192-char buffer
				// size, is appended as is.
				if (read == -1) break;
				responseBody.append(buffer, 0, read);
			}
			}

			// Check response code and return response body
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new TaskApiException(response.getStatusLine().toString() + "\n" + responseBody.toString());
            }

			return responseBody;
		} catch (ClientProtocolException e) {
			// Unwraps the protocol exception to its cause when one exists, so the message names
			// the underlying problem.
			throw new TaskApiException(e.getCause() != null ? e.getCause() : e);
		} catch (IOException e) {
			throw new TaskApiException(e);
		} finally {
			// Runs whether the read succeeded, the status check threw or I/O failed, releasing the
			// entity; an error here is swallowed so it cannot replace the real result or
			// exception.
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					// Ignore exception
				}
			}
		}
	}

	protected HttpClient getHttpClient()
	{
		return new DefaultHttpClient();
	}

	protected HttpClient getTrustedHttpsClient()
	{
		try 
		{
    			// A KeyStore must be loaded before use; loading from null creates it empty.
    			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
       			SSLSocketFactory sf = new TrustedSSLSocketFactory(trustStore);
 
        		HttpParams params = new BasicHttpParams();
        		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        		HttpProtocolParams.setContentCharset(params, "UTF-8");
        		// 30000 ms is a 30-second limit on establishing a connection; no socket read
        		// timeout is set.
        		HttpConnectionParams.setConnectionTimeout(params, 30000);

	      		SchemeRegistry registry = new SchemeRegistry();
        		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        		// Plain sockets serve http on port 80, while https on 443 goes through the custom
        		// factory.
        		registry.register(new Scheme("https", sf, 443));
                
        		// A thread-safe manager lets the returned client serve requests from several
        		// threads at once.
        		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
                
			return new DefaultHttpClient(ccm, params);
		} 
		catch(Exception e) 
		{
			// Any setup failure falls back to a default client, so callers never see an exception
			// from this method.
			return new DefaultHttpClient();
		}

	}

	public class TrustedSSLSocketFactory extends SSLSocketFactory
	{
        	/**
        	 * Each factory gets its own TLS context; getInstance can throw
        	 * NoSuchAlgorithmException, which the constructor therefore declares.
        	 */
        	SSLContext sslContext = SSLContext.getInstance("TLS");
 
       		public TrustedSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
           		super(truststore);
 
        		// Null key managers, trust managers and random source make the context use the
        		// platform defaults.
        		sslContext.init(null, null, null);
    		}
 
    		@Override
    		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException
		{
			// Layers TLS over an already-connected socket, then checks the host name with the
			// inherited verifier, which throws IOException on a mismatch so the socket is not
			// returned.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}
 
    		@Override
    		public Socket createSocket() throws IOException
		{
        		// Unconnected socket, also built from sslContext rather than the superclass's
        		// context.
        		return sslContext.getSocketFactory().createSocket();
    		}
	}


	// Return the result of a HTTP GET fetch as a JSONObject
	protected JSONObject doJSONObjectGetRequest(String url) throws TaskApiException
	{
		try {
			// Get the results of the http request, and convert to JSONObject
			StringBuffer sb = doGetRequest(url);
			// Dispatch on the first character: '{' parses as an object, 'n' (such as a literal
			// null body) gives null, other text is raised as an error carrying the body, and an
			// empty body gives an empty object. Leading whitespace counts as other text.
			if (sb.length() > 0 && sb.charAt(0) == '{')
				return new JSONObject(sb.toString());
			else if (sb.length() > 0 && sb.charAt(0) == 'n')
				return null;
			else if (sb.length() > 0)
				throw new TaskApiException(sb.toString());
			else
				return new JSONObject();
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	// Return the result of a HTTP GET fetch as a JSONArray
	protected JSONArray doJSONArrayGetRequest(String url) throws TaskApiException
	{
		try {
			// Get the results of the http request, and convert to JSONArray
			StringBuffer sb = doGetRequest(url);
			// Same first-character rule as the object version, keyed on '['; an empty body yields
			// an empty array.
			if (sb.length() > 0 && sb.charAt(0) == '[')
				return new JSONArray(sb.toString());
			else if (sb.length() > 0 && sb.charAt(0) == 'n')
				return null;
			else if (sb.length() > 0)
				throw new TaskApiException(sb.toString());
			else
				return new JSONArray();
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	public boolean isUndoable()
	{
		// Defaults to no undo support, matching the empty undo below.
		return false;
	}

	public void undo() throws TaskApiException
	{
	}

	// Get MD5 hash
	public String md5(String string)
	{
		byte[] hash;

		try {
			// A null string throws NullPointerException here; only the two checked exceptions
			// become a null return.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < hash.length; i++)
			hex.append(Integer.toHexString((0xFF & hash[i]) | 0x100).substring(1, 3));

		return hex.toString();
	}

	protected void onUpdateSettings(SharedPreferences prefs)
	{
	}


	// Return a sorted string array
	protected String[] getSortedArray(ListCache list)
	{
		// A null list yields an empty array, never null.
		if (list == null)
			return new String[0];

		List<String> result = new ArrayList<String>(list.values());

		// Natural String order is case-sensitive: "Zeta" sorts before "alpha".
		Collections.sort(result);

		return result.toArray(new String[] {});
	}

	protected String[] getSortedArray(Collection<String> list)
	{
		if (list == null)
			return new String[0];

		List<String> result = new ArrayList<String>(list);

		Collections.sort(result);

		return result.toArray(new String[] {});
	}

	// Return the list of task groups
	public String[] getTaskGroupArray()
	{
		// Empty unless a subclass overrides it, as with the contexts and tags getters.
		return new String[0];
	}

	// Return list of contexts
	public String[] getContextsArray()
	{
		return new String[0];
	}

	// Return list of tags
	public String[] getTagsArray()
	{
		return new String[0];
	}

	public static final String HtmlDecode(String html)
	{
		// Parses markup and entities and keeps only the text, e.g. "a &amp; <b>b</b>" becomes "a &
		// b".
		return Html.fromHtml(html).toString();
	}

	public static final String HtmlEncode(String string)
	{
		// Escapes characters such as <, > and & as entities.
		return TextUtils.htmlEncode(string);
	}

	// Factory method to create task object
	abstract public Task createTaskObject(String taskName) throws TaskApiException;

	/**
	 * Protected, so only subclasses and classes in this package can construct it.
	 */
	protected TaskApi()
	{
	}
}
