package miroza.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import miroza.todo.todoly.TodolyApi;
import miroza.todo.todoly.TodolyAuthenticate;
import miroza.todo.todoly.pro.TodolyTodoToday;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

public class MainMenuTest extends AppTestBase {

	/**
	 * Reads back the object serialized into the app-private file tasklistCache. After log out or
	 * exit, the tests expect an empty string there instead of a list.
	 */
	private static Object cachedList(Context context) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput("tasklistCache"))) {
			return in.readObject();
		}
	}

	@Test
	public void aboutDialogAndLinksToSiteHelpAndFeedback() {
		launchSignedIn();
		shadowOf(mMain).clickMenuItem(R.id.about);
		AlertDialog about = latestAlert();
		// The about dialog's message, its second visible text, begins with the welcome text.
		assertTrue(shownTexts(about.getWindow().getDecorView()).get(1).startsWith(mMain.getString(R.string.welcome)));
		assertEquals("Close", about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		int[] items = { R.id.gotourl, R.id.help, R.id.feedback };
		int[] urls = { R.string.siteurl, R.string.helpurl, R.string.feedbackurl };
		// items[i] and urls[i] pair up: each menu item must start an ACTION_VIEW intent whose data
		// is the matching URL string.
		for (int i = 0; i < items.length; i++) {
			shadowOf(mMain).clickMenuItem(items[i]);
			Intent view = shadowOf(mMain).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(mMain.getString(urls[i]), view.getDataString());
		}
	}

	@Test
	public void logOutClearsAccountCacheAndWidgetAndShowsSignIn() throws Exception {
		launchSignedIn();
		// The widget preferences are filled after sign-in, so the later check that they are empty
		// shows that log out cleared them.
		assertFalse(mMain.getSharedPreferences("Widget", Context.MODE_PRIVATE).getAll().isEmpty());
		shadowOf(mMain).clickMenuItem(R.id.logout);
		idle();

		assertFalse(mMain.getSharedPreferences("Settings", Context.MODE_PRIVATE).contains("username"));
		assertFalse(TodolyApi.getInstance().isInitialized());
		assertEquals("", cachedList(mMain));
		assertTrue(mMain.getSharedPreferences("Widget", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(0, taskList().size());
		// startNextActivity asserts that the next activity requested is the sign-in screen.
		startNextActivity(mMain, TodolyAuthenticate.class);
	}

	@Test
	public void exitClearsCacheAndTheNextStartFetchesAfresh() throws Exception {
		launchSignedIn();
		// The task is added on the server through the API and never reaches the displayed list.
		// Only a fresh fetch can show it.
		TodolyApi.getInstance().addTask(TodolyApi.getInstance().createTaskObject("Added meanwhile"));
		shadowOf(mMain).clickMenuItem(R.id.exit);
		assertTrue(mMain.isFinishing());
		assertEquals("", cachedList(mMain));
		// The next launch builds a new activity. With the cache emptied by exit, the list has to
		// be DOWNLOADED rather than RESTORED.
		mController.pause().stop().destroy();

		launch();
		assertEquals(TaskList.State.DOWNLOADED, taskList().getState());
		assertNotNull(rowOf("Added meanwhile"));
	}

	@Test
	public void widgetShowsTheFirstFourTasksAndOpensTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Before any sign-in there is no list, so the first widget row shows the empty-day text.
		TaskWidgetProvider.UpdateService service = Robolectric.buildIntentService(TaskWidgetProvider.UpdateService.class).create().get();
		View widget = service.buildUpdate(service, new Intent()).apply(app, new FrameLayout(app));
		assertEquals("Nothing to do today", ((TextView) widget.findViewById(R.id.taskname1)).getText().toString());

		launchSignedIn();
		// A single widget id is enough for onUpdate to schedule its repeating alarm. The alarm's
		// PendingIntent carries the intent that is fed to the service below.
		new TaskWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { 7 });
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(TaskWidgetProvider.UPDATE_RATE, alarm.interval);
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TaskWidgetProvider.UpdateService.class.getName(), update.getComponent().getClassName());

		// onHandleIntent runs directly on the test thread. buildUpdate then yields RemoteViews,
		// which are applied to a FrameLayout parent so their views can be inspected.
		service.onHandleIntent(update);
		widget = service.buildUpdate(service, update).apply(app, new FrameLayout(app));
		int[] names = { R.id.taskname1, R.id.taskname2, R.id.taskname3, R.id.taskname4 };
		ArrayList<String> shown = new ArrayList<String>();
		for (int id : names) {
			shown.add(((TextView) widget.findViewById(id)).getText().toString());
		}
		// These are the first four entries of the signed-in list, in the list's own order.
		assertEquals(Arrays.asList("Prepare the report", "Send the invoices", "Water the plants", "Plan the offsite"), shown);
		// The first two rows' colour bars come from priorities 1 and 3, so each row's colour
		// follows its task's priority.
		assertEquals(app.getResources().getColor(R.color.color_priority_1),
				((ColorDrawable) widget.findViewById(R.id.taskpriority1).getBackground()).getColor());
		assertEquals(app.getResources().getColor(R.color.color_priority_3),
				((ColorDrawable) widget.findViewById(R.id.taskpriority2).getBackground()).getColor());

		// The click on the widget's root fires its PendingIntent, which the application context
		// records as an activity start.
		widget.findViewById(R.id.taskwidget).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TodolyTodoToday.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void spokenTextIsAppendedToTheEntry() {
		launchSignedIn();
		// no speech recogniser installed: no speak button
		assertEquals(View.GONE, mMain.findViewById(R.id.btn_speak_task).getVisibility());

		// A resolvable recogniser is registered before a second launch, because the speak button's
		// visibility is decided when the activity is created.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech.example";
		recognizer.activityInfo.name = "Recognizer";
		shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		launch();
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.btn_speak_task).getVisibility());
		EditText entry = (EditText) mMain.findViewById(R.id.newtask);
		entry.setText("Buy");
		mMain.findViewById(R.id.btn_speak_task).performClick();
		ShadowActivity.IntentForResult speech = shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());

		// There is one recognition result, "stamps". The expected "Buy stamps " shows the word
		// placed after a space and followed by one.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("stamps")));
		shadowOf(mMain).receiveResult(speech.intent, android.app.Activity.RESULT_OK, result);
		assertEquals("Buy stamps ", entry.getText().toString());
	}
}
