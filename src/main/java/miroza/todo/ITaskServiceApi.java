package miroza.todo;

import android.content.SharedPreferences;

/**
 * The class that must be implemented in order to support a service.
 * 
 */
public interface ITaskServiceApi {
	boolean initialize() throws TaskApiException;// For any setup required after securing service permission.

	/**
	 * Clears setup so that isInitialized reports false again.
	 */
	void reset();

	boolean isInitialized();// to see if setup already done

	boolean isReady();// to see if it's ready to execute on talking to service

	boolean isUndoable();// to see if undo is possible

	void undo() throws TaskApiException;// bring back last state

	TaskList getTaskList(SharedPreferences prefs) throws TaskApiException;//get all the tasks

	Task completeTask(Task task) throws TaskApiException;

	Task postponeTask(Task task) throws TaskApiException;

	Task reprocessTask(Task task) throws TaskApiException;// opposite of completeTask

	Task updateTask(Task task, TaskChangeSet taskChangeSet) throws TaskApiException;

	Task addTask(Task task) throws TaskApiException;

	void deleteTask(Task task) throws TaskApiException;

	Task.Note addNote(Task task, String note) throws TaskApiException;
}
