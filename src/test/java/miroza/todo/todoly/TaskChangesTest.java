/*
 * Drives each way the app changes tasks and checks the result on both sides: the item stored by
 * the server, read through serverItem, and the row on screen, read through rowOf. The paths
 * covered are quick add and its helper buttons, the add and edit screens, and the long-press
 * menu's complete, postpone, reprocess, delete, note and subtask actions. Activities opened for a
 * result are started with startNextActivity and answered with returnResult, which idles afterwards
 * so the background work and list update are done before anything is asserted. The last test stops
 * the server mid-test to show how failures are undone.
 */
package miroza.todo.todoly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import miroza.todo.AppTestBase;
import miroza.todo.ListCache;
import miroza.todo.Task;
import miroza.todo.TaskChangeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TaskChangesTest extends AppTestBase {

	/**
	 * Formats a date the given number of days ahead as two-digit day, English short month and
	 * two-digit year, the form in which the server's DueDate values are compared.
	 */
	private static String dueIn(int days) {
		return new SimpleDateFormat("dd MMM yy", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	private EditText entry() {
		return (EditText) mMain.findViewById(R.id.newtask);
	}

	/**
	 * Opens the helper's pick list and clicks the entry whose text equals item. If no entry
	 * matches, nothing is picked and the entry text is left unchanged.
	 */
	private void pickHelper(int buttonId, String item) {
		mMain.findViewById(buttonId).performClick();
		ListView items = latestAlert().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
			}
		}
		idle();
	}

	@Test
	public void quickAddSendsPriorityProjectAndDate() throws Exception {
		launchSignedIn();
		// !1 sets the priority, +Home matches project 102, and "tomorrow" sets the due date. All
		// three are stripped, leaving "Buy milk" as the content.
		entry().setText("Buy milk !1 +Home tomorrow");
		mMain.findViewById(R.id.return_button).performClick();
		idle();

		JSONObject item = serverItem("Buy milk");
		assertEquals(1, item.getInt("Priority"));
		assertEquals(102, item.getInt("ProjectId"));
		assertEquals(dueIn(1), item.getString("DueDate"));
		// A successful add clears the entry field.
		assertEquals("", entry().getText().toString());
		View row = rowOf("Buy milk");
		assertEquals("Home", ((TextView) row.findViewById(R.id.tasksummary)).getText().toString());
	}

	@Test
	public void helperButtonsAppendTokensAndEnterSubmits() throws Exception {
		launchSignedIn();
		int before = serverItems().length();
		// With an empty entry, the return button sends nothing, so the server's item count stays
		// the same.
		mMain.findViewById(R.id.return_button).performClick();
		idle();
		assertEquals(before, serverItems().length());

		entry().setText("Plan trip");
		pickHelper(R.id.btn_priority_helper, "2 (medium)");
		pickHelper(R.id.btn_date_helper, "Friday");
		pickHelper(R.id.btn_project_helper, "Work");
		// Each helper appends its token and a space, in the order the helpers were picked.
		assertEquals("Plan trip !2 ^Friday +Work ", entry().getText().toString());
		// The Enter key submits the entry just as the return button does.
		entry().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();

		JSONObject item = serverItem("Plan trip");
		assertEquals(2, item.getInt("Priority"));
		assertEquals(101, item.getInt("ProjectId"));
		// The server's date string is parsed back; getDay 5 is Friday, and it must lie in the
		// future.
		Date friday = TodolyApi.parseDateFromString(item.getString("DueDate"));
		assertEquals(5, friday.getDay());
		assertTrue(friday.after(new Date()));
	}

	@Test
	public void addTaskFormSavesAndCancelAddsNothing() throws Exception {
		launchSignedIn();
		int before = serverItems().length();
		shadowOf(mMain).clickMenuItem(R.id.add);
		TodolyAddTask add = startNextActivity(mMain, TodolyAddTask.class);
		assertEquals("New task", ((TextView) add.findViewById(R.id.label_title)).getText().toString());
		// Cancel finishes the add screen without a task, and the count check confirms nothing
		// reached the server.
		add.findViewById(R.id.button_cancel).performClick();
		returnResult(add);
		assertEquals(before, serverItems().length());

		shadowOf(mMain).clickMenuItem(R.id.add);
		add = startNextActivity(mMain, TodolyAddTask.class);
		((EditText) add.findViewById(R.id.edit_taskname)).setText("Water the lawn");
		add.findViewById(R.id.button_save).performClick();
		returnResult(add);
		assertNotNull(serverItem("Water the lawn"));
		assertNotNull(rowOf("Water the lawn"));
	}

	@Test
	public void editSavesNameDueDateProjectAndPriority() throws Exception {
		launchSignedIn();
		// contextAction is true only when the long-press menu offered the edit action.
		assertTrue(contextAction("Call the plumber", R.id.edittask));
		TodolyEditTask edit = startNextActivity(mMain, TodolyEditTask.class);
		((EditText) edit.findViewById(R.id.edit_taskname)).setText("Call the electrician");
		// This click ends with an empty DueDate on the server, as asserted below.
		edit.findViewById(R.id.edit_duedateset).performClick();
		Spinner project = (Spinner) edit.findViewById(R.id.edit_taskgroup);
		for (int i = 0; i < project.getCount(); i++) {
			if ("Work".equals(project.getItemAtPosition(i))) {
				project.setSelection(i);
			}
		}
		((Spinner) edit.findViewById(R.id.edit_priority)).setSelection(0);
		// Spinner position n stands for priority n + 1: position 0 gives 1 here, and position 3
		// gives 4 in the next test.
		edit.findViewById(R.id.button_save).performClick();
		returnResult(edit);

		JSONObject item = serverItem("Call the electrician");
		assertEquals("", item.getString("DueDate"));
		assertEquals(101, item.getInt("ProjectId"));
		assertEquals(1, item.getInt("Priority"));
		assertNotNull(rowOf("Call the electrician"));
	}

	@Test
	public void editSendsOnlyTheChangedFieldsAndRefusesAnEmptyName() throws Exception {
		launchSignedIn();
		contextAction("Call the plumber", R.id.edittask);
		TodolyEditTask edit = startNextActivity(mMain, TodolyEditTask.class);
		((Spinner) edit.findViewById(R.id.edit_priority)).setSelection(3);
		edit.findViewById(R.id.button_save).performClick();
		// The edit screen returns a TaskChangeSet marking which fields changed. Only the priority
		// is marked, so the name, date and project are not sent.
		TaskChangeSet changes = (TaskChangeSet) shadowOf(edit).getResultIntent().getSerializableExtra("CHANGESET");
		assertTrue(changes.isUpdatePriority());
		assertFalse(changes.isUpdateName() || changes.isUpdateDueDate() || changes.isUpdateTaskGroup());
		returnResult(edit);
		JSONObject item = serverItem("Call the plumber");
		assertEquals(4, item.getInt("Priority"));
		// The untouched due date is still the seed's, one day ahead.
		assertEquals(dueIn(1), item.getString("DueDate"));

		contextAction("Call the plumber", R.id.edittask);
		edit = startNextActivity(mMain, TodolyEditTask.class);
		((EditText) edit.findViewById(R.id.edit_taskname)).setText("");
		((Spinner) edit.findViewById(R.id.edit_priority)).setSelection(0);
		// With an empty name, save is refused: the screen stays open, an error dialog is shown,
		// and the server item keeps its old name.
		edit.findViewById(R.id.button_save).performClick();
		idle();
		assertFalse(edit.isFinishing());
		assertTrue(shownTexts(latestAlert().getWindow().getDecorView()).contains("Task name is empty"));
		assertNotNull(serverItem("Call the plumber"));

		// the name put back, the priority chosen before the refusal is still sent
		latestAlert().dismiss();
		((EditText) edit.findViewById(R.id.edit_taskname)).setText("Call the plumber");
		// The same screen is saved again; the priority picked before the refusal is still part of
		// the changes.
		edit.findViewById(R.id.button_save).performClick();
		returnResult(edit);
		assertEquals(1, serverItem("Call the plumber").getInt("Priority"));
	}

	@Test
	public void editMenuRefreshReloadsProjects() {
		launchSignedIn();
		contextAction("Call the plumber", R.id.edittask);
		TodolyEditTask edit = startNextActivity(mMain, TodolyEditTask.class);
		// The old cache object is kept so that identity can show the refresh replaced it rather
		// than updating it in place.
		ListCache projects = TodolyApi.CachedProjects;
		shadowOf(edit).clickMenuItem(R.id.refresh);
		idle();
		assertTrue(projects != TodolyApi.CachedProjects);
		assertEquals("Garden", TodolyApi.CachedProjects.get("103"));
		// the screen starts again with the reloaded lists
		assertTrue(edit.isFinishing());
		// The edit screen finishes and starts itself again so that its spinners are filled from
		// the reloaded projects.
		assertEquals(TodolyEditTask.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void completePostponeReprocessAndDelete() throws Exception {
		launchSignedIn();
		// Completing a task sets Checked on the server and removes its row.
		contextAction("Water the plants", R.id.complete);
		assertTrue(serverItem("Water the plants").getBoolean("Checked"));
		assertNull(rowOf("Water the plants"));

		// postpone is only for due tasks
		contextAction("Call the plumber", R.id.postponse);
		assertEquals(dueIn(1), serverItem("Call the plumber").getString("DueDate"));
		contextAction("Send the invoices", R.id.postponse);
		assertEquals(dueIn(1), serverItem("Send the invoices").getString("DueDate"));
		assertFalse(taskList().getTaskById("4").isDue());

		// Reprocess clears both the project and the due date, on the server and in the row.
		contextAction("Prepare the report", R.id.reprocess);
		JSONObject item = serverItem("Prepare the report");
		assertTrue(item.isNull("ProjectId"));
		assertEquals("", item.getString("DueDate"));
		assertEquals("", ((TextView) rowOf("Prepare the report").findViewById(R.id.taskdue)).getText().toString());

		// Delete asks for confirmation first. No leaves the item in place; Yes removes it from the
		// server and from the list.
		contextAction("Read a book", R.id.deletetask);
		AlertDialog confirm = latestAlert();
		assertEquals("No", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull(serverItem("Read a book"));
		contextAction("Read a book", R.id.deletetask);
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(serverItem("Read a book"));
		assertNull(rowOf("Read a book"));
	}

	@Test
	public void noteOnlyForProAccountsIsSavedAndShown() throws Exception {
		launchSignedIn();
		// The note action is missing for an account that is not a pro account. After the account
		// is marked pro on the server, a menu refresh makes the action appear.
		assertFalse(contextAction("Read a book", R.id.addnote));

		Server.setProUser(USER, true);
		shadowOf(mMain).clickMenuItem(R.id.refresh);
		idle();
		assertTrue(contextAction("Read a book", R.id.addnote));
		Dialog note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.body)).setText("Chapters 1 & 2");
		note.findViewById(R.id.button_save).performClick();
		idle();

		// The server stores the ampersand escaped, while the row shows it as typed.
		assertEquals("Chapters 1 &amp; 2", serverItem("Read a book").getString("Notes"));
		View row = rowOf("Read a book");
		row.performClick();
		TableLayout notes = (TableLayout) row.findViewById(R.id.detail_note_content);
		assertEquals("Chapters 1 & 2", ((TextView) notes.getChildAt(0)).getText().toString());

		// a long note in Russian comes back unchanged with the list
		String letter = String.join(" ", Collections.nCopies(1000, "Купить молоко и хлеб."));
		contextAction("Read a book", R.id.addnote);
		note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.body)).setText(letter);
		note.findViewById(R.id.button_save).performClick();
		// The refresh comes straight after save with no idle between them; task 7 is the "Read a
		// book" item.
		shadowOf(mMain).clickMenuItem(R.id.refresh);
		idle();
		assertEquals(letter, taskList().getTaskById("7").getNotes().iterator().next().getText());

		// logged out while the note is still being saved
		contextAction("Read a book", R.id.addnote);
		note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.body)).setText("Chapter 3");
		note.findViewById(R.id.button_save).performClick();
		// Log out follows the save with no idle between them, yet the note still reaches the
		// server.
		shadowOf(mMain).clickMenuItem(R.id.logout);
		idle();
		assertEquals("Chapter 3", serverItem("Read a book").getString("Notes"));
	}

	@Test
	public void addSubtaskCreatesAChildShownUnderItsParent() throws Exception {
		launchSignedIn();
		contextAction("Read a book", R.id.addsubtask);
		TodolyAddTask add = startNextActivity(mMain, TodolyAddTask.class);
		((EditText) add.findViewById(R.id.edit_taskname)).setText("Chapter one");
		add.findViewById(R.id.button_save).performClick();
		returnResult(add);

		// The new item's ParentId is the id of the task it was added under, and it shows only once
		// that parent's expander is clicked.
		assertEquals(serverItem("Read a book").getInt("Id"), serverItem("Chapter one").getInt("ParentId"));
		rowOf("Read a book").findViewById(R.id.taskexpander).performClick();
		assertNotNull(rowOf("Chapter one"));
		Task child = taskList().getTaskById(String.valueOf(serverItem("Chapter one").getInt("Id")));
		assertSame(taskList().getTaskById("7"), child.getParent());
	}

	@Test
	public void refusedChangesLeaveTheListAsItWas() throws Exception {
		launchSignedIn();
		// deleted elsewhere: the server refuses to complete it, and the task stays
		TodolyApi.getInstance().deleteTask(taskList().getTaskById("6"));
		contextAction("Water the plants", R.id.complete);
		assertTrue(latestAlert().isShowing());
		assertNotNull(rowOf("Water the plants"));
		latestAlert().dismiss();

		// server gone: the quick-added task is taken back and its text restored
		Server.stop();
		// With the server stopped, quick add fails: the task is taken back out of the list, an
		// error dialog appears, and the typed text is put back in the entry.
		entry().setText("Buy bread");
		mMain.findViewById(R.id.return_button).performClick();
		idle();
		assertTrue(latestAlert().isShowing());
		assertEquals("Buy bread", entry().getText().toString());
		assertNull(rowOf("Buy bread"));
	}
}
