package miroza.todo.todoly;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;

import miroza.todo.ListCache;
import miroza.todo.Task;
import miroza.todo.TaskApi;
import miroza.todo.TodoToday;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class TodolyTodoTodayBase extends TodoToday {
	
	private final static String PROJECT_CACHE_KEY = "projectCache";
	private final static String SHARED_PROJECT_CACHE_KEY = "sharedProjectCache";

	@Override
	protected TaskApi getTaskApiInstance() {
		return TodolyApi.getInstance();
	}

	@Override
	protected Class<?> getAuthenticateActivityClass() {
		return TodolyAuthenticate.class;
	}

	@Override
	public void onClickTaskGroupHelper(View v) {
		// A TreeSet sorts the project names and drops duplicates, and removing the empty string
		// keeps a blank entry out of the picker.
		Set<String> items = new TreeSet<String>();
		items.addAll(Arrays.asList(mTaskApi.getTaskGroupArray()));
		items.remove("");
		showNewTaskHelperSelection(getString(R.string.edit_project), items.toArray(new String[0]), "+");
	}

	@Override
	protected void restoreAuthenticationSettings(SharedPreferences settings) {
		String username = settings.getString("username", null);
		String password = settings.getString("password", null);
		String token = settings.getString("token", null);
		// A missing expiration defaults to 0, so the token expiry becomes the epoch date rather
		// than null.
		long expiration = settings.getLong("tokenexpiration", 0);
		
		((TodolyApi)mTaskApi).setUsername(username);
		((TodolyApi)mTaskApi).setPassword(password);
		((TodolyApi)mTaskApi).setToken(token);
		((TodolyApi)mTaskApi).setTokenExpiration(new Date(expiration));

	}

	@Override
	protected void saveAuthenticationSettings(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		String username = ((TodolyApi)mTaskApi).getUsername();
		String password = ((TodolyApi)mTaskApi).getPassword();
		String token = ((TodolyApi)mTaskApi).getToken();
		Date expiration = ((TodolyApi)mTaskApi).getTokenExpiration();
		// Null fields are skipped, so a value already stored under that key is left in place
		// rather than removed.
		if (username != null) editor.putString("username", username);
		if (password != null) editor.putString("password", password);
		if (token != null) editor.putString("token", token);
		if (expiration != null) editor.putLong("tokenexpiration",expiration.getTime());
		editor.commit();
	}

	@Override
	protected void clearAuthenticationSettings(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("username");
		editor.remove("password");
		editor.remove("token");
		editor.remove("tokenexpiration");
		editor.commit();
	}

	@Override
	protected void showAddNoteDialog(Task task) {
		// Adding and editing a note both open the same dialog.
		showEditNoteDialog(task);
	}

	@Override
	protected Class<?> getEditTaskActivityClass() {
		return TodolyEditTask.class;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The base menu is built first, and the add-note entry is then dropped when the account is
		// not pro.
		if (!((TodolyApi)mTaskApi).isProUser()) {
			menu.removeItem(R.id.addnote);
		}
	}

	@Override
	protected Class<?> getAddTaskActivityClass() {
		return TodolyAddTask.class;
	}
	
	@Override
	protected void clearSavedInstanceState() {
		persistSerializable(PROJECT_CACHE_KEY, "");
		persistSerializable(SHARED_PROJECT_CACHE_KEY, "");
		super.clearSavedInstanceState();
	}
	
	@Override
	protected void persistInstanceState() {
		super.persistInstanceState();
		persistSerializable(PROJECT_CACHE_KEY, TodolyApi.CachedProjects);
		persistSerializable(SHARED_PROJECT_CACHE_KEY, TodolyApi.CachedSharedProjects);
		
	}
	@Override
	protected void restoreInstanceStateOnCreate() {
		// A cache is filled only while it is still null, so caches already loaded in memory in
		// this process win over the persisted copies.
		if (TodolyApi.CachedProjects == null) {
			TodolyApi.CachedProjects = (ListCache)restoreSerializable(PROJECT_CACHE_KEY);
		}
		if (TodolyApi.CachedSharedProjects == null) {
			TodolyApi.CachedSharedProjects = (ListCache)restoreSerializable(SHARED_PROJECT_CACHE_KEY);
		}
		super.restoreInstanceStateOnCreate();
	}
	
}
