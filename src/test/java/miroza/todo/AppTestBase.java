package miroza.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import miroza.todo.todoly.TodolyApi;
import miroza.todo.todoly.TodolyAuthenticate;
import miroza.todo.todoly.pro.TodolyTodoToday;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.TodolyServer;

/**
 * Runs the app in Robolectric against the Todo.ly stand-in (stubs/TodolyServer.java), which is
 * started afresh from stubs/seed.txt for every test. Background tasks run in line; idle() then
 * delivers their results on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String USER = "demo@example.com";
	protected static final String PASSWORD = "demo";

	private static int Port = 0;
	protected static TodolyServer Server;

	protected ActivityController<TodolyTodoToday> mController;
	protected TodolyTodoToday mMain;
	private ShadowActivity.IntentForResult mRequest;

	@Before
	public void startServer() throws IOException {
		Server = new TodolyServer(Port, Paths.get("stubs/seed.txt"));
		if (Port == 0) {
			Port = Server.getPort();
			System.setProperty("todoly.apiurl", "http://127.0.0.1:" + Port + "/api/");
		}
		// a new process: none of the app's static state is left
		TodoToday.mTaskList = null;
		TodolyApi.getInstance().reset();
		TaskAdapter.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		Server.stop();
	}

	protected static void idle() {
		// Advances the main looper's clock by 100 ms, so work posted with a short delay runs too,
		// not only work due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected TodolyTodoToday launch() {
		// setup() drives create, start, post-create, resume and visible, as a real launch would.
		mController = Robolectric.buildActivity(TodolyTodoToday.class).setup();
		mMain = mController.get();
		idle();
		return mMain;
	}

	/** Starts the activity the main screen asked for, as the system would */
	protected <T extends Activity> T startNextActivity(Activity from, Class<T> cls) {
		// Fails if the main screen started a different activity. mRequest is kept so
		// returnResult() can answer this request.
		mRequest = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), mRequest.intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, mRequest.intent).setup().get();
		idle();
		return activity;
	}

	/** Hands a finished activity's result back to the main screen */
	protected void returnResult(Activity finished) {
		// Fails unless the activity called finish(). mRequest must come from the preceding
		// startNextActivity().
		assertTrue(finished.isFinishing());
		shadowOf(mMain).receiveResult(mRequest.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Signs in from the sign-in screen and returns its activity, finished or not */
	protected TodolyAuthenticate signIn(String user, String password) {
		// The main screen must already have asked for the sign-in screen, or the class check
		// fails.
		TodolyAuthenticate auth = startNextActivity(mMain, TodolyAuthenticate.class);
		((EditText) auth.findViewById(miroza.todo.todoly.R.id.todoly_username)).setText(user);
		((EditText) auth.findViewById(miroza.todo.todoly.R.id.todoly_password)).setText(password);
		auth.findViewById(R.id.button).performClick();
		idle();
		return auth;
	}

	/** First launch, Next on the welcome dialog, sign in with the seed's account: the list is fetched */
	protected TodolyTodoToday launchSignedIn() {
		launch();
		// The first launch shows the welcome dialog. Its positive button, Next, asks for the
		// sign-in screen.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		returnResult(signIn(USER, PASSWORD));
		return mMain;
	}

	/** The shown row of the task list whose task has this name, or null */
	protected View rowOf(String name) {
		ListView list = mMain.getListView();
		// Lays the list out on a 480 by 4000 area so its rows exist as child views. Only rows that
		// fit are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row must have a taskname view, or this throws.
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.taskname);
			if (name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Long-presses the task's row and picks an action of its context menu; false if the menu lacks it */
	protected boolean contextAction(String name, int itemId) {
		// Throws if no row shows the task. The context menu appears as an alert whose list items
		// are the MenuItems.
		rowOf(name).performLongClick();
		idle();
		ListView items = latestAlert().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				items.performItemClick(null, i, i);
				idle();
				return true;
			}
		}
		// Dismissed so the next latestAlert() does not find this menu.
		latestAlert().dismiss();
		return false;
	}

	/** The stand-in's items of the seed's account, checked ones too */
	protected static JSONArray serverItems() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("todoly.apiurl") + "items.json").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((USER + ":" + PASSWORD).getBytes()));
		try (InputStream in = c.getInputStream()) {
			return new JSONArray(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The stand-in's item with this content, or null */
	protected static JSONObject serverItem(String content) throws Exception {
		JSONArray items = serverItems();
		for (int i = 0; i < items.length(); i++) {
			// Returns the first item whose Content matches exactly.
			if (content.equals(items.getJSONObject(i).getString("Content"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	protected static TaskList taskList() {
		return TodoToday.mTaskList;
	}

	protected static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The texts shown on screen below v */
	protected static List<String> shownTexts(View v) {
		List<String> texts = new ArrayList<String>();
		// Only this view's own visibility is checked, unlike isShown(). A GONE or INVISIBLE view
		// drops its whole subtree.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					texts.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
				}
			}
		}
		return texts;
	}
}
