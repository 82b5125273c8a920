package miroza.todo;

import android.content.res.Resources;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Superclass that represents a single To Do List Task or To Do item. It holds all the properties
 * that a To Do Item can have, regardless of the task source and provides support for compare
 * operations.
 */
public abstract class Task
implements Comparable<Task>, Serializable
{	
	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * Static and not serialized. setResources must be called before any of the prefix methods, or
	 * they throw.
	 */
	protected static Resources GlobalResources;
	public static void setResources(Resources res)
	{
		GlobalResources = res;
	}	

	/** What To Do List the task belongs to */
	private String mTaskGroup = null;

	/** 
	 *  Priority for the task - String provided so we can have priorities from 1 to 5, A to C, etc
	 */
	private String mPriority = null;

	/** Unique ID for the task within the source realm */
	private String mTaskId = null;

	/** The tasks description */
	private String mTaskName = null; 

	/** The due date if applicable */
	private Date mDueDate = null;
	
	/** The time within the day set on a due date, if applicable */
	private Date mDueTime = null;
	
	/** Indicates if the task is a favorite and if so it will be sorted first within it's priority */
	private boolean mStar = false;
	
	/** Keeps track of when a task should start within a list */
	private Date mStartDate = null;
	
	/** Time of day to start a task */
	private Date mStartTime = null;


	/** Allows the task to be tagged so that tasks can be filtered using the tags */
	private Set<String> mTags = new TreeSet<String>();
	
	/** The task context */
	private String mContext = null;
	
	/** The context ID */
	private String mContextId = null;
	

	/** The user who created the task */
	private String mCreator = null;
	
	/** The user who owns the task */
	private String mOwner = null;
	private String mOwnerId = null;
	
	/** The task location */
	private String mLocation = null;
	
	/** True if the task repeats */
	private boolean mRepeating = false;
		
	/** True if the task is shared by other's */
	private boolean mSharable = false;
	
	/** True if the task is shared by other's as a group */
	private boolean mGroupTask = false;
	
	/** The Status of the task */
	private String mStatus = null;
	
	/** The effort it will take to complete the task */
	private String mEffort = null;
	
	/** The goal associated with the task */
	private String mGoal = null;
	
	/** The notes associated with the task. Each note is made up of a title, text and date */
	private Set<Note> mNotes = new LinkedHashSet<Note>();
		
	/** ID that connects the task to it's parent */
	private String mParentId = null;
	
	/** The task object of the parent task - This field is not serialized! */
	private transient Task mParent = null;
	
	/** List of ids this task has as children */
	private Set<String> mChildrenIds = null;
	
	/** List of objects the task is the parent of. This field is not serialized! */
	private transient Map<String,Task> mChildren = null;
	
	/** The level in a task list that the task should be indented (0, 1, 2, etc.) */
	private int mIndent = 0;
	
	/** The position of the object within its list of sub tasks */
	private int mPosition = 0;
	
	/** If the task is complete, true, otherwise false */
	private boolean mComplete = false;

	/** Used only in expandable lists - True if this task has been expanded */
	private boolean mExpanded = false;
	
	public static class Note
	implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private Date date = null;
		private String title = null;
		private String text = null;
		private String owner = null;
		private String ownerId = null;
		private String noteId = null;
		public Note() {}
		public Note(String title, String text, Date date)
		{
			this.title = title;
			this.text = text;
			this.date = date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		public Date getDate() {
			return date;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getTitle() {
			return title;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getText() {
			return text;
		}
		public String getTextAsHtml() {
			// text must be non-null here.
			return text.replace("\n", "<br/>");
		}
		public void setOwner(String owner) {
			this.owner = owner;
		}
		public String getOwner() {
			return owner;
		}
		public void setOwnerId(String ownerId) {
			this.ownerId = ownerId;
		}
		public String getOwnerId() {
			return ownerId;
		}
		public void setNoteId(String noteId) {
			this.noteId = noteId;
		}
		public String getNoteId() {
			return noteId;
		}
	}
	
	public String getPriority() {
		return mPriority;
	}

	public void setPriority(String priority) {
		mPriority = priority;
	}
	
	/**
	 *	What gets displayed to the user.
	 */
	public String getDisplayPriority()
	{
		return mPriority;
	}

	/**
	 * The priority used for sorting; by default the display priority.
	 */
	public String getSortPriority()
	{
		return getDisplayPriority();
	}

	/**
	 * Returns this tasks priority or if the task has sub tasks it returns
	 * the min priority of itself and it's subtasks.
	 */
	public String getHierarchySortPriority()
	{
		String minPriority = getDisplayPriority();
		if (TodoToday.ShowHierarchyPref && mChildren != null)
		{
			Iterator<Task> i = mChildren.values().iterator();
			while (i.hasNext())
			{
				Task task = i.next();
				String value = task.getHierarchySortPriority();
				// Priorities compare as strings, so "A" < "C" and "1" < "5", but "10" < "2". Every
				// priority in the subtree must be non-null or compareTo throws.
				if (value.compareTo(minPriority) < 0)
				{
					minPriority = value;
				}				
			}
		}
		return minPriority;
	}

	
	/**
	 * If the task has sub tasks it returns
	 * the min due date of itself and it's subtasks.
	 */
	public Date getHierarchySortDueDate()
	{
		// With no own due date, today's midnight acts as a sentinel so that a child due today or
		// earlier replaces it; the flag turns the sentinel back into null. Example: own date null,
		// child due yesterday gives yesterday; child due next week gives null.
		boolean nullDate = false;
		Date date = mDueDate;
		
		if (date == null)
		{
			date = new Date();
			date = new Date(date.getYear(), date.getMonth(), date.getDate());
			nullDate = true;
		}

		if (TodoToday.ShowHierarchyPref && mChildren != null)
		{
			Iterator<Task> i = mChildren.values().iterator();
			while (i.hasNext())
			{
				Task task = i.next();
				Date value = task.getHierarchySortDueDate();
				// Uses <= so that on a tie the child's date is taken and the flag is cleared.
				if (value != null && value.compareTo(date) <= 0)
				{
					date = value;
					nullDate = false;
				}				
			}
		}

		if (nullDate)
		{
			date = null;
		}
		
		return date;
	}
	
	/**
	 * If the task has sub tasks it returns
	 * the min start date of itself and it's subtasks.
	 */
	public Date getHierarchySortStartDate()
	{
		boolean nullDate = false;

		Date date = mStartDate;
		
		// Same sentinel as in getHierarchySortDueDate. Only children starting today or earlier can
		// replace it, and the result stays null otherwise.
		if (date == null) {
			date = new Date();
			date = new Date(date.getYear(), date.getMonth(), date.getDate());
			nullDate = true;
		}

		if (TodoToday.ShowHierarchyPref && mChildren != null) {
			Iterator<Task> i = mChildren.values().iterator();
			while (i.hasNext()) {
				Task task = i.next();
				Date value = task.getHierarchySortStartDate();
				if (value != null && date == null || value != null && value.compareTo(date) <= 0) {
					date = value;
					nullDate = false;
				}				
			}
		}
		
		if (nullDate) {
			date = null;
		}
		
		return date;
	}
	
	/**
	 * If the task has sub tasks it returns
	 * true if either itself or any of its sub tasks are due
	 */
	public boolean getHierarchySortIsDue()
	{
		boolean due = isDue();
		if (!due)
		{
			if (TodoToday.ShowHierarchyPref && mChildren != null)
			{
				Iterator<Task> i = mChildren.values().iterator();
				while (i.hasNext())
				{
					Task task = i.next();
					if (task.getHierarchySortIsDue())
						return true;
				}
			}
		}
		return due;
	}
	
	/**  
	 * Gets the due date without a time of day
	 */
	public Date getDueDate()
	{
		return mDueDate;
	}
	
	/**  
	 * Gets the prefix applied to a due date. localized
	 *	@return	Due or Fällig
	 */
	public String getDueDatePrefix()
	{
		return GlobalResources.getString(R.string.due) + " ";
	}
	
	/**  
	 * Gets the prefix applied to a start date. localized
	 *	@return	Started or Starts
	 */
	public String getStartDatePrefix()
	{
		StringBuilder txt = new StringBuilder();
		if (isStarted())
		{
			txt.append(GlobalResources.getString(R.string.started));
		}
		else
		{
			txt.append(GlobalResources.getString(R.string.starts));
		}
		txt.append(" ");
		return txt.toString();
	}

	/**  
	 *	Sets the date when the task is due; the time of day is dropped
	 *	@param date Date object to be set as the due date of the task
	 */
	public void setDueDate(Date date)
	{
		// The time of day is dropped into a new Date, so isDue compares whole days. Later changes
		// to the caller's object do not reach the task; the time part belongs in setDueTime.
		if (date != null)
		{
			mDueDate = new Date(date.getYear(), date.getMonth(), date.getDate());
		}
		else
		{
			mDueDate = null;
		}
	}

	/**  
	 *	Sets the time of day the task is due
	 *	@param date Date object holding the due time of the task
	 */
	public void setDueTime(Date date)
	{
		mDueTime = date;
	}

	/**  
	*	Gets the time of day the task is due
	*/
	public Date getDueTime()
	{
		return mDueTime;
	}
	
	/**
	 * Gets the due time if one is set, otherwise the due date.
	 */
	public Date getDueDateTime()
	{
		// The due time takes precedence whenever it is set, even if it falls on a different day
		// from mDueDate.
		return getDueTime() == null ? mDueDate : mDueTime;
	}

	/**
	 * Gets the start time if one is set, otherwise the start date.
	 */
	public Date getStartDateTime()
	{
		return getStartTime() == null ? mStartDate : mStartTime;
	}

	/**
	 * Gets the raw start date without taking into consideration time of day
	 */
	public Date getStartDate()
	{
		return mStartDate;
	}
	
	public String getStartDateToDisplay()
	{
		// The start date must be non-null.
		return mStartDate.toLocaleString();
	}

	/**
	 * Sets the raw date the task starts
	 * @param startDate
	 */
	public void setStartDate(Date startDate)
	{
		// Stored as a new midnight Date for the same reason as in setDueDate, so isStarted
		// compares whole days.
		if (startDate != null)
		{
			mStartDate = new Date(startDate.getYear(), startDate.getMonth(), startDate.getDate());
		}
		else
		{
			mStartDate = null;
		}
	}

	/**
	 * Gets the time of day the task starts.
	 */
	public Date getStartTime()
	{
		return mStartTime;
	}

	/**
	 * Sets the time of day the task starts.
	 * @param startTime
	 */
	public void setStartTime(Date startTime)
	{
		mStartTime = startTime;
	}

	/**
	 *  Gets the owner of the task
	 */
	public String getOwner()
	{
		return mOwner;
	}

	/**
	 *  Sets the owner of the task
	 */
	public void setOwner(String name)
	{
		mOwner = name;
	}
	
	public String getOwnerId()
	{
		return mOwnerId;
	}
	
	public void setOwnerId(String id)
	{
		mOwnerId = id;
	}
	
	public boolean hasOwner()
	{
		// An empty string counts as no owner, as in the other has methods.
		return mOwner != null && !"".equals(mOwner);
	}

	/**  
	 *	Sets the name of the creator
	 */
	public void setCreator(String creator)
	{
		mCreator = creator;
	}

	/**  
	 *	Gets the name of the creator
	 *	@return	Given name of creator
	 */
	public String getCreator()
	{
		return mCreator;
	}
	
	public boolean hasCreator()
	{
		return mCreator != null && !"".equals(mCreator);
	}
	/**  
	 *	Gets the name of the task
	 * 	@return	Name of the task
	 */
	public String getName()
	{
		return mTaskName;
	}

	/**  
	 *	Sets the name of the task
	 *	@param name String containing the task name
	 */
	public void setName(String name)
	{
		mTaskName = name;
	}
	
	/**
	 * Gets the unique id of the task
	 */
	public String getTaskId()
	{
		return mTaskId;
	}
	
	/**
	 * Sets the unique id of the task
	 */
	public void setTaskId(String id)
	{
		mTaskId = id;
	}
	
	/**
	 * Gets the task group(or summary as it's displayed in the details screen) for the task 
	 * 	@return	String 
	 */
	public String getTaskGroup()
	{
		return mTaskGroup;
	}
	
	/**
	 * Sets the task group (or summary as it's displayed in the details screen) for the task
	 * @param taskGroup
	 */
	public void setTaskGroup(String taskGroup)
	{
		mTaskGroup = taskGroup;
	}
	
	/**
	 *	Sets the Id of the task group (or summary as it's displayed in the details screen) for the task
	 *	@param taskGroupId ID of the task group the task belongs to
	 */
	public void setTaskGroupId(String taskGroupId)
	{
		mTaskGroupId = taskGroupId;
	}
	
	/**
	 * Gets the ID of the task group the task belongs to
	 * 	@return	ID of the task group numeric as a string
	 */
	public String getTaskGroupId()
	{
		return mTaskGroupId;
	}

	private String mTaskGroupId = null;
	
	/**
	 * Adds a tag to be associated with the task
	 * @param tag tag to add
	 */
	public void addTag(String tag)
	{
		mTags.add(tag);
	}
	
	public boolean hasTags()
	{
		return mTags.size() > 0;
	}


	/**
	 * Gets the set of tags for the task
	 * @return returns set of tags as strings
	 */
	public Set<String> getTags()
	{
		// Returns the live set, so changes made by the caller affect the task.
		return mTags;
	}

	public void setTags(Set<String> tags)
	{
		// Replaces the default TreeSet. Tag ordering in getTagsAsCommaList then follows the given
		// set.
		mTags = tags;
	}

	public void clearTags()
	{
		mTags.clear();
	}

	public String getTagsToDisplay()
	{
		return getTagsAsCommaList();
	}

	public String getTagsAsCommaList()
	{
		// With the default TreeSet, tags come out sorted. Example: "work" and "home" give "home,
		// work". No tags give "".
		StringBuffer sb = new StringBuffer();
		Iterator<String> i = mTags.iterator();
		while (i.hasNext())
		{
			String t = i.next();
			sb.append(t);
			if (i.hasNext())
			{
				sb.append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * What gets displayed to the user as the task's summary.
	 */
	public String getSummaryToDisplay()
	{
		return getTaskGroup();
	}

	public boolean hasSummary()
	{
		return mTaskGroup != null && !"".equals(mTaskGroup);
	}

	public String getEffort()
	{
		return mEffort;
	}
	
	public void setEffort(String effort)
	{
		mEffort = effort;
	}
	
	public boolean hasEffort()
	{
		return mEffort != null && !"".equals(mEffort);
	}

	public String getGoal()
	{
		return mGoal;
	}
	
	public void setGoal(String goal)
	{
		mGoal = goal;
	}
	
	public boolean hasGoal()
	{
		return mGoal != null && !"".equals(mGoal);
	}

	/**
	 * Defines if the task detail screen can be shown
	 * to the user for this task.
	 */
	public boolean hasDetails()
	{
		return true;
	}
	
	/**
	 * Adds a dated text note to the task
	 * @param date Date for the note
	 * @param text Text for the note
	 */
	public void addNote(Date date, String text)
	{
		Note note = new Note();
		note.setDate(date);
		note.setText(text);
		mNotes.add(note);
	}
	
	public void addNote(Note note)
	{
		mNotes.add(note);
	}
	
	/**
	 * Gets the set of notes for the task
	 * @return returns set of notes as an instance of Notes object
	 */
	public Set<Note> getNotes()
	{
		return mNotes;
	}
	
	public boolean hasNotes()
	{
		return mNotes.size() > 0;
	}
	
	protected Set<String> getDetailsNotes()
	{
		SimpleDateFormat formatter = new SimpleDateFormat ("d MMM yyyy, HH:mm:ss");
		// Insertion order is kept, but identical strings collapse, so two notes with the same date
		// text show that date line only once.
		Set<String> notesStringSet = new LinkedHashSet<String>();
		Iterator<Note> i = mNotes.iterator();
		while (i.hasNext())
		{
			Note note =  i.next();
			if (note.getDate() != null)
			{
				notesStringSet.add("<font color=#969696>"
						+ formatter.format(note.getDate())
						+ "</font>");
			}
			StringBuffer noteText = new StringBuffer();
			String title = note.getTitle();
			String text = note.getText();
			if (title != null && !title.equals(""))
			{
				noteText.append("<b>").append(note.getTitle()).append("</b>");
				// A space separates title and text only when text exists.
				if (text != null)
				{
					noteText.append(" ");
				}
			}
			noteText.append(text != null ? text : "");
			noteText.append("<br/>");
			notesStringSet.add(noteText.toString());
		}
		return notesStringSet;
	}
	
	public int compareTo(Task another)
	{
		int c;
		// A null argument is logged and placed after this task rather than throwing.
		if (another == null)
		{
			Log.e("Task", "Tried to compare task to null");
			c = -1;
		}
		else
		{
			if (TodoToday.ShowHierarchyPref)
			{
				// first sort parents to their sub-tasks
				// so the hierarchy displays correctly
				c = compareByHierarchy(another);
				if (c != 0)
					return c;
			}
			
			// If parents are hiding, don't bother with parent sorting
			// if both tasks are top-level or are the same parent
			if (
					(getParent() == null && another.getParent() == null) ||
					(!TodoToday.NativeSortPref && TodoToday.HideParentsPref) || 
					getParent() == another.getParent()
				)
			{
				if (TodoToday.NativeSortPref)
				{
					c = compareByNativeSort(another);
					if (c != 0) return c;
				}
				
				c = compareByTodoTodaySort(another);
			}			
			else
			{
				// The parent chain is climbed until both tasks sit at the same indent, then their
				// ancestors are compared. This relies on each task's indent matching its depth in
				// the parent chain, which setIndent keeps for linked children.
				if (getIndent() == another.getIndent())
				{
					if (getParent() == null)
					{
						Log.e("Task", "Indented Task has no parent");
						c = 0;
					}
					else
					{
						c = getParent().compareTo(another.getParent());
					}
				}
				else if (getIndent() > another.getIndent())
				{
					if (getParent() == null)
					{
						Log.e("Task", "Indented Task has no parent");
						c = 0;
					}
					else
					{
						c = getParent().compareTo(another);
					}
				}
				else // getIndent() < another.getIndent()
				{
					c = compareTo(another.getParent());
				}
				// The ancestors compared equal, e.g. when one task is the other's parent, so the
				// direct parent/child rule decides.
				if (c == 0)
					c = compareByHierarchy(another);
			}		
		}
		return c;
	}
	
	protected int compareByTodoTodaySort(Task another)
	{
		// Tie-break order is date rank, priority, native group and position, name, then task id.
		// Name and task id must be non-null.
		int c = compareByDateTime(another);
		if (c == 0)
		{
			c = compareByPriority(another);
			if (c == 0)
			{
				c = compareByNativeSort(another);
				if (c == 0)
				{
					c = getName().compareTo(another.getName());
					if (c == 0)
					{
						c = getTaskId().compareTo(another.getTaskId());
					}
				}
			}
		}
		return c;
	}
	
	protected int compareByNativeSort(Task another)
	{
		int c;
		// sort by native summary or project first
		if (getTaskGroup() != null && another.getTaskGroup() != null)
		{
			c = getTaskGroup().compareTo(another.getTaskGroup());
			if (c != 0) return c;
		}
		else if (getTaskGroup() != null)
		{
			return -1;
		}
		else if (another.getTaskGroup() != null)
		{
			return 1;
		}
		c = getPosition() - another.getPosition();
		c = (c != 0 ? c : getTaskId().compareTo(another.getTaskId()));
		return c;
	}
	
	/**
	 * The rank difference decides first. Within the same rank, compareByDateTime(another, rank)
	 * compares the date that rank depends on.
	 */
	protected int compareByDateTime(Task another)
	{
		int rankA = rankDate(this);
		int rankB = rankDate(another);
		int c = rankA - rankB;		
		if (c == 0)
		{
			c = compareByDateTime(another, rankA);
		}
		return c;
	}

	/**
	 * Compares the dates relevant to the given rank of two tasks that share that date rank.
	 * @param another
	 * @param rank the date rank both tasks have
	 */
	protected int compareByDateTime(Task another, int rank)
	{
		int c = 0;

		// Rank 10 (due) has no branch and gives 0. Due tasks are then ordered by priority, and
		// compareByPriority compares their due date-times.
		if (rank == 20)
		{
			// started None
			c = getSortStartDate().compareTo(another.getSortStartDate());
		}
		else if (rank == 30)
		{
			// Started but due
			c = getSortDueDate().compareTo(another.getSortDueDate());
		}
		else if (rank == 40)
		{
			// no dates to compare
		}
		else if (rank == 50)
		{
			// due
			c = getSortDueDate().compareTo(another.getSortDueDate());
		}
		else if (rank == 60)
		{
			// not started
			c = getSortStartDate().compareTo(another.getSortStartDate());
		}

		return c;
	}
	
	/**
	 * Order is priority string, then due before not due, then earlier due date-time, then starred
	 * before unstarred. Tasks equal on all of these give 0 and are split further by the caller.
	 */
	protected int compareByPriority(Task another)
	{
		int c = getSortPriority().compareTo(another.getSortPriority());
		if (c != 0)
			return c;
		
		if (isDue() && another.isDue())
		{
			c = getDueDateTime().compareTo(another.getDueDateTime());
		}
		else if (isDue())
		{
			// a is sorted first
			return -1;
		}
		else if (another.isDue())
		{
			// b is sorted first
			return 1;
		}

		if (c == 0)
		{
			// Check that are both starred or if not, if another is starred
			if (isStarred() == another.isStarred())
			{
				// If they are both starred or not starred they are equal
				return 0;
			}
			else if (isStarred())
			{
				// a is starred and sorted first
				return -1;
			}
			else
			{
				// sort starred higher than non-starred
				return 1;
			}
		}
		return c;
	}
	
	protected int rankHierarchyDate(Task task)
	{
		/*
		 * 10 = Due
		 * 20 = Started With No Due Date
		 * 30 = Started But Not Due
		 * 40 = No Start Date and No Due Date
		 * 50 = No Start Date With Due Date
		 * 60 = Anything Else
		 */
		int rank = 0;
		if (task.getHierarchySortIsDue()) {
			rank = 10;
		}
		else if (task.isStarted() == true)
		{
			if (task.getHierarchySortDueDate() == null)
			{
				rank = 20;
			}
			else if (task.getHierarchySortIsDue() == false)
			{
				rank = 30;
			}
		}
		
		if (rank == 0)
		{
			if (task.getStartDate() == null)
			{
				if (task.getHierarchySortDueDate() == null)
				{
					rank = 40;
				}
				else if (task.getHierarchySortIsDue() == false)
				{
					rank = 50;
				}				
			}
			
			if (rank == 0)
			{
				rank = 60;
			}
		}
		return rank;
	}
	
	/**
	 * Lower ranks sort first. Example: a task whose start date is tomorrow and which has no due
	 * date ranks 60. A task with no dates ranks 40.
	 */
	protected int rankDate(Task task)
	{
		/*
		 * 10 = Due
		 * 20 = Started With No Due Date
		 * 30 = Started But Not Due
		 * 40 = No Start Date and No Due Date
		 * 50 = No Start Date With Due Date
		 * 60 = Anything Else
		 */
		int rank = 0;
		if (task.getSortIsDue()) {
			rank = 10;
		}
		else if (task.getSortIsStarted() == true)
		{
			if (task.getSortDueDate() == null)
			{
				rank = 20;
			}
			else if (task.getSortIsDue() == false)
			{
				rank = 30;
			}
		}
		
		if (rank == 0)
		{
			if (task.getSortStartDate() == null)
			{
				if (task.getSortDueDate() == null)
				{
					rank = 40;
				}
				else if (task.getSortIsDue() == false)
				{
					rank = 50;
				}				
			}
			
			// Reached when a start date is set but not yet reached, or when the task is started
			// and due in a way not covered above.
			if (rank == 0)
			{
				rank = 60;
			}
		}
		return rank;
	}
	
	/**
	 * Returns -1 when the other task is a direct child of this one by parent id, and 1 for the
	 * reverse, so a parent sorts just above its own sub tasks. Grandchildren are not matched here;
	 * deeper levels rely on the ancestor walk in compareTo.
	 */
	private int compareByHierarchy(Task another)
	{
		if (another.isChild() && another.getParentId().equals(this.getTaskId()))
		{
			return -1;
		}
		else if (isChild() && getParentId().equals(another.getTaskId()))
		{
			return 1;
		}
		else 
		{
			return 0;
		}
	}

	/**  
	 * Checks if the due date has been reached 
	 * 	@return	True if the task is due
	 */
	public boolean isDue()
	{
		Date date = new Date();
		date = new Date(date.getYear(), date.getMonth(), date.getDate());

		boolean due = false;		
		// Both dates are midnights, because setDueDate strips the time, so a task due today counts
		// as due.
		if (mDueDate != null && date.compareTo(mDueDate) >= 0)
		{
			due = true;
		}
		return due;
	}
	
	public boolean isHierarchySortDue()
	{
		if (mChildren != null) {
			Iterator<Task> i = mChildren.values().iterator();
			while (i.hasNext()) {
				if (i.next().isHierarchySortDue()) {
					return true;
				}
			}
		}
		return isDue();
	}
	
	/*
	 * Helper method used for sorts
	 */
	public boolean getSortIsDue()
	{
		return isDue();
	}

	/*
	 * Helper method used for sorts
	 */
	public Date getSortDueDate()
	{
		return getDueDate();
	}
	
	/*
	 * Helper method used for sorts
	 */
	public Date getSortStartDate()
	{
		return getStartDate();
	}
	
	/**  
	 * Checks if the due date has been passed
	 * 	@return	True if the task is overdue
	 */
	public boolean isOverdue()
	{
		Date date = new Date();
		date = new Date(date.getYear(), date.getMonth(), date.getDate());
		
		boolean overdue = false;		
		// A task due today is due but not overdue. This holds only once today is past the due
		// date.
		if (mDueDate != null && date.compareTo(mDueDate) == 1)
		{
			overdue = true;
		}
		return overdue;
	}

	/**  
	 * Checks if the start date has been reached 
	 * 	@return	True if the task is started
	 */
	public boolean isStarted()
	{
		Date date = new Date();
		date = new Date(date.getYear(), date.getMonth(), date.getDate());

		boolean started = false;		
		if (mStartDate != null && date.compareTo(mStartDate) >= 0)
		{
			started = true;
		}
		return started;
	}
	
	/*
	 * Helper method used for sorts
	 */
	public boolean getSortIsStarted()
	{
		return isStarted();
	}

	/**
	 * Gets the date to postpone the task to: tomorrow, at the due time of day
	 * if one is set, otherwise at midnight.
	 */
	public Date getPostponeDate()
	{
		// Set the date for today and the time of day from the due time
		Date datetime = new Date();
		// Seconds and milliseconds come from the current time. Example: due time 14:30, called at
		// 10:05:12 on the 3rd, gives 14:30:12 on the 4th.
		Date date = new Date();
		date.setYear(datetime.getYear());
		date.setMonth(datetime.getMonth());
		date.setDate(datetime.getDate());
		if (mDueTime != null)
		{
			date.setHours(mDueTime.getHours());
			date.setMinutes(mDueTime.getMinutes());
		}
		else
		{
			date.setHours(0);
			date.setMinutes(0);
		}
		// Adds exactly 86,400,000 ms. Across a daylight saving change the local wall time of the
		// result moves by an hour.
		return new Date(date.getTime() + (1000 * 60 * 60 * 24)); // Plus 1 Day
	}
	/**  
	 *	Converts Task object to string 
	 * 	@return	The name of the task
	 */
	public String toString()
	{
		return mTaskName;
	}

	public boolean hasContext()
	{
		return mContext != null && !"".equals(mContext);
	}
	
	/**
	 * Gets the context (where the task should be performed/executed - name is based on RTM)
	 * of the task
	 */
	public String getContext()
	{
		return mContext;
	}

	/**
	 * Sets the context (where the task should be performed/executed - name is based on RTM)
	 * @param context
	 */
	public void setContext(String context)
	{
		mContext = context;
	}
	

	/**
	 * Gets the context id (where the task should be performed/executed - name is based on RTM)
	 * of the task
	 */
	public String getContextId()
	{
		return mContextId;
	}

	/**
	 * Sets the context id (where the task should be performed/executed - name is based on RTM)
	 * @param contextId
	 */
	public void setContextId(String contextId)
	{
		mContextId = contextId;
	}
	
	public boolean hasLocation()
	{
		return mLocation != null && !"".equals(mLocation);
	}

	/**
	 * Gets the location where the task should be performed/executed
	 */
	public String getLocation()
	{
		return mLocation;
	}

	/**
	 * Sets the location where the task should be performed/executed
	 * @param location task location
	 */
	public void setLocation(String location)
	{
		mLocation = location;
	}

	public boolean isStarred()
	{
		return mStar;
	}
	
	public void setStarred(boolean starred)
	{
		mStar = starred;
	}
	
	public void setRepeating(boolean repeat)
	{
		mRepeating = repeat;
	}
	
	public boolean isRepeating()
	{
		return mRepeating;
	}
	
	public void setSharable(boolean sharable)
	{
		mSharable = sharable;
	}
	
	public boolean isSharable()
	{
		return mSharable;
	}
	
	public void setGroupTask(boolean groupTask)
	{
		mGroupTask = groupTask;
	}
	
	public boolean isGroupTask()
	{
		return mGroupTask;
	}

	public boolean isMine()
	{
		return false;
	}

	public String getStatus()
	{
		return mStatus;
	}
	
	public String getStatusToDisplay()
	{
		return getStatus();
	}
	
	public void setStatus(String status)
	{
		mStatus = status;
	}
	
	public boolean hasStatus()
	{
		return mStatus != null && !"".equals(mStatus);
	}

	/**  
	 * Returns the rules for repeatation from 
	 * the list
	 * @return	String containing the rules for repeatation
	 */
	public String getRepeatDescription()
	{
		return null;
	}

	public void setParent(Task task)
	{
		mParent = task;
	}
	
	public Task getParent()
	{
		return mParent;
	}
	
	public Collection<Task> getChildren()
	{
		// Returns the live view of the map. The empty set returned otherwise is not attached, so
		// adding to it changes nothing.
		if (mChildren != null)
		{
			return mChildren.values();
		}
		else
		{
			return new HashSet<Task>();
		}		
	}
	
	/**
	 * Get all children including children of children of children...
	 */
	public Collection<Task> getDecendents()
	{
		// Recurses through mChildren, so the hierarchy must not contain a cycle.
		Set<Task> set = new HashSet<Task>();
		if (mChildren != null)
		{
			Iterator<Task> i = mChildren.values().iterator();
			while (i.hasNext())
			{
				set.addAll(i.next().getDecendents());
			}
			set.addAll(mChildren.values());
		}
		return set;
	}
	
	/**
	 * Get accendants including parents of parents of parents...
	 */
	public Collection<Task> getAccendents()
	{
		Set<Task> set = new HashSet<Task>();
		if (mParent != null)
		{
			set.addAll(mParent.getAccendents());
			set.add(mParent);
		}
		return set;
	}	
    
	public void addChild(Task task)
	{
		if (mChildren == null)
		{
			mChildren = new HashMap<String,Task>();
		}
		if (mChildrenIds == null)
		{
			mChildrenIds = new HashSet<String>();
		}
		// Children are keyed by task id, so adding a second task with the same id replaces the
		// first. This does not set the child's parent; setParent must be called as well.
		mChildren.put(task.getTaskId(), task);
		mChildrenIds.add(task.getTaskId());
	}

	public void removeChild(Task task)
	{
		if (mChildren != null)
		{
			mChildren.remove(task.getTaskId());
		}
		if (mChildrenIds != null)
		{
			mChildrenIds.remove(task.getTaskId());
		}
	}
	
	public void addChildren(Collection<Task> children)
	{
		Iterator<Task> i = children.iterator();
		while (i.hasNext()) {
			addChild(i.next());
		}
	}
	
	public void setChildrenIds(Set<String> ids)
	{
		mChildrenIds = ids;
	}
	
	public Set<String> getChildrenIds()
	{
		// Created lazily so callers never get null.
		if (mChildrenIds == null)
		{
			mChildrenIds = new HashSet<String>(); 	
		}
		return mChildrenIds;
	}
	
	public boolean isChild()
	{
		return mParent != null || mParentId != null;
	}
	
	public String getParentId()
	{
		return mParentId;
	}
	
	/**
	 * Gets the id of the top level item so that we aren't permitted
	 * to indent a level that we shouldn't.
	 */
	protected String getTopLevelParentId()
	{
		// Follows the linked parent objects, not mParentId. An unlinked child therefore reports
		// its own id.
		return mParent == null ? mTaskId : mParent.getTopLevelParentId();
	}
	
	public void setParentId(String id)
	{
		mParentId = id;
	}
	
	public boolean hasChildren()
	{
		// Also true when only child ids are known and no child objects are linked, e.g. after
		// deserialization.
		return (mChildren != null && mChildren.size() > 0) || (mChildrenIds != null && mChildrenIds.size() > 0);
	}

	public int getIndent()
	{
		return mIndent;
	}

	public void setIndent(int indent)
	{
		mIndent = indent;
		// Indents propagate recursively, so each linked descendant ends up one level deeper than
		// its parent.
		if (hasChildren())
		{
			Iterator<Task> i = getChildren().iterator();
			while (i.hasNext())
			{
				i.next().setIndent(indent + 1);
			}
		}
	}
	
	public int getPosition()
	{
		return mPosition;
	}
	
	public void setPosition(int position)
	{
		mPosition = position;
	}
	
	public int getNextChildPosition()
	{
		// Only direct children are considered. Example: own position 3 and children at 4 and 7
		// give 8.
		int lastSubTaskPosition = getPosition();
		if (hasChildren())
		{
			Iterator<Task> i = getChildren().iterator();
			while (i.hasNext())
			{
				lastSubTaskPosition = Math.max(lastSubTaskPosition, i.next().getPosition());
			}
		}
		return lastSubTaskPosition + 1;
	}
	
	public boolean isComplete()
	{
		return mComplete;
	}

	/**
	 * If set to true, indicates that the task is complete
	 * @param value true if the task is complete
	 */
	public void setComplete(boolean value)
	{
		mComplete = value;
	}
	
	public void setExpanded(boolean expanded)
	{
		mExpanded = expanded;
	}

	public boolean isExpanded()
	{
		return mExpanded;
	}
}
