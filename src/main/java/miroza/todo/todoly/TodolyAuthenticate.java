package miroza.todo.todoly;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import miroza.todo.AuthenticationActivity;
import miroza.todo.TaskApi;
import miroza.todo.TaskApiException;

public class TodolyAuthenticate extends AuthenticationActivity {

	private TaskApi mTaskApi = TodolyApi.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content of this view is dependent upon which API it is presenting
		setContentView(R.layout.authtodolyapi);
		
		// Set the correct app name and logo
		setTitle(R.string.app_name);
		
		TextView textView = (TextView)findViewById(R.id.authapi_help); 
		MovementMethod m = textView.getMovementMethod(); 
		// Installs a link movement method unless one is already set, so links in the help text
		// respond to taps.
		if ((m == null) || !(m instanceof LinkMovementMethod)) { 
			textView.setMovementMethod(LinkMovementMethod.getInstance()); 
		} 

		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden before the background check starts.
				hideSoftKeyboard(v);
				new AsyncAuthenticateAction().execute();
			}
		});
	}

	protected class AsyncAuthenticateAction extends AsyncAuthenticate {
		protected AsyncAuthenticateAction() {
			super();
		}

		@Override
		protected TaskApiException doInBackground(Void... params) {
			TaskApiException exc = null;
			String username = ((EditText) findViewById(R.id.todoly_username))
					.getText().toString();
			String password = ((EditText) findViewById(R.id.todoly_password))
					.getText().toString();
			
			try {
				((TodolyApi) mTaskApi).setToken(null);
				boolean authOk = ((TodolyApi) mTaskApi).todolyIsAuthenticated(username, password);
				if (!authOk) {
					throw new TaskApiException("Unable to authenticate with Todo.ly. Username or password incorrect");
				}
			} catch (TaskApiException e) {
				exc = e;
			} 

			// Null on success; otherwise the request's exception or the rejected-login exception.
			return exc;
		}
	}
}
