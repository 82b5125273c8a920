package miroza.todo.todoly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;

import miroza.todo.ListCache;
import miroza.todo.SmartAddHelper;
import miroza.todo.Task;
import miroza.todo.TaskApiException;

import org.junit.Test;

/** The quick-add rules, as TodolyApi applies them to the entry */
public class SmartAddHelperTest {

	private static Task parse(String entry) throws TaskApiException {
		// Three fixed projects: ids 102 and 105 are the ones the priority and project test matches
		// against.
		ListCache projects = new ListCache();
		projects.put("0", "");
		projects.put("102", "Home");
		projects.put("105", "Garden Tools");
		TodolyApi.CachedProjects = projects;
		return TodolyApi.getInstance().createTaskObject(entry);
	}

	/**
	 * Returns midnight of the day offset days from now; the three-argument constructor drops the
	 * time of day.
	 */
	private static Date today(int offset) {
		Date now = new Date(System.currentTimeMillis() + offset * 86400000L);
		return new Date(now.getYear(), now.getMonth(), now.getDate());
	}

	@Test
	public void datesInTheTextBecomeTheDueDate() throws TaskApiException {
		Task task = parse("Pay rent 4 July");
		assertEquals("Pay rent", task.getName());
		// Month 6 is July. With no year in the text, the current year is used.
		assertEquals(new Date(new Date().getYear(), 6, 4), task.getDueDate());

		task = parse("Renew passport 4 September 2027");
		assertEquals("Renew passport", task.getName());
		// 127 is 2027 minus 1900, and month 8 is September.
		assertEquals(new Date(127, 8, 4), task.getDueDate());

		// English month names on a phone set to another language
		Locale locale = Locale.getDefault();
		// The locale is changed only for this one parse and restored in finally, so later tests
		// see the original default.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(new Date(127, 2, 4), parse("Renew passport 4 March 2027").getDueDate());
		} finally {
			Locale.setDefault(locale);
		}

		// an explicit date wins over a day word, which then stays in the name
		task = parse("Call Tom tomorrow 4 Sep 2027");
		assertEquals("Call Tom tomorrow", task.getName());
		assertEquals(new Date(127, 8, 4), task.getDueDate());

		// A caret-marked day word is read as the date and removed from the name.
		task = parse("Call Tom ^today");
		assertEquals("Call Tom", task.getName());
		assertEquals(today(0), task.getDueDate());
	}

	@Test
	public void weekdaysAreTheirNextOccurrence() throws TaskApiException {
		String[] days = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		// Day indexes 0 to 6 match Date.getDay, with Sunday as 0. Each due date is strictly after
		// today and at most seven days ahead, so naming today's weekday gives the same day next
		// week.
		for (int day = 0; day < 7; day++) {
			Task task = parse("Gym on " + days[day]);
			assertEquals("Gym", task.getName());
			assertEquals(day, task.getDueDate().getDay());
			assertTrue(task.getDueDate().after(today(0)) && !task.getDueDate().after(today(7)));
		}
		// A bare "fri" is not recognised, while "^fri" resolves like "Friday".
		assertEquals(SmartAddHelper.ERRORCODE, SmartAddHelper.daysFromToday("fri"));
		assertEquals(SmartAddHelper.daysFromToday("Friday"), SmartAddHelper.daysFromToday("^fri"));
	}

	@Test
	public void prioritiesOneToFourAndKnownProjectsAreTakenOut() throws TaskApiException {
		// The underscore stands for a space, so "+Garden_Tools" matches project 105, "Garden
		// Tools". The priority token !2 is taken out of the name.
		Task task = parse("Fix fence !2 +Garden_Tools");
		assertEquals("Fix fence", task.getName());
		assertEquals("2", task.getPriority());
		assertEquals("Garden Tools", task.getTaskGroup());
		assertEquals("105", task.getTaskGroupId());

		// not a Todo.ly priority, not a project: they stay in the name, and the priority is Todo.ly's lowest
		task = parse("Fix fence !5 +Office _notes");
		// !5 is outside 1 to 4 and Office is not in the cache, so the text is left whole and the
		// priority falls back to "4".
		assertEquals("Fix fence !5 +Office _notes", task.getName());
		assertEquals("4", task.getPriority());
		assertNull(task.getTaskGroup());
	}
}
