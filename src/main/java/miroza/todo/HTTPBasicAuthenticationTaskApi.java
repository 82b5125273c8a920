/*
 * Holds a username and password and turns them into an HTTP Basic Authorization header for each
 * request passed to setHttpRequestHeader; reset clears both, and isInitialized is true only once
 * both are non-null.
 */
package miroza.todo;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * A TaskApi that makes HTTP requests using basic authentication.
 * 
 */
public abstract class HTTPBasicAuthenticationTaskApi extends TaskApi {
	protected String mUsername = null;
	protected String mPassword = null;

	@Override
	protected void setHttpRequestHeader(HttpRequestBase httpReq) {
		// A null username or password is concatenated as the text null, giving a header such as
		// null:null.
		String credential = mUsername + ":" + mPassword;
		// getBytes uses the platform default charset.
		String encodedCredential = Base64.encodeBytes(credential.getBytes());
		httpReq.addHeader("Authorization", "Basic " + encodedCredential);
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	@Override
	public void reset() {
		mUsername = null;
		mPassword = null;
	}

	@Override
	public boolean isInitialized() {
		if (mUsername == null || mPassword == null) {
			return false;
		} else
			return true;
	}
}
