package miroza.todo.todoly;

import android.os.Bundle;
import android.view.View;

import miroza.todo.EditTaskActivity;
import miroza.todo.Task;
import miroza.todo.TaskApiException;
import miroza.todo.TaskChangeSet;

public class TodolyEditTask extends EditTaskActivity {

	protected TodolyApi mTaskApi = (TodolyApi) TodolyApi.getInstance();

	/* (non-Javadoc)
	 * @see miroza.todo.EditTaskActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the due date, task group and priority fields
		findViewById(R.id.layout_duedate).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_taskgroup).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_priority).setVisibility(View.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see miroza.todo.EditTaskActivity#calculatePriorityForPosition(int)
	 */
	@Override
	protected String calculatePriorityForPosition(int pos) {
		String priority;
		// Positions 0 to 2 map to priorities "1" to "3". Any other position gives "4", matching
		// the default for new tasks.
		switch (pos) {
		case 0:
			priority = "1";
			break;
		case 1:
			priority = "2";
			break;
		case 2:
			priority = "3";
			break;
		default:
			priority = "4";
			break;
		}
		return priority;
	}

	/* (non-Javadoc)
	 * @see miroza.todo.EditTaskActivity#getTaskGroupArray()
	 */
	@Override
	protected String[] getTaskGroupArray() {
		return mTaskApi.getTaskGroupArray();
	}

	/* (non-Javadoc)
	 * @see miroza.todo.EditTaskActivity#getUserArray()
	 */
	@Override
	protected String[] getUserArray() {
		// No user list is offered.
		return new String[] {};
	}

	/* (non-Javadoc)
	 * @see miroza.todo.EditTaskActivity#refreshCachedLists()
	 */
	@Override
	protected void refreshCachedLists() throws TaskApiException {
		mTaskApi.fetchProjects();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.EditTaskActivity#updateTaskAttributes(miroza.todo.
	 * Task, miroza.todo.TaskChangeSet)
	 */
	@Override
	protected void updateTaskAttributes(Task task, TaskChangeSet changeSet) {
		super.updateTaskAttributes(task, changeSet);

		if (changeSet.isUpdateTaskGroup()) {
			// Keeps the group id in sync with the chosen name, using the static project cache.
			task.setTaskGroupId(TodolyApi.CachedProjects.getIdForItem(task
					.getTaskGroup()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.EditTaskActivity#onInitializeContent()
	 */
	@Override
	protected void onInitializeContent() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.EditTaskActivity#onInitializeAttributes()
	 */
	@Override
	protected void onInitializeAttributes() {
		if (mTask.isChild()) {
			// If the task is a child, disable changing the TaskGroup
			// (This can only be changed for parent tasks)
			findViewById(R.id.edit_taskgroup).setEnabled(false);
		}
	}
}
