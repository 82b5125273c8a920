package miroza.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the app's activities other than the task list: the error dialog and
 * the soft keyboard handling they share with TodoToday.
 */
public abstract class ActivityBase extends Activity {

	/**
	 * The dialog cannot be cancelled with Back or an outside touch. The Okay button has no
	 * listener, so pressing it only closes the dialog.
	 */
	protected void showErrorMessageDialog(String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(false).setPositiveButton(R.string.okay, null)
			.setIcon(R.drawable.icon).setTitle(R.string.error).setMessage(msg);
		alt_bld.create().show();
	}

	protected void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the view's window token is used, so any view attached to the current window will
		// do.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
