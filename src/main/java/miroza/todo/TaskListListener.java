package miroza.todo;

/**
 * Called by TaskList.setState only when the state changes, outside the list's lock.
 */
public interface TaskListListener {
	/**
	 * Notification that tasklist has changed state.
	 */
	public void taskListChanged(TaskList t);

}
