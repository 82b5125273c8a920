/*
 * Base Android list screen for a to-do list. Subclasses supply the task API, the activity classes
 * for login, editing and adding, and the way login data is saved; this class shows one shared
 * static task list, keeps it in step with the API and caches it in a private file. In the
 * lifecycle, onCreate restores the cache and login data, onResume attaches this activity as the
 * list listener and refetches when needed, and onPause detaches it and writes the list back after
 * a download or change. Adds and edits change mTaskList before an AsyncTask calls the API; other
 * actions change it when the call returns. Each of the four workers raises mBackgroundUpdateActive
 * before it starts, lowers it when done and then calls taskListChanged, which posts mUpdateResults
 * to the main thread to redraw.
 */
package miroza.todo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class TodoToday extends ListActivity implements TaskListListener {

	/**
	 * Request code for the speech recognizer; onActivityResult tells it apart from AUTHENTICATE,
	 * EDITTASK and ADDTASK, so it must differ from those three values.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	/**
	 * Private preference files: the Settings file holds login data and the last download time, and
	 * the Widget file holds the names and priorities of the first four tasks, written by
	 * updateTaskList and cleared on logout.
	 */
	protected static final String SETTINGS_SHARED_PREFS_NAME = "Settings";
	protected static final String WIDGET_SHARED_PREFS_NAME = "Widget";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	protected static final int AUTHENTICATE = 1;
	protected static final int EDITTASK = 2;
	protected static final int ADDTASK = 3;
	
	/**
	 * Key for the epoch milliseconds of the last download. updateDisplay writes it only in the
	 * DOWNLOADED state, and resetAuthentication removes it.
	 */
	private static final String PREF_LASTRUN = "lastrun";
	/**
	 * 600000 ms is ten minutes; onResume refetches once more time than this has passed since the
	 * last download.
	 */
	private static final long REFETCH_INTERVAL = 600000L;
	
	/**
	 * Name of the file in app-private storage that holds the serialized TaskList;
	 * clearSavedInstanceState overwrites it with an empty string instead of deleting it.
	 */
	private static final String TASKLIST_CACHE_KEY = "tasklistCache";
	
	protected static String TAG = "todotoday";
	
	/**
	 * Static, so the list outlives one activity instance in the same process;
	 * restoreInstanceStateOnCreate still overwrites it with whatever the cache file gives,
	 * including null.
	 */
	protected static TaskList mTaskList = null;
	
	/**
	 * Filter and display settings mirrored as statics; filterPreferencesChanged reloads all of
	 * them and reports whether any changed, and updateTaskList passes ShowHierarchyPref to the
	 * adapter.
	 */
	public static boolean ShowHierarchyPref = false;
    public static boolean NativeSortPref = false;
    public static boolean HideParentsPref = false;
    public static String DueFilterPref = "all";
    public static boolean ShowGroupTasksPref = true;
    public static boolean ShowUnassignedPref = true;
    public static boolean ShowStarredPref = false;
	
	/**
	 * Created in onCreate by the subclass hook; the workers call it from their doInBackground
	 * threads.
	 */
	protected TaskApi mTaskApi;
	
	/**
	 * Captured in onCreateOptionsMenu and null until the menu is first built, so each enable
	 * helper checks it before touching items.
	 */
	private Menu mMenu = null;
	
	protected Thread mFetchThread = null;
	
	/**
	 * One shared dialog, built on first use by showMessageDialog and reused for every later
	 * message; onStart dismisses it.
	 */
	private AlertDialog mAlertDialog = null;
	
	/**
	 * Number of workers now running. It changes only in onPreExecute and onPostExecute, both on
	 * the main thread, and any value above zero keeps the spinner shown.
	 */
	protected int mBackgroundUpdateActive = 0;
	
	View mNewTaskLayout = null;
	protected EditText mNewTaskEntry = null;
	ProgressBar mProgressBar = null;
	ImageView mSpeakTaskButton = null;
	ImageView mReturnButton = null;
	View mRefreshButton = null;
	View mProgressSpinner = null;
	View mNewTaskHelper = null;
	ListView mList = null;
	
	//This handler is used to post UI updates to the main thread
    private final Handler mProgressHandler = new Handler() {

    	// Messages are not acted on; the handler is only used through post so that mUpdateResults
    	// runs on the main thread.
    	@Override
    	public void handleMessage( Message msg ) {
        }
    };
	
    /**
     * Posted by taskListChanged: it re-evaluates the quick-add bar, forces the visible rows to
     * rebind, then runs updateDisplay, which rebuilds the adapter only in the DOWNLOADED, RESTORED
     * and ERRORED states.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            enableAddTask(mTaskApi.isReady());
            getListView().invalidateViews();
        	updateDisplay();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		// Set up View
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        // The views found here are kept in fields and used by the rest of the class, so the layout
        // must provide every one of these ids.
        setContentView(R.layout.activity_main);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mRefreshButton = findViewById(R.id.refresh_button);
        mProgressSpinner = findViewById(R.id.progress_spinner);
        mNewTaskLayout = findViewById(R.id.newtaskLayout);
        mNewTaskEntry = (EditText) findViewById(R.id.newtask);
        mNewTaskHelper = findViewById(R.id.newtaskhelper);
        mSpeakTaskButton = (ImageView) findViewById(R.id.btn_speak_task);
        mReturnButton = (ImageView) findViewById(R.id.return_button);
        mList = (ListView) findViewById(android.R.id.list);
        
        // The quick-add row and helper start hidden; enableAddTask and enableNewTaskEntryFocus
        // show them later.
        mNewTaskLayout.setVisibility(View.GONE);
        mNewTaskHelper.setVisibility(View.GONE);

	    PackageManager pm = getPackageManager();
	    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
	            RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    // With no activity able to handle speech recognition, the mic button is hidden and the
	    // entry gets its own padding to fill the row.
	    if (activities.size() == 0) {
	    	if (mSpeakTaskButton != null)
	    		mSpeakTaskButton.setVisibility(View.GONE);
	        float scale = getResources().getDisplayMetrics().density;
	        // Converts dp to px and rounds to nearest: at density 2.0, 11 dp gives 22.5, cast to
	        // 22 px, and 7 dp gives 14.5, cast to 14 px.
	        int padding_left = (int) (11 * scale + 0.5f);
	        int padding_right = (int) (7 * scale + 0.5f);
	        int padding_top = (int) (7 * scale + 0.5f);
	        int padding_bottom = (int) (11 * scale + 0.5f);
	        mNewTaskEntry.setPadding(padding_left, padding_top, padding_right, padding_bottom);
	    }
	    
	    // register resources
	    Task.setResources(getResources());
	    
	    // Load Task API
	    mTaskApi = getTaskApiInstance();
		
		// restore API settings
		SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
		
		// Subclass hook that reads saved login data from the Settings file; it runs after mTaskApi
		// exists and before any fetch.
		restoreAuthenticationSettings(settings);
		
		// Any exception while loading the cache is only printed, and start-up goes on with
		// whatever mTaskList then holds.
		try {
			restoreInstanceStateOnCreate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null here means the cache file gave no list, so an empty list with the current filter is
		// built and the loading view stays shown.
		if (mTaskList == null) {
			mTaskList = new TaskList(getTaskListFilter());
		} else {
			// restored from cache so don't show loading icon
			findViewById(R.id.loading).setVisibility(View.GONE);
		}

		registerAddNewTaskHandler();
		
		registerForContextMenu(getListView());
		
		// An API that has not been initialized gets the first-launch about dialog, whose Next
		// button starts authentication.
		if (!mTaskApi.isInitialized()) {
		    showAboutDialog(true);
		}		
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Closes a message dialog left open from before the screen was hidden.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		
		// While paused the list has no listener; onResume attaches this activity again before it
		// redraws.
		if (mTaskList != null) {
			// clear references
			mTaskList.setTaskListListener(null);
			// persist list if needed
			persistInstanceState();
		}		
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		// set refresh when interval passed or new day started.
		if (mTaskList != null) {
			// set references
			mTaskList.setTaskListListener(this);
			// update display
			updateDisplay();
		}
		
		if (mTaskApi.isInitialized()) {
			SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
			long lastrun = settings.getLong(PREF_LASTRUN, 0);
			long now = (new Date()).getTime();
			
			// Example: a download at 23:55 and a resume at 00:02 are only seven minutes apart, but
			// getDay differs, so the list is fetched again; a lastrun of 0 (never run) always
			// passes the interval test.
			if ((mTaskList == null) || (mTaskList.size() == 0)
					|| (now - lastrun > REFETCH_INTERVAL)
					|| new Date(now).getDay() != new Date(lastrun).getDay()) {
				fetchTaskList();
			}
		}
		
		// Called after the refetch check; it also refreshes the static preferences, so the filter
		// is rebuilt and reapplied only when at least one of them changed.
		if (filterPreferencesChanged(PreferenceManager.getDefaultSharedPreferences(getBaseContext()))) {
			mTaskList.setFilter(getTaskListFilter());
			// Filter Tasks if anything has changed
			mTaskList.filterTasks();
		}
		
		updateDisplay();
	}

	/**
	 * Reads each setting, overwrites its static and compares it with the old value; the statics
	 * are updated even when the result is false.
	 */
	protected boolean filterPreferencesChanged(SharedPreferences settings) {
		String oldFilter = DueFilterPref;
		boolean oldSort = NativeSortPref;
    	NativeSortPref =  settings.getBoolean("nativeSortPref", false);
    	DueFilterPref =  settings.getString("filterDuePref", "all");
    	boolean oldGroup = ShowGroupTasksPref;
    	ShowGroupTasksPref = settings.getBoolean("includeGroupTasks", true);
    	boolean oldUnassigned = ShowUnassignedPref;
    	ShowUnassignedPref = settings.getBoolean("showUnassignedPref", true);
    	boolean oldShowStarred = ShowStarredPref;
        ShowStarredPref = settings.getBoolean("showStarredPref", true);
        boolean oldHide = HideParentsPref;
        // Parents are hidden by default when the build does not support subtasks; this must be
        // read before ShowHierarchyPref, whose default depends on it.
        HideParentsPref =  settings.getBoolean("hideParentPref", !getResources().getBoolean(R.bool.supports_subtasks));
        boolean oldHierarchy = ShowHierarchyPref;
        // Hierarchy defaults to true only when subtasks are supported and parents are not hidden.
        ShowHierarchyPref =  settings.getBoolean("showHierarchyPref", (getResources().getBoolean(R.bool.supports_subtasks) && !HideParentsPref));
        
        // Any single difference among the seven settings is enough to return true.
        if (oldSort != NativeSortPref || 
        		oldHide != HideParentsPref ||
        		oldHierarchy != ShowHierarchyPref ||
        		!oldFilter.equals(DueFilterPref) ||
        		oldGroup != ShowGroupTasksPref ||
        		oldUnassigned != ShowUnassignedPref ||
        		oldShowStarred != ShowStarredPref) {
            return true;
        }
        return false;
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		
		// While a worker is still running, a focus change shows the spinner again.
		if (mBackgroundUpdateActive > 0) {
			showIndeterminateProgressIndicator();
		}
	}
	
	/**
	 * Saves login data, then writes the list only when it came from a download or a local change,
	 * and marks it RESTORED so a later pause with no new changes skips the write.
	 */
	protected void persistInstanceState() {
		
		SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
		saveAuthenticationSettings(settings);
		
		// save task list
		if (mTaskList != null
		 && (mTaskList.getState() == TaskList.State.DOWNLOADED || mTaskList.getState() == TaskList.State.UPDATED)) {
			persistSerializable(TASKLIST_CACHE_KEY,mTaskList);
			// data reserialized
			mTaskList.setState(TaskList.State.RESTORED);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * The cached list gets the same steps AsyncFetchTasks applies to a fresh download: it is
	 * marked RESTORED, relinked by parent ids and filtered again.
	 */
	protected void restoreInstanceStateOnCreate() {
		
		// load task list
		mTaskList = (TaskList) restoreSerializable(TASKLIST_CACHE_KEY);
		if (mTaskList != null) {
			mTaskList.setState(TaskList.State.RESTORED);
			// fix references
			mTaskList.relinkByParentIds();
			mTaskList.filterTasks();
		}
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Kept so that enableUndo, enableRefresh and enableAddTask can change item states later.
		mMenu = menu;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		// Hide item in Menu according to resources
		menu.findItem(R.id.add).setVisible(getResources().getBoolean(R.bool.supports_addtask));
		menu.findItem(R.id.undo).setVisible(getResources().getBoolean(R.bool.supports_undo));
		menu.findItem(R.id.exit).setVisible(getResources().getBoolean(R.bool.supports_exit));
		
		if (mTaskApi.isUndoable()) {
			menu.findItem(R.id.undo).setEnabled(true);
		}
        if (mTaskApi.isReady()) {
            menu.findItem(R.id.add).setEnabled(true);
        }
		return true;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		menu.setHeaderTitle(R.string.select_action);
		
		// The long-pressed row position is looked up in mTaskList, so adapter rows and list
		// positions must match.
		Task task = mTaskList.getTaskAtPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		
		// Postpone is only enabled for due tasks
		menu.findItem(R.id.postponse).setEnabled(task.isDue());
		
		if (!getResources().getBoolean(R.bool.supports_postpone)) menu.removeItem(R.id.postponse);
		if (!getResources().getBoolean(R.bool.supports_reprocess)) menu.removeItem(R.id.reprocess);
		if (!getResources().getBoolean(R.bool.supports_delete)) menu.removeItem(R.id.deletetask);
		if (!getResources().getBoolean(R.bool.supports_addnote)) menu.removeItem(R.id.addnote);
		if (!getResources().getBoolean(R.bool.supports_edittask)) menu.removeItem(R.id.edittask);
		if (!getResources().getBoolean(R.bool.supports_subtasks)) menu.removeItem(R.id.addsubtask);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		Task task = mTaskList.getTaskAtPosition(info.position);
		
		// Complete, postpone and reprocess run at once; delete asks for confirmation first; edit
		// and add-subtask open activities whose results come back through onActivityResult.
		if (item.getItemId() == R.id.complete) {
			
			(new AsyncTaskAction(Action.COMPLETETASK)).execute(task);
	
		} else if (item.getItemId() == R.id.postponse) {
			
			(new AsyncTaskAction(Action.POSTPONETASK)).execute(task);

		} else if (item.getItemId() == R.id.reprocess) {
			
			(new AsyncTaskAction(Action.REPROCESSTASK)).execute(task);

		} else if (item.getItemId() == R.id.deletetask) {
			
			// Final copy so the confirmation listener can run the delete later.
			final Task theTask = task;
	        DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	(new AsyncTaskAction(Action.DELETETASK)).execute(theTask);
	            }
	        };
	        
	        this.showConfirmDialog(getString(R.string.delete_task), yes);
	        
		} else if (item.getItemId() == R.id.edittask) {
			
			startEditTaskActivity(task);

		} else if (item.getItemId() == R.id.addnote) {
			
			showAddNoteDialog(task);

		} else if (item.getItemId() == R.id.addsubtask) {

			Intent i = new Intent(this, getAddTaskActivityClass());
			try {
				// The subtask inherits the parent's id, group and group id, gets one more indent
				// level and the next child slot; the add activity returns it under ADDTASK.
				Task subTask = mTaskApi.createTaskObject("");
				subTask.setParent(task);
				subTask.setParentId(task.getTaskId());
                subTask.setTaskGroup(task.getTaskGroup());
                subTask.setTaskGroupId(task.getTaskGroupId());
                subTask.setIndent(task.getIndent()+1);
                subTask.setPosition(task.getNextChildPosition());
				i.putExtra("TASK", subTask);
				startActivityForResult(i, ADDTASK);
			} catch (TaskApiException e) {
				showErrorMessageDialog(e.getMessage());
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Non-cancelable yes/no dialog: the given listener runs on yes, and no just cancels.
	 */
	protected void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener yes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.yes, yes)
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/* Handles menu item selection */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		boolean result = true;
		
		// Undo is followed by a refetch so the list shows the state on the server after the undo.
		if (item.getItemId() == R.id.undo) {
			undoLastUpdate();
			fetchTaskList();
		} else if (item.getItemId() == R.id.refresh) {
			fetchTaskList();
		} else if (item.getItemId() == R.id.add) {
			startAddTaskActivity();
		} else if (item.getItemId() == R.id.settings) {
			startPerferencesActivity();
		} else if (item.getItemId() == R.id.gotourl) {
			startWebActivity(getString(R.string.siteurl));
		} else if (item.getItemId() == R.id.help) {
			startWebActivity(getString(R.string.helpurl));
		} else if (item.getItemId() == R.id.feedback) {
			startWebActivity(getString(R.string.feedbackurl));
		} else if (item.getItemId() == R.id.about) {
			showAboutDialog(false);
		} else if (item.getItemId() == R.id.logout) {
			resetAuthentication();
		} else if (item.getItemId() == R.id.exit) {
			// Exit clears the cache file and the static list first, then resets the API and the
			// adapter, so the next launch starts with nothing cached.
			clearSavedInstanceState();
			mTaskList.removeAll();
			mTaskApi.reset();
			TaskAdapter.reset();
			finish();
			result = super.onMenuItemSelected(featureId, item);
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}

	/* Handles item selections */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

	    // onActivityResult runs before onResume, so a refetch started here sets UPDATING and keeps
	    // onResume from starting a second one.
	    switch (requestCode) {
	    case AUTHENTICATE:
	    	if (resultCode == RESULT_OK) {
	        	
	        	// Reset manual authentication preference
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putBoolean("resetAuthenticationPref", false);
	        	editor.commit();
	    	
	        	// Successful authentication
	        	SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
	        	saveAuthenticationSettings(settings);
	    		// After a successful login, a fetch starts here only if the list has never been
	    		// fetched.
	    		if (mTaskList.getState() == TaskList.State.NOT_STARTED) {
	    			fetchTaskList();
	    		}
	    	} else if (resultCode == RESULT_CANCELED) {
	    		// User cancelled authentication.  Exit application
	    		finish();
	    	} else {
	    		// something failed.. try again
	    		resetAuthentication();
	    	}
	    	break;
	    case EDITTASK:
	    	if (resultCode == RESULT_OK) {
	        	Bundle b = data.getExtras();
	        	
	        	Task updatedTask = (Task) b.get("TASK");
	        	// TASK and CHANGESET are the extras the edit activity puts in its result.
	        	TaskChangeSet taskChangeSet = (TaskChangeSet) b.get("CHANGESET");
	        	
	        	AsyncUpdateTask asyncUpdateTask = new AsyncUpdateTask();
	        	AsyncUpdateTask.Update update = asyncUpdateTask.new Update();
                update.task = updatedTask;
                update.taskChangeSet = taskChangeSet;
                
                // The edit shows at once; AsyncUpdateTask later replaces the task again with the
                // copy the API returns, if it returns one.
                mTaskList.replaceTask(updatedTask.getTaskId(),updatedTask);
                
                taskListChanged(mTaskList);
                
                asyncUpdateTask.execute(update);
	    	}
	    	break;
	    case ADDTASK:
	    	if (resultCode == RESULT_OK) {
	        	Bundle b = data.getExtras();
	        	Task newTask = (Task) b.get("TASK");
	        	// Added locally before the API call; if the call fails, AsyncTaskAction removes it
	        	// again by id.
	        	mTaskList.add(newTask);
	        	taskListChanged(mTaskList);
	        	(new AsyncTaskAction(Action.ADDTASK)).execute(newTask);
	    		clearNewTaskEntryFocus();
	    	}
	    	break;
	    case VOICE_RECOGNITION_REQUEST_CODE:
	    	if (resultCode == RESULT_OK) {
	            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	            // Adds a space only if the entry ends in another character: "buy" plus the match
	            // "milk" gives "buy milk ".
	            if (mNewTaskEntry.getText().length() > 0 && mNewTaskEntry.getText().charAt(mNewTaskEntry.length()-1)!=' ') {
	            	mNewTaskEntry.append(" ");
	            }
	            // The request asked for one result, so only the first match is used.
	            mNewTaskEntry.append(matches.get(0));
	            mNewTaskEntry.append(" ");
	            mNewTaskEntry.requestFocus();
	    	}
	    break;
	    }
	}

	private void registerAddNewTaskHandler() {
		// Add New Task Entry handler
		mNewTaskEntry.setOnEditorActionListener( new EditText.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Enter from a hardware key arrives as IME_NULL with a key-down event; it submits
				// the text, and returning true consumes the event.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					// add task
					submitNewTask(mNewTaskEntry);	
					clearNewTaskEntryFocus();
					result = true;
				}
				return result;
			}
		});

		// A touch on the entry shows the return button and the helper; returning false lets the
		// EditText still take focus and place the cursor.
		mNewTaskEntry.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				enableNewTaskEntryFocus();
				return false;
			}
		});
		
		// Touching the list while the helper shows hides it; false lets the list still scroll.
		mList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (mNewTaskHelper.isShown()) {
					clearNewTaskEntryFocus();
				}
				return false;
			}
		});
		

	}

	protected void submitNewTask(EditText edittext) {
		String taskStr = edittext.getText().toString();
		// Empty text is ignored; otherwise the API turns the raw text into a task object.
		if (taskStr.length() > 0) {
		    try {
		        Task taskObj = mTaskApi.createTaskObject(taskStr);
		        mTaskList.add(taskObj);
		        taskListChanged(mTaskList);
		        (new AsyncTaskAction(Action.ADDTASK)).execute(taskObj);
		        hideSoftKeyboard(edittext);
		    } catch (TaskApiException e) {
		        showErrorMessageDialog(e.getMessage());
		    }
		}
	}

	protected void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void onClickSubmitNewTask(View v) {
		submitNewTask(mNewTaskEntry);
		clearNewTaskEntryFocus();
	}

	/**
	 * May be called from any thread; it only queues mUpdateResults on the main thread.
	 */
	public void taskListChanged(TaskList tl)
	{
		// Call to main UI thread
		mProgressHandler.post(mUpdateResults);
	}

	protected void showAboutDialog(boolean firstLaunch) {

		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.welcome)).append("\n\n");
		String promote = getString(R.string.promote);
		sb.append(promote).append("\n\n");
		sb.append(getString(R.string.attribution)).append("\n\n");
		sb.append(getString(R.string.copyright)).append("\n");
		// On first launch the dialog cannot be cancelled and only Next, which opens login, closes
		// it; later it is cancellable and has site and close buttons.
		if (firstLaunch)  {
			alt_bld.setMessage(sb.toString()).setCancelable(false).setPositiveButton(R.string.next,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            startAuthenticateActivity();
                        }
                    }
                );
		} else {
			alt_bld.setMessage(sb.toString()).setCancelable(true).setPositiveButton(R.string.miroza,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startWebActivity("http://taskapp.example");
                    }
                }).setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
            );
		}
        AlertDialog alert = alt_bld.create();
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.drawable.icon);
        alert.setOwnerActivity(this);

        alert.show();
    }

	protected void showErrorMessageDialog(String msg) {
		showMessageDialog(getString(R.string.error),msg);
	}

	protected void showMessageDialog(String title,String msg) {
		// use common message dialog
		if (mAlertDialog == null) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setCancelable(false).setPositiveButton(R.string.okay,
			   new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   return;
			       }
			   }
			);
			mAlertDialog = alt_bld.create();
			mAlertDialog.setIcon(R.drawable.icon);
			mAlertDialog.setOwnerActivity(this);
		}
		mAlertDialog.setTitle(title);
		mAlertDialog.setMessage(msg);
		// A finishing activity does not show the dialog.
		if (!this.isFinishing()) {
			mAlertDialog.show();
		}
	}

	protected void showAddNoteDialog(Task task) {
        final Dialog dialog = new Dialog(this);
        final Task theTask = task;
        dialog.setContentView(R.layout.addnote);
        dialog.setTitle(getString(R.string.edit_note));
        final Button saveBtn = (Button) dialog.findViewById(R.id.button_save);
        final Button cancelBtn = (Button) dialog.findViewById(R.id.button_cancel);
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsyncAddNote asyncAddNote = new AsyncAddNote();
                AsyncAddNote.Update update = asyncAddNote.new Update();
                // Climbs two parents from the save button to reach a view that contains the body
                // field, so it depends on the addnote layout.
                View noteBody = (View) v.getParent().getParent();
                noteBody = noteBody.findViewById(R.id.body);
                update.note = ((EditText) noteBody).getText().toString();
                update.task = theTask;
                // The note text goes to the API in the background; AsyncAddNote attaches the new
                // note to the task by id when the call succeeds.
                asyncAddNote.execute(update);
                dialog.dismiss();
            }
        });
    
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });    
        dialog.show();
    }

	protected void showEditNoteDialog(Task task) {
        final Dialog dialog = new Dialog(this);
        final Task theTask = task;
        dialog.setContentView(R.layout.addnote);
        dialog.setTitle(getString(R.string.edit_note));
        final Button saveBtn = (Button) dialog.findViewById(R.id.button_save);
        final Button cancelBtn = (Button) dialog.findViewById(R.id.button_cancel);
        final EditText noteBody = (EditText) dialog.findViewById(R.id.body);        
        
        // set old note if exists
		if (!task.getNotes().isEmpty()) {
			Task.Note[] notes = task.getNotes().toArray(new Task.Note[0]);
			// edit the first
			noteBody.setText(notes[0].getText());
		}
        
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsyncAddNote asyncAddNote = new AsyncAddNote();
                AsyncAddNote.Update update = asyncAddNote.new Update();
                View noteBody = (View) v.getParent().getParent();
                noteBody = noteBody.findViewById(R.id.body);
                update.note = ((EditText) noteBody).getText().toString();
                update.task = theTask;
                asyncAddNote.execute(update);
                dialog.dismiss();
            }
        });
    
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });    
        dialog.show();
    }

	protected void startPerferencesActivity() {
		Intent preferencesActivity = new Intent(getBaseContext(),
				Preferences.class);
		startActivity(preferencesActivity);
	}

	protected void startAuthenticateActivity() {
		// start authenticate activity
		Intent i = new Intent(this, getAuthenticateActivityClass());
		// The result comes back in onActivityResult under AUTHENTICATE.
		startActivityForResult(i, AUTHENTICATE);
	}

	protected void startEditTaskActivity(Task task) {
        Intent i = new Intent(this, getEditTaskActivityClass());
        i.putExtra("TASK", task);
        startActivityForResult(i, EDITTASK);
	}

    protected void startAddTaskActivity() {
        Intent i = new Intent(this, getAddTaskActivityClass());
        // getNewTask builds a task from the entry text; on an API error it shows the error and the
        // extra is null.
        i.putExtra("TASK", getNewTask(mNewTaskEntry.getText().toString()));
        startActivityForResult(i, ADDTASK);
    }

	protected void startWebActivity(String url) {
	    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    startActivity(myIntent);
	}

	protected void updateDisplay() {
		
		// The spinner follows the worker count, not the list state.
		if (mBackgroundUpdateActive > 0) {
			showIndeterminateProgressIndicator();
		} else {
			hideIndeterminateProgressIndicator();
		}
		
		// An empty list shows loading while not started or updating, "nothing to do" once restored
		// or downloaded, and neither in any other state.
		if (mTaskList.size() == 0) {
			switch (mTaskList.getState()) {
			    case NOT_STARTED:
			    case UPDATING:
			    	findViewById(R.id.nothingtodo).setVisibility(View.GONE);
			    	findViewById(R.id.loading).setVisibility(View.VISIBLE);
			    	break;
			    case RESTORED: case DOWNLOADED:
			    	findViewById(R.id.loading).setVisibility(View.GONE);
			    	findViewById(R.id.nothingtodo).setVisibility(View.VISIBLE);
			    	break;
			    default:
			    	findViewById(R.id.nothingtodo).setVisibility(View.GONE);
			    	findViewById(R.id.loading).setVisibility(View.GONE);
			    	break;
			}
		} else {
			findViewById(R.id.nothingtodo).setVisibility(View.GONE);
		}
		
		// The progress bar and adapter rebuild follow the state; UPDATED is not handled here, so
		// its rows are only refreshed by invalidateViews in mUpdateResults.
		switch (mTaskList.getState()) {
		    case NOT_STARTED:
		    	mProgressBar.setVisibility(View.GONE);
		        break;
		    case UPDATING:
		    	mProgressBar.setVisibility(View.VISIBLE);
		        break;
		    case DOWNLOADED:
		    	// Set last run time only from a downloaded state
		    	SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
			    saveAuthenticationSettings(settings);
		    	// Same clock as new Date().getTime() in onResume, so the ten-minute check compares
		    	// like values.
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putLong(PREF_LASTRUN, System.currentTimeMillis());
		    	editor.commit();
		    // DOWNLOADED falls through to here after storing the time, sharing the redraw with
		    // RESTORED.
		    case RESTORED:
		    	mProgressBar.setVisibility(View.GONE);
		    	findViewById(R.id.loading).setVisibility(View.GONE);
		    	updateTaskList();
				enableUndo(false);
		    	break;
		    case ERRORED:
		    	hideIndeterminateProgressIndicator();
		    	mProgressBar.setVisibility(View.GONE);
		    	updateTaskList();
		    	break;
		}
		// Refresh is turned back on every time, which undoes resetAuthentication's disable once
		// any redraw runs.
		enableRefresh(true);
	}

	protected TaskFilter getTaskListFilter() {
		return new TaskFilter(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));
	}
	
	protected void updateTaskList() {
		// enable / disable add task form according to authentication
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The API gets the current settings before its ready state decides whether quick add is
		// shown.
		mTaskApi.onUpdateSettings(prefs);
		
        enableAddTask(mTaskApi.isReady());
		
        // The first visible row is taken before setListAdapter resets the scroll.
        int firstPos = mList.getFirstVisiblePosition();
    	
    	// A new adapter is built on each call and given the current display settings.
    	TaskAdapter taskAdapter = new TaskAdapter(this,mTaskList);

    	taskAdapter.setHighlightOverdue(prefs.getBoolean("overduePref", true));
        taskAdapter.setShowPriority(prefs.getBoolean("priorityPref", getResources().getBoolean(R.bool.default_show_priority_pref)));
        taskAdapter.setColorTitle(prefs.getBoolean("colorTitlePref", getResources().getBoolean(R.bool.default_color_title_pref)));
    	String fontsize  = prefs.getString("fontPref", "16");
    	taskAdapter.setFontSize(Integer.parseInt(fontsize));
    	taskAdapter.setShowSeries(prefs.getBoolean("seriesPref", true));
        taskAdapter.setShowStartDate(getResources().getBoolean(R.bool.supports_startdate)
        		&& prefs.getBoolean("prefShowStartDate", true));
        taskAdapter.setShowDueTime(getResources().getBoolean(R.bool.supports_duetime));
        taskAdapter.setShowHierarchy(ShowHierarchyPref);
        setListAdapter(taskAdapter);

    	// restore the previous scroll position
    	if (mList.getFirstVisiblePosition()>=firstPos
    			|| mList.getLastVisiblePosition()<=firstPos) {
    		mList.setSelection(firstPos);
    	}

    	// Focus and helper are cleared only when the entry is empty, so typed text keeps them.
    	if (mNewTaskEntry.length() == 0) {
    		clearNewTaskEntryFocus();
    	}
    	
        // save top 4 items to widget and persist
    	SharedPreferences widgetData = getSharedPreferences(WIDGET_SHARED_PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = widgetData.edit();
    	
		// Writes keys t1Name to t4Name and t1Priority to t4Priority; slots past the list end get
		// empty strings, so with two tasks t3 and t4 are cleared.
		for (int i = 0; i < 4; i++) {
			if (i < mTaskList.size()) {
				editor.putString("t" + (i + 1) + "Name", mTaskList.getTaskAtPosition(i).getName());
				editor.putString("t" + (i + 1) + "Priority", mTaskList.getTaskAtPosition(i).getDisplayPriority());
			} else {
				editor.putString("t" + (i + 1) + "Name", "");
				editor.putString("t" + (i + 1) + "Priority", "");				
			}
		}
	    editor.commit();
	}

	protected Task getNewTask(String taskStr) {
		Task task = null;
		try {
			task = mTaskApi.createTaskObject(taskStr);
		} catch (TaskApiException e) {
			showErrorMessageDialog(e.getMessage());
		}
		return task;
	}

	protected void clearSavedInstanceState() {
		// An empty string marks the cache as cleared; restoreSerializable turns it back into null.
		persistSerializable(TASKLIST_CACHE_KEY,""); // clear Tasklist saved state
	}

	private void resetAuthentication() {
		
    	SharedPreferences settings = getSharedPreferences(SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
	    
		// Order: API reset, controls disabled, last-run time and login data removed, cache
		// cleared, list emptied and set NOT_STARTED, widget file wiped, then login started again.
		mTaskApi.reset();
		
		// reset UI
		enableUndo(false);
		enableRefresh(false);
		enableAddTask(false);

		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_LASTRUN);
    	editor.commit();
    	
    	clearAuthenticationSettings(settings);
		
    	// remove tasklist cache
    	clearSavedInstanceState();
    	
		// clear tasks and widget data
		mTaskList.removeAll();
		// NOT_STARTED makes the next successful login start a fetch in onActivityResult.
		mTaskList.setState(TaskList.State.NOT_STARTED);
		TaskAdapter.reset();
		taskListChanged(mTaskList);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		findViewById(R.id.nothingtodo).setVisibility(View.INVISIBLE);
		SharedPreferences widgetData = getSharedPreferences(WIDGET_SHARED_PREFS_NAME, MODE_PRIVATE);
    	editor = widgetData.edit();
    	editor.clear();
    	editor.commit();
    	
		startAuthenticateActivity();
	}

	protected void fetchTaskList() {
		// onPreExecute sets UPDATING at once on the main thread, so a second call before the first
		// fetch ends does nothing.
		if (mTaskList.getState() != TaskList.State.UPDATING) {
			new AsyncFetchTasks().execute();
		}
	}

	public void onClickRefresh(View v) {
		fetchTaskList();
	}

	public void onClickSpeakNewTask(View v) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_task));
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for one free-form result; onActivityResult uses only the first match.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	protected boolean undoLastUpdate() {
		
		boolean result = false;
		try {
			// An undo error is only shown; the undo item is disabled afterwards either way, and
			// the method returns false in every case.
			mTaskApi.undo();
		} catch (TaskApiException e) {
			showErrorMessageDialog(e.getMessage());
		}
		enableUndo(false);
		return result;
	}

	private void enableUndo(boolean enabled) {
		if (mMenu != null) {
			// Enabled only when requested and the API also reports something to undo.
			mMenu.findItem(R.id.undo).setEnabled(enabled && mTaskApi.isUndoable());
		}
	}
	
	private void enableRefresh(boolean enabled) {
		if (mMenu != null) {
			mMenu.findItem(R.id.refresh).setEnabled(enabled);
		}
	}
	
	private void enableAddTask(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The quick-add bar needs both a ready API and newtaskPref, whose default is the
        // supports_addtask flag; the menu add item follows only the ready state.
        boolean showQuickAdd = (
                enabled &&
                prefs.getBoolean("newtaskPref", getResources().getBoolean(R.bool.supports_addtask))
        );
        mNewTaskLayout.setVisibility(showQuickAdd? View.VISIBLE : View.GONE);
        mNewTaskEntry.setEnabled(showQuickAdd);
        if (mSpeakTaskButton != null)
        	mSpeakTaskButton.setEnabled(showQuickAdd);
        if (mMenu != null) {
            mMenu.findItem(R.id.add).setEnabled(enabled);
        }
	}

	// Persist a stream of serializable data to a file
	protected void persistSerializable(String cacheName,Serializable cache) {

		// Null is skipped; write errors are only logged, leaving the file as the failed write left
		// it.
		if (cache != null) {
			// try-with-resources closes both streams, inner then outer, even when writeObject
			// fails.
			try (FileOutputStream fos = openFileOutput(cacheName, MODE_PRIVATE);
					ObjectOutputStream out = new ObjectOutputStream(fos)) {
				out.writeObject(cache);        
			} catch (IOException e) {
				android.util.Log.w(TAG, "Failed to save cache data to " + cacheName + " [" + e.getMessage() + "]");
			}
		}
	}

	protected Serializable restoreSerializable(String cacheName) {
		Serializable result = null;
		try (FileInputStream fis = openFileInput(cacheName);
				ObjectInputStream in = new ObjectInputStream(fis)) {
			result = (Serializable)in.readObject();
			// The empty-string marker written by clearSavedInstanceState counts as no cache.
			if ("".equals(result)) result = null;
		} catch (IOException e) {
			android.util.Log.w(TAG, "Failed to restore cache data from " + cacheName + " [" + e.getMessage() + "]");
		} catch (ClassNotFoundException e) {
			android.util.Log.w(TAG, "Failed to restore cache data from " + cacheName + " [" + e.getMessage() + "]");
		} catch (RuntimeException e) {
			android.util.Log.w(TAG, "Failed to restore cache data from " + cacheName + " [" + e.getMessage() + "]");
		}
		return result;
	}

	protected void showIndeterminateProgressIndicator() {
		// Turns on the title-bar indicator and swaps the refresh button for the spinner;
		// hideIndeterminateProgressIndicator reverses both.
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		mRefreshButton.setVisibility(View.INVISIBLE);
		mProgressSpinner.setVisibility(View.VISIBLE);
	}

	protected void hideIndeterminateProgressIndicator() {
		getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
		mProgressSpinner.setVisibility(View.INVISIBLE);
		mRefreshButton.setVisibility(View.VISIBLE);
	}

	protected void clearNewTaskEntryFocus() {
		// INVISIBLE keeps the helper's space in the layout, unlike the GONE set in onCreate.
		mNewTaskHelper.setVisibility(View.INVISIBLE);
		mReturnButton.setVisibility(View.INVISIBLE);
		mNewTaskEntry.clearFocus();
	}

	private void enableNewTaskEntryFocus() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    	mReturnButton.setVisibility(View.VISIBLE);

		// The helper row appears on entry touch unless showHelperPref is off.
		if (prefs.getBoolean("showHelperPref", true)) {
			mNewTaskHelper.setVisibility(View.VISIBLE);
		}
	}

	// New task helper event handlers
	public void onClickPriorityHelper(View v) {
		// Labels and inserted values are separate arrays matched by index, and no prefix is added.
		CharSequence[] items = getResources().getStringArray(R.array.priorityHelperArray);
		CharSequence[] values = getResources().getStringArray(R.array.priorityHelperValues);
		showNewTaskHelperSelection(getString(R.string.edit_priority), items, values);
	}

	public void onClickDateHelper(View v) {
		CharSequence[] items = getResources().getStringArray(R.array.dateHelperArray);
		// Each date label is inserted as it stands after a caret prefix.
		showNewTaskHelperSelection(getString(R.string.edit_duedate), items,"^");
	}
	
	public void onClickContextHelper(View v) {
		// TreeSet removes duplicates and sorts: {"work","home","work"} becomes ["home","work"].
		Set<String> items = new TreeSet<String>();
		items.addAll(Arrays.asList(mTaskApi.getContextsArray()));
		showNewTaskHelperSelection(getString(R.string.edit_context), 
				items.toArray(new String[] {}),"@");
	}
	
	public void onClickTaskGroupHelper(View v) {
		Set<String> items = new TreeSet<String>();
		items.addAll(Arrays.asList(mTaskApi.getTaskGroupArray()));
		showNewTaskHelperSelection(getString(R.string.edit_project),
				items.toArray(new String[] {}),"+");
	}
	
	public void onClickTagHelper(View v) {
		Set<String> items = new TreeSet<String>();
		items.addAll(Arrays.asList(mTaskApi.getTagsArray()));
		showNewTaskHelperSelection(getString(R.string.edit_tag),
				items.toArray(new String[] {}),"#");
	}
	
	protected void showNewTaskHelperSelection(CharSequence title, CharSequence[] items,CharSequence[] values,String prefix,String postfix) {
		final String thePrefix = prefix;
		final String thePostfix = postfix;
		final CharSequence[] theValues = values;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
				// Appends a space if needed, the prefix, the value with spaces turned into
				// underscores, the postfix and a space: "call" plus context "my office" gives
				// "call @my_office ".
				if (mNewTaskEntry.getText().length() > 0 && ' '!=mNewTaskEntry.getText().toString().charAt(mNewTaskEntry.length()-1)) {
	            	mNewTaskEntry.append(" ");
	            }
				mNewTaskEntry.append(thePrefix);
	            // In case there are spaces replace with underscores
	            mNewTaskEntry.append(theValues[item].toString().replace(' ','_'));
	            mNewTaskEntry.append(thePostfix);
	            mNewTaskEntry.append(" ");
	        }
	    });
	    builder.setTitle(title);
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * Shows the labels as values with a prefix and no postfix.
	 */
	protected void showNewTaskHelperSelection(CharSequence title, CharSequence[] items,String prefix) {
		showNewTaskHelperSelection(title, items, items, prefix, "");		
	}
	
	/**
	 * Uses separate values with no prefix or postfix.
	 */
	protected void showNewTaskHelperSelection(CharSequence title, CharSequence[] items,CharSequence[] values) {
		showNewTaskHelperSelection(title, items, values, "", "");		
	}
	
	//---------------------------------------------------------------------------------------
	//Hooks for subclasses to implement specifics.
	
	public static enum Action {
		/**
		 * Operation codes that AsyncTaskAction switches on in each of its steps.
		 */
		ADDTASK, UPDATETASK, COMPLETETASK, POSTPONETASK, REPROCESSTASK, DELETETASK
	}
	
	/**
	 * Hooks each backend subclass implements: the API object and the activity classes started for
	 * login, edit and add.
	 */
	protected abstract TaskApi getTaskApiInstance();
	protected abstract Class<?> getAuthenticateActivityClass();
	protected abstract Class<?> getEditTaskActivityClass();
	protected abstract Class<?> getAddTaskActivityClass();

	/**
	 * Login data goes to and from the private Settings file passed in.
	 */
	protected abstract void saveAuthenticationSettings(SharedPreferences settings);
	protected abstract void restoreAuthenticationSettings(SharedPreferences settings);
	protected abstract void clearAuthenticationSettings(SharedPreferences settings);
	//---------------------------------------------------------------------------------------

	//---------------------------------------------------------------------------------------
	//Background worker classes.
	
	private class AsyncFetchTasks extends AsyncTask<Void, Integer, TaskApiException> {
		
		/**
		 * Filled on the worker thread and read in onPostExecute, so the main-thread list is
		 * swapped only there.
		 */
		TaskList newTaskList = null;
		
		@Override
		protected void onPreExecute() {
			mBackgroundUpdateActive++;
			showIndeterminateProgressIndicator();
			// Setting UPDATING before the worker starts shows the progress bar and blocks repeat
			// fetches.
			mTaskList.setState(TaskList.State.UPDATING);
		}
		
		@Override
		protected TaskApiException doInBackground(Void... params) {
			TaskApiException result = null;
			try {
				// Steps 1 to 4 times 25 give 25, 50, 75 and 100 on the progress bar.
				publishProgress(1); //Mark progress as started.
				if (mTaskApi.initialize()) {
					publishProgress(2);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					newTaskList = mTaskApi.getTaskList(prefs);
					publishProgress(3);
					// The state turns DOWNLOADED on the worker, but the new tasks only go in on
					// the main thread in onPostExecute.
					mTaskList.setState(TaskList.State.DOWNLOADED);
					publishProgress(4); //Mark progress as complete.
					
				} else {
					// When initialize returns false the list is left unchanged and set back to
					// NOT_STARTED.
					mTaskList.setState(TaskList.State.NOT_STARTED);
				}
			} catch (TaskApiException e) {
				result = e;
				// On an API error the state is ERRORED and onPostExecute shows the message.
				mTaskList.setState(TaskList.State.ERRORED);
			}
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
	    	mProgressBar.setProgress(progress[0] * 25);
		}

		@Override
        protected void onPostExecute(TaskApiException result) {
			mBackgroundUpdateActive--;
			hideIndeterminateProgressIndicator();
			// The downloaded list replaces the old contents and is then relinked and filtered, the
			// same as the cache restore path.
			if (result == null) {
				if (newTaskList != null) {
					mTaskList.setList(newTaskList);
					mTaskList.relinkByParentIds();
					mTaskList.filterTasks();
				}
			} else {
				showErrorMessageDialog(result.getMessage());
			}
			taskListChanged(mTaskList);
	     }
	}
	
	protected class AsyncTaskAction extends AsyncTask<Task, Void, TaskApiException> {
		
		/**
		 * mTask and mTaskId keep the last task processed, so onPostExecute can find its list
		 * entry; one task per execute, as called here.
		 */
		private Action mAction;
	    private String mNewTaskEntryStr = "";
		private Task mNewTask = null;
		private Task mTask = null;
		private String mTaskId = null;
		
		public AsyncTaskAction(Action action) {
			mAction = action;
		}
		
		@Override
		protected void onPreExecute() {
			mBackgroundUpdateActive++;
			showIndeterminateProgressIndicator();

			switch (mAction) {
			case ADDTASK:
		    	// Only an add saves and clears the entry text, so a failed add can put it back.
		    	mNewTaskEntryStr = mNewTaskEntry.getText().toString();
		    	mNewTaskEntry.setText("");
		    	break;
			default:
				break;
			}
		}
		
		@Override
		protected TaskApiException doInBackground(Task... tasks) {
			TaskApiException result = null;
			try {
				for (Task task : tasks) {
					 // keep for later after action complete
					mTask = task;
					mTaskId = task.getTaskId();
					
					// Add, reprocess and postpone keep the task the API returns; complete and
					// delete return nothing.
					switch (mAction) {
					case ADDTASK:
						mNewTask = mTaskApi.addTask(mTask);
						break;
					case REPROCESSTASK:
						mNewTask = mTaskApi.reprocessTask(mTask);
						break;
					case COMPLETETASK:
						mTaskApi.completeTask(mTask);
						break;
					case POSTPONETASK:
						mNewTask = mTaskApi.postponeTask(mTask);
						break;
					case DELETETASK:
						mTaskApi.deleteTask(mTask);
						break;
					}
				}
			} catch (TaskApiException e) {
				result = e;
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(TaskApiException result) {
			mBackgroundUpdateActive--;
			hideIndeterminateProgressIndicator();
			if (result == null) {
				switch (mAction) {
				case ADDTASK:
				case REPROCESSTASK:
				case POSTPONETASK:
					if (mNewTask != null) {
						// Swaps the local entry, found by its old id, for the API's task.
						mTaskList.replaceTask(mTaskId,mNewTask);
					}
					break;
				case COMPLETETASK:
				case DELETETASK:
					// Complete and delete drop the task from the list only after the API call
					// succeeds.
					mTaskList.removeTaskWithId(mTaskId);
					break;
				}
				// UPDATED makes onPause write the list to the cache file.
				mTaskList.setState(TaskList.State.UPDATED);
			} else {
				// On failure, an add is removed and its text restored, complete and delete call
				// addTaskWithId, and reprocess or postpone only show the error.
				switch (mAction) {
				case ADDTASK:
					mTaskList.removeTaskWithId(mTaskId);
					mNewTaskEntry.setText(mNewTaskEntryStr);
					mNewTaskEntryStr = "";
				    break;
				case COMPLETETASK:
				case DELETETASK:
					mTaskList.addTaskWithId(mTaskId);
					break;
				}
				showErrorMessageDialog(result.getMessage());
			}
            // Filtering runs on success and failure so the visible rows follow the changed list.
            mTaskList.filterTasks();
			taskListChanged(mTaskList);
		}
	}
	
	/**
	 * Sends a note to the API and, on success, attaches the returned note to the task in the list.
	 * The loop stops at the first failure, and only the last note and task id are kept.
	 */
	private class AsyncAddNote extends AsyncTask<AsyncAddNote.Update, Void, TaskApiException> {
	    class Update {
	        public Task task;
	        public String note;
	    };
	    Task.Note newNote;
	    String taskId;
	    @Override
        protected void onPreExecute() {
	        mBackgroundUpdateActive++;
	        showIndeterminateProgressIndicator();
	    }
	    
	    @Override
        protected TaskApiException doInBackground(Update... update) {
	        TaskApiException result = null;
	        for (Update uTask : update) {
	            try {
	                newNote = mTaskApi.addNote(uTask.task,uTask.note);
	                taskId = uTask.task.getTaskId();
	            } catch (TaskApiException e) {
	                result = e;
	                break;
                }
	        }
	        return result;
	    }
	    
	    @Override
        protected void onPostExecute(TaskApiException result) {
	        mBackgroundUpdateActive--;
	        hideIndeterminateProgressIndicator();
	        
	        if (result == null) {
	            // The task is looked up by id so the note goes to the current object even if a
	            // fetch replaced the list meanwhile.
	            Task task = mTaskList.getTaskById(taskId);
	            if (task != null) {
	                task.addNote(newNote);
	            }
	            mTaskList.setState(TaskList.State.UPDATED);
	        } else {
	            showErrorMessageDialog(result.getMessage());
	        }
	        taskListChanged(mTaskList);
	    }
	    
	}
	
	/**
	 * Public, because onActivityResult builds its inner Update with asyncUpdateTask.new Update().
	 * An error is passed back as a message string, and a later error overwrites an earlier one.
	 */
	public class AsyncUpdateTask extends AsyncTask<AsyncUpdateTask.Update, Void, String> {

	    String mTaskId = null;
        Task mNewTask = null;
	    
		public class Update {
	        public Task task;
	        public TaskChangeSet taskChangeSet;
	    };
	    
	    @Override
        protected void onPreExecute() {
	        mBackgroundUpdateActive++;
	        showIndeterminateProgressIndicator();
	    }
	    
	    @Override
        protected String doInBackground(Update... update) {
	        String result = null;
	        for (Update uTask : update) {
	            try {
	            	// A change set with no changes skips the API call; mNewTask stays null and the
	            	// copy already placed by onActivityResult remains.
	            	if (uTask.taskChangeSet.hasChanges()) {
	            		mTaskId = uTask.task.getTaskId();
	            		mNewTask = mTaskApi.updateTask(uTask.task,uTask.taskChangeSet);
	            	}
	            } catch (TaskApiException e) {
	                result = e.getMessage();
                }
	        }
	        return result;
	    }
	    
	    @Override
        protected void onPostExecute(String result) {
	        mBackgroundUpdateActive--;
	        hideIndeterminateProgressIndicator();
	        
	        if (result == null) {
	        	if (mNewTask != null) {
	        		// Replaces the edited task with the version the API returns.
	        		mTaskList.replaceTask(mTaskId,mNewTask);
	        	}
	            mTaskList.setState(TaskList.State.UPDATED);
	        } else {
	            showErrorMessageDialog(result);
	        }
            mTaskList.filterTasks();
			taskListChanged(mTaskList);
	    }
	}
	//---------------------------------------------------------------------------------------
}
