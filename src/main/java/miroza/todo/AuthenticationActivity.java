package miroza.todo;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * This the root of all Activities related to user authentication. It is so that
 * we can abstract out some behavior (such as warning the user when he backs out
 * during authentication). Subclasses should expect a result code of
 * {@code RESULT_OK} after successful authentication, or {@code RESULT_CANCELED}
 * (corresponding to the user backing out).
 * 
 */
public abstract class AuthenticationActivity extends ActivityBase {
	/**
	 * Null until an AsyncAuthenticate has started, which is why onBackPressed checks it.
	 */
	private ProgressDialog mLoadingDialog;

	@Override
	public void onBackPressed() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	protected abstract class AsyncAuthenticate extends AsyncTask<Void, Void, TaskApiException> {
		@Override
		protected void onPreExecute() {
			mLoadingDialog = ProgressDialog.show(AuthenticationActivity.this, "", getString(R.string.authenticating), true);
		}

		@Override
		protected void onPostExecute(TaskApiException result) {
			// Any failure to dismiss is ignored so the outcome below is still delivered.
			try {
				mLoadingDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}

			// A null result means authentication succeeded.
			if (result == null) {
				setResult(RESULT_OK);
				finish();
			} else {
				showErrorMessageDialog(result.getMessage());
			}
		}
	}
}
