package miroza.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import miroza.todo.todoly.TodolyApi;
import miroza.todo.todoly.TodolyAuthenticate;

import org.junit.Test;

public class SignInAndListTest extends AppTestBase {

	@Test
	public void goodAccountReturnsToTheFetchedList() {
		launchSignedIn();
		// DOWNLOADED marks a list fetched from the server, as opposed to the RESTORED state of the
		// restart test.
		assertEquals(TaskList.State.DOWNLOADED, TodoToday.mTaskList.getState());
		assertTrue(rowOf("Prepare the report") != null);
		// Once the list has arrived, the loading indicator is gone and the new-task entry row is
		// visible.
		assertEquals(View.GONE, mMain.findViewById(R.id.loading).getVisibility());
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.newtaskLayout).getVisibility());
	}

	@Test
	public void wrongOrEmptyAccountShowsErrorAndStays() {
		launch();
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A wrong password leaves the sign-in screen open, with the server's refusal shown in an
		// error dialog.
		TodolyAuthenticate auth = signIn(USER, "wrong");
		assertFalse(auth.isFinishing());
		List<String> texts = shownTexts(latestAlert().getWindow().getDecorView());
		assertTrue(texts.contains("Unable to authenticate with Todo.ly. Username or password incorrect"));
		latestAlert().dismiss();

		((TextView) auth.findViewById(miroza.todo.todoly.R.id.todoly_username)).setText("");
		((TextView) auth.findViewById(miroza.todo.todoly.R.id.todoly_password)).setText("");
		// Empty credentials are refused as well: the screen stays, a dialog is up, and the API is
		// never initialised.
		auth.findViewById(miroza.todo.todoly.R.id.button).performClick();
		idle();
		assertFalse(auth.isFinishing());
		assertTrue(latestAlert().isShowing());
		assertFalse(TodolyApi.getInstance().isInitialized());
	}

	@Test
	public void listShowsOpenItemsSortedWithProjectPriorityAndDue() {
		launchSignedIn();
		List<String> names = new ArrayList<String>();
		// Iterating mTaskList yields only the tasks currently on display, in display order.
		for (Task t : TodoToday.mTaskList) {
			names.add(t.getName());
		}
		// due by priority, then undated, then due later; checked items and collapsed children left out
		assertEquals(Arrays.asList("Prepare the report", "Send the invoices", "Water the plants",
				"Plan the offsite", "Read a book", "Call the plumber"), names);

		View row = rowOf("Prepare the report");
		assertEquals("Work", ((TextView) row.findViewById(R.id.tasksummary)).getText().toString());
		assertEquals("Today", ((TextView) row.findViewById(R.id.taskdue)).getText().toString());
		assertEquals(mMain.getResources().getColor(R.color.color_priority_1),
				((ColorDrawable) row.findViewById(R.id.taskpriority).getBackground()).getColor());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tasknote).getVisibility());
		// A date two days back shows in the default locale's "E, d MMM yyyy" form, unlike the
		// "Today" label used above.
		Date overdue = new Date(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(new SimpleDateFormat("E, d MMM yyyy").format(overdue),
				((TextView) rowOf("Send the invoices").findViewById(R.id.taskdue)).getText().toString());
		// the project shared by Alice marks its tasks as group tasks
		assertEquals(View.VISIBLE, rowOf("Plan the offsite").findViewById(R.id.taskgroup).getVisibility());
	}

	@Test
	public void refreshFetchesAgain() throws Exception {
		launchSignedIn();
		TodolyApi.getInstance().addTask(TodolyApi.getInstance().createTaskObject("Fetched later"));
		// The item exists only on the server until the refresh button fetches the list again.
		assertNull(rowOf("Fetched later"));
		mMain.findViewById(R.id.refresh_button).performClick();
		idle();
		assertTrue(rowOf("Fetched later") != null);
	}

	@Test
	public void tapShowsAndHidesDetailsAndExpanderShowsChildren() {
		launchSignedIn();
		View row = rowOf("Prepare the report");
		// Each tap toggles the details panel. The first row of the note table holds the task's
		// note text.
		row.performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.moredetails).getVisibility());
		TableLayout note = (TableLayout) row.findViewById(R.id.detail_note_content);
		assertEquals("Figures are in the shared folder", ((TextView) note.getChildAt(0)).getText().toString());
		row.performClick();
		assertEquals(View.GONE, row.findViewById(R.id.moredetails).getVisibility());

		// The expander toggles the parent's children in and out of the visible list.
		assertNull(rowOf("Collect the figures"));
		rowOf("Prepare the report").findViewById(R.id.taskexpander).performClick();
		assertTrue(rowOf("Collect the figures") != null);
		rowOf("Prepare the report").findViewById(R.id.taskexpander).performClick();
		assertNull(rowOf("Collect the figures"));
	}

	@Test
	public void listAndProjectsAreRestoredAfterRestart() {
		launchSignedIn();
		// The activity is destroyed and the server stopped, so the next launch cannot fetch
		// anything. Whatever it shows has to come from the app's files.
		mController.pause().stop().destroy();
		Server.stop();
		// a new process: nothing of the last run but the app's files
		TodoToday.mTaskList = null;
		TodolyApi.getInstance().reset();

		launch();
		assertEquals(TaskList.State.RESTORED, TodoToday.mTaskList.getState());
		assertTrue(rowOf("Prepare the report") != null);
		// All six tasks and the project names come back from the saved files.
		assertEquals(6, TodoToday.mTaskList.size());
		assertTrue(Arrays.asList(TodolyApi.getInstance().getTaskGroupArray()).contains("Garden"));
	}
}
