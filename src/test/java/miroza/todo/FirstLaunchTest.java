/*
 * Covers what a first start with no saved account shows: the welcome dialog's message and its Next
 * button leading into sign-in. It also checks that a due filter chosen on the settings screen is
 * applied when the main screen comes back to the foreground. Each test starts from the fresh
 * server and cleared static state that AppTestBase provides.
 */
package miroza.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstLaunchTest extends AppTestBase {

	@Test
	public void welcomeDialogNextOpensSignIn() {
		launch();
		AlertDialog welcome = latestAlert();
		assertTrue(welcome.isShowing());
		List<String> texts = shownTexts(welcome.getWindow().getDecorView());
		// This is the second visible text in view order, the one after the dialog's title.
		String message = texts.get(1);
		for (int id : new int[] { R.string.welcome, R.string.promote, R.string.attribution, R.string.copyright }) {
			assertTrue(message.contains(mMain.getString(id)));
		}
		assertEquals("Next", welcome.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// refresh before signing in: the list is still fetched once signed in
		mMain.findViewById(R.id.refresh_button).performClick();
		// The refresh runs with no account set. The check below shows that this does not stop the
		// list from being fetched after sign-in.
		idle();
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(welcome.isShowing());
		returnResult(signIn(USER, PASSWORD));
		assertTrue(rowOf("Read a book") != null);
	}

	@Test
	public void filterChangedInSettingsIsAppliedOnResume() {
		launchSignedIn();
		assertTrue(rowOf("Read a book") != null);

		shadowOf(mMain).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// The main screen is paused and stopped as it would be under the settings screen. The
		// later restart, start and resume then reach onResume, where the preferences are read
		// again.
		mController.pause().stop();
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		ListPreference filter = (ListPreference) settings.findPreference("filterDuePref");
		assertEquals("Due tasks", filter.getEntries()[1]);
		// Index 1 is the value behind the "Due tasks" entry checked above.
		filter.setValue(filter.getEntryValues()[1].toString());
		settings.finish();
		mController.restart().start().resume();
		idle();

		// undated and not yet due tasks are filtered out, due and overdue ones stay
		assertEquals(null, rowOf("Read a book"));
		assertEquals(null, rowOf("Call the plumber"));
		assertTrue(rowOf("Send the invoices") != null);
		// size() counts only the tasks that passed the filter, not the whole fetched list.
		assertEquals(3, TodoToday.mTaskList.size());
	}
}
