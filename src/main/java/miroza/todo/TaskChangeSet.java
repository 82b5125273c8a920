package miroza.todo;

import java.io.Serializable;

/**
	Abstraction of a task change set
**/
public class TaskChangeSet implements Serializable
{
	/**
	 * The fixed value lets stored change sets still deserialize after fields are added; flags
	 * missing from old data read as false.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * All flags start false, so a new change set describes no changes until its setters are
	 * called.
	 */
	private boolean updateName = false;			// If true the current task name is replaced
	private boolean updatePriority = false;		// If true the current task priority is replaced
	private boolean updateDueDate	 = false;	// If true the current due date is replaced
	private boolean updateDueTime = false;		// If true the current due time is replaced
	private boolean updateStartDate = false; 	// If true the current start date is replaced
	private boolean updateStartTime = false; 	// If true the current start time is replaced
	private boolean updateTaskGroup = false;	// If true, the current task group is replaced
	private boolean updateContext = false;		// If true, the current context is replaced
	private boolean updateLocation = false;		// If true, the current location is replaced
	private boolean updateOwner = false;		// if true, the current owner is replaced
	private boolean updateNotes = false;		// If true the current task comment is replaced
	private boolean updateStar = false;			// If true the current task star status is replaced
	private boolean updateTags = false;			// If true the current task tags is replaced
	private boolean updateGoal = false;			// If true the current task goal is replaced
	private boolean updateStatus = false;		// If true the the current task status is replaced
	private boolean updateEffort = false;		// If true the the current task effort estimate is replaced

	
	// Return true if there are changes in the change set
	public boolean hasChanges()
	{	
		// Every update flag must appear here. A flag left out would let a change set holding only
		// that change report that it has none.
		return updateName || updatePriority || 
			updateDueDate || updateDueTime || updateStartDate || updateStartTime ||
			updateTaskGroup || updateContext || updateLocation || updateOwner ||
			updateNotes || updateStar || updateTags || updateGoal || updateStatus || updateEffort;
	}

	public boolean isUpdateName()
	{
		return updateName;
	}

	public void setUpdateName(boolean updateName)
	{
		this.updateName = updateName;
	}

	public boolean isUpdatePriority()
	{
		return updatePriority;
	}

	public void setUpdatePriority(boolean updatePriority)
	{
		this.updatePriority = updatePriority;
	}

	public boolean isUpdateDueDate()
	{
		return updateDueDate;
	}

	public void setUpdateDueDate(boolean updateDueDate)
	{
		this.updateDueDate = updateDueDate;
	}

	public boolean isUpdateDueTime()
	{
		return updateDueTime;
	}

	public void setUpdateDueTime(boolean updateDueTime)
	{
		this.updateDueTime = updateDueTime;
	}

	public boolean isUpdateStartDate()
	{
		return updateStartDate;
	}

	public void setUpdateStartDate(boolean updateStartDate)
	{
		this.updateStartDate = updateStartDate;
	}

	public boolean isUpdateStartTime()
	{
		return updateStartTime;
	}

	public void setUpdateStartTime(boolean updateStartTime)
	{
		this.updateStartTime = updateStartTime;
	}

	public boolean isUpdateTaskGroup()
	{
		return updateTaskGroup;
	}

	public void setUpdateTaskGroup(boolean updateTaskGroup)
	{
		this.updateTaskGroup = updateTaskGroup;
	}

	public boolean isUpdateNotes()
	{
		return updateNotes;
	}

	public void setUpdateNotes(boolean updateNotes)
	{
		this.updateNotes = updateNotes;
	}

	public boolean isUpdateOwner()
	{
		return updateOwner;
	}

	public void setUpdateOwner(boolean updateOwner)
	{
		this.updateOwner = updateOwner;
	}

	public void setUpdateContext(boolean updateContext)
	{
		this.updateContext = updateContext;
	}

	public boolean isUpdateContext()
	{
		return updateContext;
	}

	public void setUpdateLocation(boolean updateLocation)
	{
		this.updateLocation = updateLocation;
	}

	public boolean isUpdateLocation()
	{
		return updateLocation;
	}

	public boolean isUpdateStar()
	{
		return updateStar;
	}

	public void setUpdateStar(boolean updateStar)
	{
		this.updateStar = updateStar;
	}

	public boolean isUpdateTags()
	{
		return updateTags;
	}

	public void setUpdateTags(boolean updateTags)
	{
		this.updateTags = updateTags;
	}

	public void setUpdateGoal(boolean updateGoal)
	{
		this.updateGoal = updateGoal;
	}

	public boolean isUpdateGoal()
	{
		return updateGoal;
	}

	public void setUpdateStatus(boolean updateStatus)
	{
		this.updateStatus = updateStatus;
	}

	public boolean isUpdateStatus()
	{
		return updateStatus;
	}

	public void setUpdateEffort(boolean updateEffort)
	{
		this.updateEffort = updateEffort;
	}

	public boolean isUpdateEffort()
	{
		return updateEffort;
	}
}
