/*
 * Decides which tasks to hide from a list: the constructor copies preference values into flags
 * once, and isFiltered tests each task against them, so later preference changes need a new
 * filter.
 */
package miroza.todo;

import android.content.SharedPreferences;

import java.io.Serializable;

/**
	Filter tasks
**/
public class TaskFilter implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// Remove features
	boolean removeParentTasks;				
	protected boolean removeUndated;		
	boolean removeNotStarted;
	boolean removeNotDue;
	boolean removeGroupTask;
	boolean removeUnassigned;

	// Include features
	boolean includeStarred;


	public TaskFilter(SharedPreferences prefs)
	{
		removeParentTasks = prefs.getBoolean("hideParentPref", false);	
		// Only the exact value "due" hides undated tasks; any value starting with "due" also hides
		// unstarted and not-yet-due ones, and the default "all" sets none.
		removeUndated = prefs.getString("filterDuePref", "all").equals("due");
		removeNotStarted = prefs.getString("filterDuePref", "all").startsWith("due");
		removeNotDue = prefs.getString("filterDuePref", "all").startsWith("due");
		removeGroupTask = !prefs.getBoolean("includeGroupTasks", true);
		removeUnassigned = !prefs.getBoolean("showUnassignedPref", true);
		includeStarred = prefs.getBoolean("showStarredPref", false);
	}


	// Return true if the task is filtered
	public boolean isFiltered(Task task)
	{
		// The date rules apply only when that date exists: with removeNotDue set, a task lacking a
		// due date passes that rule.
		boolean state = (removeParentTasks && task.hasChildren()) 
			|| (removeUndated && (task.getDueDate() == null && task.getStartDate() == null))
			|| (removeNotStarted && (task.getStartDate() != null && !task.isStarted()))
			|| (removeNotDue && (task.getDueDate() != null && !task.isDue()))
			|| (removeGroupTask && task.isGroupTask())
			|| (removeUnassigned && task.getOwner() == null);

		/** If starred tasks are included, starred tasks are never filtered **/
		return state && (!includeStarred || !task.isStarred());
	}
}
