package miroza.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import miroza.todo.todoly.TodolyTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskListRulesTest {

	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		// The filter preference is written here before each TaskList is built, because TaskFilter
		// takes its setting from these preferences.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Todo.ly's defaults: subtasks shown in their hierarchy
		TodoToday.HideParentsPref = false;
		TodoToday.ShowHierarchyPref = true;
		TodoToday.NativeSortPref = false;
	}

	/**
	 * dueInDays steps from now in 24-hour units; for example, -3 gives three days ago. A null
	 * value leaves the task with no due date.
	 */
	private static Task task(String id, String priority, Integer dueInDays) {
		Task t = new TodolyTask();
		t.setTaskId(id);
		t.setName("task " + id);
		t.setPriority(priority);
		if (dueInDays != null) {
			t.setDueDate(new Date(System.currentTimeMillis() + dueInDays * 86400000L));
		}
		return t;
	}

	/**
	 * commit() writes the value synchronously before the filter reads it. Relinking comes before
	 * filtering, because whether a parent is kept can depend on its child, as the last test shows.
	 */
	private TaskList list(String filter, Task... tasks) {
		mPrefs.edit().putString("filterDuePref", filter).commit();
		TaskList list = new TaskList(new TaskFilter(mPrefs));
		for (Task t : tasks) {
			list.add(t);
		}
		list.relinkByParentIds();
		list.filterTasks();
		return list;
	}

	private static List<String> ids(TaskList list) {
		List<String> ids = new ArrayList<String>();
		for (Task t : list) {
			ids.add(t.getTaskId());
		}
		return ids;
	}

	@Test
	public void dueTasksComeFirstByPriorityThenUndatedThenLaterByDate() {
		// Due tasks come first: priority 1 today, then the two priority-3 tasks with the overdue
		// one ahead. The undated task follows. The later tasks are ordered by date alone, so
		// later1 (due in 2 days, priority 4) leads later2 (due in 5 days, priority 1).
		TaskList list = list("all",
				task("later2", "1", 5), task("later1", "4", 2), task("undated", "1", null),
				task("overdueLow", "3", -3), task("todayHigh", "1", 0), task("todayLow", "3", 0));
		// among due tasks of one priority the earlier due date leads
		assertEquals(Arrays.asList("todayHigh", "overdueLow", "todayLow", "undated", "later1", "later2"), ids(list));
	}

	@Test
	public void dueFilterKeepsDueTasksAndUndatedOnlyWhenAsked() {
		Task undated = task("undated", "1", null), later = task("later", "1", 1), due = task("due", "1", 0);
		// "all" keeps all three tasks. "due" drops both the undated and the later task.
		// "dueundated" also keeps the undated task, placed after the due one.
		assertEquals(3, list("all", undated, later, due).size());
		assertEquals(Arrays.asList("due"), ids(list("due", undated, later, due)));
		assertEquals(Arrays.asList("due", "undated"), ids(list("dueundated", undated, later, due)));
	}

	@Test
	public void childrenAreLinkedToParentsAndShownOnlyUnderAnExpandedParent() {
		// The orphan names a parent that is not in the list, so relinking drops it, and
		// getTaskById then returns null.
		Task child = task("child", "2", 0), parent = task("parent", "3", 1), orphan = task("orphan", "1", 0);
		child.setParentId("parent");
		orphan.setParentId("gone");
		// the child comes before its parent, as a fetched list may have it
		TaskList list = list("all", child, parent, orphan);

		assertSame(parent, child.getParent());
		assertEquals(1, child.getIndent());
		assertTrue(parent.hasChildren());
		assertEquals(null, list.getTaskById("orphan"));
		// a collapsed parent hides its child
		assertEquals(Arrays.asList("parent"), ids(list));
		parent.setExpanded(true);
		// setExpanded only marks the parent; show() puts its children into the visible list.
		list.show(parent);
		assertEquals(Arrays.asList("parent", "child"), ids(list));
		// the due filter keeps a parent that is not due for its due child
		assertEquals(Arrays.asList("parent", "child"), ids(list("due", child, parent)));

		// Removing a parent also takes its child out of the full task list.
		list.removeTaskWithId("parent");
		assertFalse(list.getAllTasks().contains(child));
	}
}
