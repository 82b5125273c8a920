package miroza.todo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * An AuthenticationActivity that is achieved entirely through the use of a
 * WebView (a widget that renders web content, including HTML and JavaScript).
 * Subclasses must implement how to obtain the authentication URL, but the rest
 * is not necessary (although further customization may be desired after calling
 * super.onCreate).
 * 
 */
public abstract class AuthenticationWebActivity extends AuthenticationActivity {
	WebView mEngine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authenticateweb);

		setTitle(R.string.app_name);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A press on the button is taken as completing the web login.
				setResult(RESULT_OK);
				finish();
			}
		});

		mEngine = (WebView) this.findViewById(R.id.web_engine);
		mEngine.setWebViewClient(initializeWebViewClient());
		mEngine.getSettings().setJavaScriptEnabled(true);
		setLayoutStyle(mEngine);
		mEngine.requestFocus(View.FOCUS_DOWN);
		// The URL is fetched in the background, and the page loads in onPostExecute once it
		// arrives.
		new AsyncLoadWebAuthenticationUrl().execute();

		final Activity activity = this;
		mEngine.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView engine, int progress) {
				activity.setTitle(getString(R.string.loading));
				// WebView progress runs from 0 to 100 but window progress from 0 to 10000, so 50
				// becomes 5000.
				activity.setProgress(progress * 100);

				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back moves through page history only while the WebView has focus. Otherwise it leaves
		// the screen.
		if (mEngine.isFocused() && mEngine.canGoBack()) {
			mEngine.goBack();
		} else {
			// The parent dismisses any dialog, sets RESULT_CANCELED and finishes. Cookies are
			// cleared and onCancel runs afterwards.
			super.onBackPressed();
			clearSessionCookies();
			onCancel();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Runs whenever the screen stops being visible, so the web login session is dropped each
		// time.
		clearSessionCookies();
		super.onStop();
	}

	protected void onCancel() {
		// do nothing (here to be optionally overridden)
	}

	@SuppressWarnings("deprecation")
	private void clearSessionCookies() {
		// Clear all the cookies so that they potentially don't persist to
		// another session
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
	}

	protected void setLayoutStyle(WebView engine) {
		// Here to be overridden in subclasses if necessary.
		engine.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	}

	protected WebViewClient initializeWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay inside this WebView instead of opening elsewhere.
				view.loadUrl(url);
				return false;
			}
		};
	}

	/**
	 * Called on a background thread. A thrown TaskApiException is shown as an error dialog and
	 * nothing loads.
	 */
	protected abstract String getWebAuthenticationUrl() throws TaskApiException;

	protected class AsyncLoadWebAuthenticationUrl extends AsyncTask<Void, Void, TaskApiException> {
		private String mUrl;

		@Override
		protected TaskApiException doInBackground(Void... params) {
			TaskApiException loadError = null;
			try {
				mUrl = getWebAuthenticationUrl();
			} catch (TaskApiException e) {
				// passed on as the result of the async task to be handled there
				loadError = e;
			}
			return loadError;
		}

		@Override
		protected void onPostExecute(TaskApiException originalEx) {
			if (originalEx != null) {
				// No page will load, so both progress indicators are hidden.
				getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
				showErrorMessageDialog(originalEx.getMessage());
			} else {
				mEngine.loadUrl(mUrl);
			}
		}
	}
}
