/*
 * Keeps every task in an id-keyed index and derives from it a sorted set of the tasks to display.
 * add and replaceTask link tasks to their parents by parent id, and the relink methods repair the
 * tree after bulk loading. filterTasks rebuilds the display set from the index, the filter and the
 * expanded flags. Iteration, size and position lookups read that set, and state changes notify one
 * listener.
 */
package miroza.todo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TaskList implements Iterable<Task>, Serializable {
	private static final String TAG = "TaskList";
	
	private static final long serialVersionUID = 5L;
	
	public enum State {NOT_STARTED, UPDATING, DOWNLOADED, ERRORED, RESTORED, UPDATED};
	
	/**
	 * Starts at NOT_STARTED; setState calls the listener only when the value actually changes.
	 */
	private State mState = State.NOT_STARTED;
    
    // Index to all tasks. This includes collapsed trees. Use get(id) to fetch a task.
    private Map<String,Task> mTaskIndex = new HashMap<String,Task>();
    
    // Pointers to tasks in sorted order for lists to display.
    private transient Set<Task> mTasklist = new TreeSet<Task>();
    
    /**
     * filterTasks asks this for every indexed task, so it must be set before that call.
     */
    protected TaskFilter mTaskFilter;
    
    /**
     * Not serialized; a restored list has no listener until setTaskListListener is called again.
     */
    private transient TaskListListener mTaskListListener;
    
    public TaskList(TaskFilter f) {
    	mTaskFilter = f;  		
    }
    
    public void setFilter(TaskFilter f) {
    	mTaskFilter = f;
    }
    
    /**
     * The parent is linked only if it is already indexed, so parents must be added before their
     * children. An indent of 0 becomes the parent's indent plus one, e.g. a child of an indent-2
     * task gets 3; a nonzero indent is kept.
     */
    public void add(Task t) {
    	mTaskIndex.put(t.getTaskId(), t);
    	if (t.getParentId() != null) {
	    	t.setParent(mTaskIndex.get(t.getParentId()));
	    	if (t.getParent() != null) {
	    		t.getParent().addChild(t);
	    		if (t.getIndent() == 0) {
	    			t.setIndent(t.getParent().getIndent()+1);
	    		}
	    	}	
    	}
    }
    
    /**
     * Links every indexed task to its parent the same way add does. A task whose parent id is not
     * in the index is dropped from the index through the iterator, so the loop can go on.
     */
    public void relinkByParentIds() {
    	Iterator<Task> taskIterator = mTaskIndex.values().iterator();
    	while  (taskIterator.hasNext()) {
    		Task t = taskIterator.next();
    		if (t.getParentId() != null) {
    		  	t.setParent(mTaskIndex.get(t.getParentId()));
    		    	if (t.getParent() != null) {
    		    		t.getParent().addChild(t);
    		    		if (t.getIndent() == 0) {
    		    			t.setIndent(t.getParent().getIndent()+1);
    		    		}
    		    	}
    		    	else {
    		    		taskIterator.remove();
    		    	}
    		}
    	}
    }
    
    /**
     * Each task claims the tasks listed in its children ids. A child without a parent id is
     * adopted outright. A linked child moves only when its current parent has a smaller indent,
     * e.g. from an indent-0 parent to an indent-1 claimant. Ids not in the index are skipped.
     */
    public void relinkByChildrenIds() {
    	Iterator<Task> ti = mTaskIndex.values().iterator();
    	while (ti.hasNext()) {
    		Task t = ti.next();
    		Iterator<String> i = t.getChildrenIds().iterator();
        	while (i.hasNext()) {
        		Task u = mTaskIndex.get(i.next());
        		if (u != null) {
        			if (u.getParentId() != null) {
        				if (u.getParent() != null) {
        					if  (u.getParent().getIndent() < t.getIndent()) {
	        					u.getParent().removeChild(u);
	        					u.setParentId(t.getTaskId());
	        					u.setParent(t);
	        					t.addChild(u);
        					}
        				}
        			} else {
    					u.setParentId(t.getTaskId());
    					u.setParent(t);
    					t.addChild(u);        				
        			}
        		}
        	}
    	}
    }
    
    public Task getTaskAtPosition(int position) {
    	return mTasklist.toArray(new Task[0])[position];
    }
    
    /**
     * Removes all descendants, at any depth, from the display set only; the index and the task
     * itself are untouched.
     */
    public void hide(Task t) {
    	Task task = mTaskIndex.get(t.getTaskId());
    	if (task.hasChildren()) {
    		mTasklist.removeAll(getAllDecendents(task));
    	}
    }
    
    /**
     * filterTasks then rebuilds the whole set, so the filter and the expanded flags decide the
     * final contents.
     */
    public void show(Task t) {
    	Task task = mTaskIndex.get(t.getTaskId());
    	if (task.hasChildren()) {
    		mTasklist.addAll(getAllDecendents(task));
    	}
    	filterTasks();
    }
    
    static class TaskComparator implements Comparator<Task>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Task t1, Task t2) {
			return t1.compareTo(t2);
		}
    	
    }
       
    
    /**
     * A collapsed task contributes nothing, so everything below any collapsed task is left out.
     */
    private Set<Task> getAllExpandedDecendents(Task task) {
    	Set<Task> taskSet = new HashSet<Task>();
    	if (task.isExpanded()) {
    		for (Task t : task.getChildren()) {
    			taskSet.addAll(getAllExpandedDecendents(t));
    		}
    		taskSet.addAll(task.getChildren());
    		return taskSet;
    	}
    	return taskSet;
    }
    
    private Set<Task> getAllDecendents(Task task) {
    	Set<Task> taskSet = new HashSet<Task>();
		for (Task t : task.getChildren()) {
			taskSet.addAll(getAllDecendents(t));
		}
		taskSet.addAll(task.getChildren());
		return taskSet;
    }
    
    /**
     * The new set is built aside and assigned in one step, so iterators already open keep walking
     * the old set.
     */
    public synchronized void filterTasks() {
    	Set<Task> newTaskList = new TreeSet<Task>();

    	for (Task task : mTaskIndex.values()) {
			if (mTaskFilter.isFiltered(task) == false) {
				newTaskList.add(task);
			}
    	}

    	// Ancestors of matching tasks are added even if the filter rejects them, e.g. a matching
    	// subtask pulls in its parent. Descendants of collapsed tasks are removed afterwards,
    	// which can drop that subtask again.
    	if (TodoToday.HideParentsPref == false) {
	    	// add parents of the current tasks
	    	Set<Task> newTasks = new HashSet<Task>();
	    	for (Task task : newTaskList) {
	    		newTasks.addAll(task.getAccendents());
	    	}
	    	newTaskList.addAll(newTasks);
	    	
	    	// Remove any children in an unexpanded parent
	    	Set<Task> collapsedTasks = new HashSet<Task>();
	    	for (Task task : newTaskList) {
	    		if (task.isExpanded() == false) {
    				collapsedTasks.addAll(task.getDecendents());
	    		}
	    	}	    	
		   	newTaskList.removeAll(collapsedTasks);
    	}		   	

    	mTasklist = newTaskList;
    }

	@Override
	public Iterator<Task> iterator() {
		return mTasklist.iterator();
	}
	
	public int size() {
		return (mTasklist == null) ? 0 : mTasklist.size();
	}

	protected Map<String, Task> getIndex() {
		return mTaskIndex;
	}

	/**
	 * Takes over the other list's index map object itself, so both lists share it; the display set
	 * stays as it was until filterTasks runs.
	 */
	public void setList(TaskList tasklist) {
		mTaskIndex = tasklist.getIndex();
	}
	
	public Collection<Task> getAllTasks() {
		return mTaskIndex.values();
	}
	
	/**
	 * The state is compared and set under the lock, but the listener is called after the lock is
	 * released.
	 */
	public void setState(State state) {
		synchronized (this) {
			if (mState != state) {
				mState = state;
			} else {
				return;
			}
		}
		TaskListListener l = null;
		synchronized(this) {
			l = mTaskListListener;
		}
		if (l != null) {
			l.taskListChanged(this);
		}
	}
	
	synchronized public State getState() {
		return mState;
	}
	
	synchronized public void setTaskListListener(TaskListListener l) {
		mTaskListListener = l;
	}
	
	/**
	 * An id missing from the index is searched for in the display set instead. The task and all
	 * its descendants then leave both collections, and the task is detached from its parent.
	 */
	public void removeTaskWithId(String taskId) {
		Task task = mTaskIndex.get(taskId);
		if (task == null) {
			Iterator<Task> i = mTasklist.iterator();  
	    	while (i.hasNext()) {
	    		Task t = i.next();
	    		if (t.getTaskId().equals(taskId)) {
	    			task = t;
	    			break;
	    		}
	    	}
		}
		if (task != null) {
			mTasklist.remove(task);
			mTaskIndex.remove(task.getTaskId());
			mTasklist.removeAll(task.getDecendents());
			Iterator<Task> i = task.getDecendents().iterator();
			// Remove descendants from index
			while (i.hasNext()) {
				mTaskIndex.remove(i.next().getTaskId());
			}
			if (task.getParent() != null) {
				task.getParent().removeChild(task);
			}
		}
	}
	
	public void addTaskWithId(String taskId) {
		Task task = mTaskIndex.get(taskId);
		if (task != null) {
			add(task);
		}
	}
	
	/**
	 * Carries the old task's expanded flag over. The old key is removed first, so the new task may
	 * use a different id, and the whole index is then relinked.
	 */
	public void replaceTask(String taskId, Task task) {
		Task oldTask = mTaskIndex.get(taskId);
		if ( (task != oldTask) && (oldTask != null) ) {
			task.setExpanded(oldTask.isExpanded());
		}
		mTaskIndex.remove(taskId);
		mTaskIndex.put(task.getTaskId(), task);
		relinkByParentIds();
	}
		
	public Task getTaskById(String taskId) {
		return mTaskIndex.get(taskId);
	}

	public void removeAll() {
		mTasklist.clear();
		mTaskIndex.clear();
	}
}
