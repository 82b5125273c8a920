package miroza.todo;

/**
	Thrown to report a task API exception
**/
public class TaskApiException extends Exception
{
	private static final long serialVersionUID = 1L;

	protected String errStr = null;			// Error string
	private String taskId = null;			// Task ID of the affected task

	public TaskApiException()
	{
	}

	/**
	 * Both non-empty constructors print a stack trace when the exception is created, even if the
	 * caller later catches it.
	 */
	public TaskApiException(String err)
	{
		errStr = err;
		printStackTrace();
	}
	
	public TaskApiException(Throwable cause)
	{
		initCause(cause);
		printStackTrace();
	}

	public String getMessage()
	{
		// Order of preference: the explicit text, then the cause's message, then a fixed fallback.
		return errStr != null ? errStr : getCause() != null ? getCause().getMessage() : "Unknown Error";
	}

	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}

	public String getTaskId()
	{
		return taskId;
	}
}
