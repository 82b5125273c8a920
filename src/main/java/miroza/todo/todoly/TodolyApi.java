package miroza.todo.todoly;

import android.content.SharedPreferences;

import miroza.todo.Base64;
import miroza.todo.ListCache;
import miroza.todo.SmartAddHelper;
import miroza.todo.Task;
import miroza.todo.TaskApi;
import miroza.todo.TaskApiException;
import miroza.todo.TaskChangeSet;
import miroza.todo.TaskFilter;
import miroza.todo.TaskList;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodolyApi extends TaskApi {

	/**
	 * Base URL for all endpoints, which a system property of that name can replace. Each endpoint
	 * path is appended directly, so the value needs its trailing slash.
	 */
	private static String APIURL = System.getProperty("todoly.apiurl", "https://todo.ly/api/");

	/**
	 * Only priorities 1 to 3 are sent when adding a task; anything else, including "4", is left
	 * off the request.
	 */
	private static String REGEX_PRIORITY = "[123]";

	private static final String FILTERTODAYID = "-1";
	/**
	 * Project id for the inbox. fetchProjects maps it to an empty name, and createTaskObject
	 * assigns it when an item has no ProjectId.
	 */
	private static final String FILTERINBOXID = "0";

	private String mUsername = null;
	private String mPassword = null;
	private String mToken = null;
	/**
	 * Read by each request method to decide whether the token must be renewed before use.
	 */
	private Date mTokenExpiration = null;
	private boolean mProUser = false;

	/**
	 * Static, so every holder of the instance, including the edit screen, sees the same id-to-name
	 * map. It is null until fetchProjects runs, and isReady reports false while it is null.
	 */
	protected static ListCache CachedProjects = null;

	/**
	 * Holds only projects the user does not own, mapping each id to the owner's name, which is
	 * used as the task creator.
	 */
	protected static ListCache CachedSharedProjects = null;

	/**
	 * Formats due dates sent to the server and parses the DueDate strings it returns. Locale.US
	 * keeps month abbreviations in English whatever the device language.
	 */
	private static SimpleDateFormat TodolyDateFormat = new SimpleDateFormat(
			"dd MMM yy", Locale.US);

	/**
	 * Constructor
	 */
	protected TodolyApi() {
		super();
	}

	/**
	 * Returns an instance of the TodolyApi
	 */
	public static TaskApi getInstance() {
		// instance is the field inherited from TaskApi, so the first call creates the one object
		// that later calls share.
		if (instance == null) {
			instance = new TodolyApi();
		}
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#initialize()
	 */
	@Override
	public boolean initialize() throws TaskApiException {
		// Returns false without any network call when either credential is missing.
		boolean ret = false;

		if (mUsername != null && mPassword != null) {
			// A new token is requested when none is held or the held one has expired.
			if (mToken == null || mTokenExpiration.before(new Date())) {
				initializeSessionToken();
			}

			// Initialize the cached lists
			if (CachedProjects == null || CachedSharedProjects == null) {
				fetchProjects();
			}
			// User data is fetched on each initialize so the pro flag reflects the server's
			// current answer.
			fetchUser();
			ret = true;
		}

		return ret;
	}
	
	protected void initializeSessionToken() throws TaskApiException {
			// ensure mToken gets set to null before we call out to the server
			// (otherwise the token wouldn't get updated)
			mToken = null;
		try {
			JSONObject tokenObj = todolyGetAuthenticationToken(mUsername,
					mPassword);
			mToken = tokenObj.getString("TokenString");
			String date = tokenObj.getString("ExpirationTime");
			// The digits between "Date(" and the next ")" are taken as epoch milliseconds. For
			// "/Date(1000)/", start lands just after the parenthesis, end at the closing one, and
			// "1000" becomes a Date 1000 ms after the epoch.
			int start = date.indexOf("Date(")+5;
			int end = date.indexOf(")", start);
			mTokenExpiration = new Date(Long.parseLong(date.substring(start,
					end)));
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#reset()
	 */
	@Override
	public void reset() {
		// Clears credentials, token and both shared caches, so isInitialized and isReady both
		// report false until login and fetchProjects run again.
		mUsername = null;
		mPassword = null;
		CachedProjects = null;
		CachedSharedProjects = null;
		mToken = null;
		mTokenExpiration = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return mUsername != null && mPassword != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#isReady()
	 */
	@Override
	public boolean isReady() {
		return CachedProjects != null && CachedSharedProjects != null;
	}

	@Override
	public Task addTask(Task task) throws TaskApiException {
		JSONObject taskObj = null;
		Map<String, String> props = new TreeMap<String, String>();
		props.put("Content", task.getName());
		String p = task.getPriority();
		if (p != null && p.matches(REGEX_PRIORITY)) {
			props.put("Priority", task.getPriority());
		}
		if (task.getTaskGroup() != null) {
			// The group name is turned back into its project id through the cache, so the name
			// must already be cached.
			props.put("ProjectId", CachedProjects.getIdForItem(task
					.getTaskGroup()));
		}
		if (task.getDueDate() != null) {
			props.put("DueDate", TodolyDateFormat.format(task.getDueDate()));
		}

		taskObj = todolyCreateItem(props);
		Task newTask = createTaskObject(taskObj);
		// Parent and position are applied by a second update on the id the server just assigned.
		// The task is rebuilt from that later response so it reflects both changes.
		if (task.getParentId() != null) {
			Map<String, String> updates = new TreeMap<String, String>();
			updates.put("ParentId", task.getParentId());
			updates.put("ItemOrder", String.valueOf(task.getPosition()));
			
			taskObj = todolyUpdateItem(newTask.getTaskId(), updates);
			newTask = createTaskObject(taskObj);
		}

		return newTask;
	}

	@Override
	public TaskList getTaskList(SharedPreferences prefs) throws TaskApiException {
		JSONArray tasks;
		try {
			// All items are fetched in one request and filtered here.
			tasks = todolyGetAllItems();
			TaskList taskList = new TaskList(new TaskFilter(prefs));
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject taskObj = tasks.getJSONObject(i);
				// Compares the string form of Checked, so only items marked unchecked become tasks
				// and completed ones are dropped.
				String checked = taskObj.getString("Checked");
				if ("false".equals(checked)) {
					Task task = createTaskObject(taskObj);
					taskList.add(task);
				}
			}
			return taskList;
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	@Override
	public Task updateTask(Task task, TaskChangeSet changeSet) throws TaskApiException {
		// Only fields flagged in the change set are sent, so values that were not changed stay
		// untouched on the server.
		Map<String, String> updateTask = new HashMap<String, String>();
		if (changeSet.isUpdateName()) {
			updateTask.put("Content", task.getName());
		}
		if (changeSet.isUpdateDueDate()) {
			// A null due date is sent as an empty string, which clears it.
			updateTask.put("DueDate", task.getDueDate() == null ? "" : TodolyDateFormat
					.format(task.getDueDate()));
		}
		if (changeSet.isUpdatePriority()) {
			updateTask.put("Priority", task.getPriority());
		}
		if (changeSet.isUpdateTaskGroup()) {
			String projectId = CachedProjects.getIdForItem(task.getTaskGroup());
			updateTask.put("ProjectId", projectId);
		}
		JSONObject taskObj = todolyUpdateItem(task.getTaskId(), updateTask);
		Task newTask = createTaskObject(taskObj);
		// The response describes only this item, so children are carried over from the task passed
		// in.
		newTask.addChildren(task.getChildren());
		return newTask;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#addNote(miroza.todo.Task,
	 * java.lang.String)
	 */
	@Override
	public Task.Note addNote(Task task, String note) throws TaskApiException {
		Map<String, String> updateTask = new HashMap<String, String>();
		updateTask.put("Notes", HtmlEncode(note).replace("\n", "<br/>"));
		todolyUpdateItem(task.getTaskId(), updateTask);
		// The returned note carries only the text given, nothing from the server response.
		return new Task.Note(null, note, null);
	}

	@Override
	public Task completeTask(Task task) throws TaskApiException {
		// The task passed in is returned unchanged after it is marked checked on the server.
		completeTask(task.getTaskId());
		return task;
	}

	@Override
	public Task postponeTask(Task task) throws TaskApiException {
		Map<String, String> updateTask = new HashMap<String, String>();
		// The due date becomes the task's postpone date in the server format, and the task is
		// rebuilt from the response.
		updateTask.put("DueDate", TodolyDateFormat.format(task
				.getPostponeDate()));
		JSONObject taskObj = todolyUpdateItem(task.getTaskId(), updateTask);
		return createTaskObject(taskObj);
	}

	@Override
	public Task reprocessTask(Task task) throws TaskApiException {

		Map<String, String> updateTask = new HashMap<String, String>();
		// One update both moves the item back to the inbox and clears its due date.
		updateTask.put("ProjectId", FILTERINBOXID);
		updateTask.put("DueDate", "");
		JSONObject taskObj = todolyUpdateItem(task.getTaskId(), updateTask);
		return createTaskObject(taskObj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#deleteTask(miroza.todo.Task)
	 */
	@Override
	public void deleteTask(Task task) throws TaskApiException {
		todolyDeleteItem(task.getTaskId());
	}

	/**
	 * Reloads the cached project lists from the server
	 */
	public void fetchProjects() throws TaskApiException {
		// Both caches are replaced with empty ones before the request, so if the request fails
		// they stay empty rather than null.
		CachedProjects = new ListCache();
		CachedSharedProjects = new ListCache();
		JSONArray projects = todolyGetAllProjects();
		// The inbox entry goes in first under an empty name, so tasks with no project have a
		// cached group.
		CachedProjects.put(FILTERINBOXID, "");
		addProjects(projects);
	}

	public void fetchUser() throws TaskApiException {
		JSONObject object = todolyGetUser();
		try {
			// A response without IsProUser surfaces as a TaskApiException.
			mProUser = object.getBoolean("IsProUser");
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	/**
	 * Adds the projects and their children to the cached lists
	 */
	private void addProjects(JSONArray projects) throws TaskApiException {
		// Walks the project tree depth first, so nested child projects land in the same flat
		// caches as top-level ones.
		try {
			for (int i = 0; i < projects.length(); i++) {
				JSONObject project = projects.getJSONObject(i);
				CachedProjects.put(project.getString("Id"), project
						.getString("Content"));
				// Projects the user does not own are also recorded with the owner's name, which
				// createTaskObject uses to mark group tasks.
				if (!project.getBoolean("IsOwnProject"))
					CachedSharedProjects.put(project.getString("Id"), project
							.getString("ProjectShareOwnerName"));
				JSONArray children = project.getJSONArray("Children");
				if (children.length() > 0) {
					addProjects(children);
				}
			}
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
	}

	@Override
	protected StringBuffer doGetRequest(String urlStr) throws TaskApiException {

		HttpGet httpReq = new HttpGet(urlStr);

		// Unlike POST and DELETE, renewal here needs a held token. The Basic-auth request made
		// while initializeSessionToken has cleared the token therefore does not try to renew
		// again.
		if (mToken != null && mTokenExpiration != null
				&& mTokenExpiration.before(new Date())) {
			initializeSessionToken();
		}
		
		if (mToken == null) {
			// Todo.ly supports basic authentication
			String credentials = mUsername + ":" + mPassword;
			String encodedCredential = Base64.encodeBytes(credentials
					.getBytes());
			httpReq.addHeader("Authorization", "Basic " + encodedCredential);
		} else {
			httpReq.addHeader("Token", mToken);
		}

		// The inherited doHttpRequest performs the call and returns the response body.
		return doHttpRequest(httpReq);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#doPostRequest(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	protected StringBuffer doPostRequest(String urlStr, String payload)
			throws TaskApiException {

		HttpPost httpReq = new HttpPost(urlStr);
		
		// Renews whenever a known expiry has passed, whether or not a token is currently held.
		if (mTokenExpiration != null
				&& mTokenExpiration.before(new Date())) {
			initializeSessionToken();
		}

		if (mToken == null) {
			// If no session token is available, use basic authentication
			String credentials = mUsername + ":" + mPassword;
			String encodedCredential = Base64.encodeBytes(credentials
					.getBytes());
			httpReq.addHeader("Authorization", "Basic " + encodedCredential);
		} else {
			// If session token is available, use that instead
			httpReq.addHeader("Token", mToken);
		}

		if (payload != null) {
			try {
				// The body is sent as UTF-8. A null payload sends the POST with no body.
				httpReq.setEntity(new StringEntity(payload, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new TaskApiException(e);
			}
		}

		return doHttpRequest(httpReq);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#doDeleteRequest(java.lang.String)
	 */
	@Override
	protected StringBuffer doDeleteRequest(String urlStr)
			throws TaskApiException {

		HttpDelete httpReq = new HttpDelete(urlStr);
		
		// Same renewal rule as doPostRequest.
		if (mTokenExpiration != null
				&& mTokenExpiration.before(new Date())) {
			initializeSessionToken();
		}

		if (mToken == null) {
			// If no session token is available, use basic authentication
			// Todo.ly supports basic authentication
			String credentials = mUsername + ":" + mPassword;
			String encodedCredential = Base64.encodeBytes(credentials
					.getBytes());
			httpReq.addHeader("Authorization", "Basic " + encodedCredential);
		} else {
			// If session token is available, use that instead
			httpReq.addHeader("Token", mToken);
		}

		return doHttpRequest(httpReq);
	}

	/**
	 * /api/{version}/authentication/token.format
	 * 
	 */
	protected JSONObject todolyGetAuthenticationToken(String email,
			String password) throws TaskApiException {
		JSONObject resp = doJSONObjectGetRequest(APIURL + "authentication/token.json");
		if (resp.has("ErrorCode")) {
			throw new TodolyApiException(resp);
		}
		return resp;
	}

	/**
	 * /api/{version}/authentication/isauthenticated.format https://todo.ly/api
	 * /authentication/isauthenticated.json
	 * 
	 */
	protected boolean todolyIsAuthenticated(String username, String password) throws TaskApiException {
		// Credentials are stored before the request because doGetRequest builds the Basic header
		// from these fields.
		mUsername = username;
		mPassword = password;
		String respStr = doGetRequest(
				APIURL + "authentication/isauthenticated.json").toString();

		boolean success = false;
		// Success means the body is exactly "true". Any other body clears the credentials, so
		// isInitialized reports false.
		if ("true".equals(respStr)) {
			success = true;
		} else {
			mUsername = null;
			mPassword = null;
		}

		return success;
	}

	/**
	 * /api/{version}/items.format https://todo.ly/api/items.json
	 * 
	 */
	protected JSONArray todolyGetAllItems() throws TaskApiException {
		// Returns every item, checked or not; getTaskList does the filtering.
		return doJSONArrayGetRequest(APIURL + "items.json");
	}

	/**
	 * /api/{version}/filters/{id}/items.format https://todo.ly/api/filters/
	 * {id}/items.json
	 */
	protected JSONArray todolyGetItems(String id) throws TaskApiException {
		// The id is inserted as given; for example, "0" gives filters/0/items.json.
		return doJSONArrayGetRequest(APIURL + "filters/" + id + "/items.json");
	}

	/**
	 * /api/{version}/projects.format
	 */
	protected JSONArray todolyGetAllProjects() throws TaskApiException {
		return doJSONArrayGetRequest(APIURL + "projects.json");
	}

	/**
	 * /api/{version}/user.format https://todo.ly/api/user.json
	 * 
	 */
	protected JSONObject todolyGetUser() throws TaskApiException {
		return doJSONObjectGetRequest(APIURL + "user.json");
	}

	/**
	 * /api/{version}/items/{id}.format
	 */
	protected JSONObject todolyUpdateItem(String id,
			Map<String, String> updateList) throws TaskApiException {
		JSONObject taskObj;
		try {
			JSONObject itemObject = new JSONObject();
			Iterator<?> it = updateList.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) it.next();
				// Each map entry becomes a string property of the JSON body. The response is
				// parsed as the updated item.
				itemObject.put((String) pairs.getKey(), (String) pairs
						.getValue());
			}

			StringBuffer respStr = doPostRequest(APIURL + "items/" + id
					+ ".json", itemObject.toString());
			taskObj = new JSONObject(respStr.toString());
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
		return taskObj;
	}

	/**
	 * Creates a task with the specified data using the TodolyAPI
	 * 
	 * @param props
	 *            The data for the task to be created
	 * @return The JSON object containing the response from the API
	 * @throws TaskApiException
	 * 
	 *             /api/{version}/items.format
	 */
	protected JSONObject todolyCreateItem(Map<String, String> props)
			throws TaskApiException {
		JSONObject taskObj;
		try {
			JSONObject itemObject = new JSONObject();
			Iterator<?> it = props.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) it.next();
				// Each property becomes a string field of the new item's JSON body. The response
				// is parsed as the created item, including its server-assigned Id.
				itemObject.put((String) pairs.getKey(), (String) pairs
						.getValue());
			}

			StringBuffer respStr = doPostRequest(APIURL + "items.json", itemObject.toString());

			taskObj = new JSONObject(respStr.toString());
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}
		return taskObj;
	}

	/**
	 * /api/{version}/items/{id}.format
	 * 
	 * @param id
	 * @throws TaskApiException
	 */
	protected void todolyDeleteItem(String id)
			throws TaskApiException {
		// Uses the XML form of the endpoint, so a failure is detected by finding an ErrorCode
		// element in the body text rather than by parsing.
		String respStr = doDeleteRequest(APIURL + "items/" + id +
				".xml").toString();
		if (respStr.contains("<ErrorCode>")) {
			throw new TaskApiException(respStr);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see miroza.todo.TaskApi#createTaskObject(java.lang.String)
	 */
	@Override
	public Task createTaskObject(String taskStr) throws TaskApiException {
		Task task = new TodolyTask();
		// Parses typed text into a local task through SmartAddHelper, resolving group names
		// against the project cache.
		SmartAddHelper.createSmartTask(taskStr, task,	"!", "![(1-4)]",
				"+", null, "#", "^", CachedProjects, null);
		// Tasks without a priority get "4", the lowest value.
		if (task.getPriority() == null) {
			task.setPriority("4");
		}
		// Place the task at the bottom
		task.setPosition(9999);
		// "new" followed by the current milliseconds marks a task the server has not created yet.
		// It is unique only to the millisecond.
		task.setTaskId("new" + System.currentTimeMillis());
		return task;
	}

	public Task createTaskObject(JSONObject taskObj) throws TaskApiException {
		Task task;
		try {
			task = new TodolyTask();
			task.setTaskId(taskObj.getString("Id"));
			task.setName(taskObj.getString("Content"));
			// An empty or unparseable DueDate leaves the due date null, because
			// parseDateFromString returns null on failure.
			task.setDueDate(parseDateFromString(taskObj.getString("DueDate")));
			task.setPriority(taskObj.getString("Priority"));
			// When ItemOrder is null, the position keeps the Task default.
			if (!taskObj.isNull("ItemOrder")) {
				task.setPosition(taskObj.getInt("ItemOrder"));
			}
			// Items without a project belong to the inbox and show an empty group name.
			if (taskObj.isNull("ProjectId")) {
				task.setTaskGroupId(FILTERINBOXID);
				task.setTaskGroup("");
			} else {
				task.setTaskGroupId(taskObj.getString("ProjectId"));
				String project = CachedProjects.get(taskObj
						.getString("ProjectId"));
				if (project == null) {
					// Project is not in the cache yet, reload the projects
					fetchProjects();
					project = CachedProjects.get(taskObj
							.getString("ProjectId"));
				}
				// If the id is still missing after the refetch, the group name is null.
				task.setTaskGroup(project);
			}
			if (CachedSharedProjects.containsKey(task.getTaskGroupId())) {
				task.setGroupTask(true);
				task.setCreator(CachedSharedProjects.get(task
						.getTaskGroupId()));
			}
			if (!taskObj.isNull("ParentId")) {
				task.setParentId(taskObj.getString("ParentId"));
			}
			if (taskObj.has("Notes")
					&& taskObj.getString("Notes").length() > 0) {
				String note = HtmlDecode(taskObj.getString("Notes"));
				task.addNote(new Task.Note(null, note.replace("\n\n", "\n"), null));
			}
		} catch (JSONException e) {
			throw new TaskApiException(e);
		}

		return task;
	}

	public void completeTask(String taskId) throws TaskApiException {
		Map<String, String> updateTask = new HashMap<String, String>();
		// Completion is an update setting Checked to "true", the field getTaskList tests.
		updateTask.put("Checked", "true");
		todolyUpdateItem(taskId, updateTask);
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		mUsername = username;
	}

	/**
	 * @return the mUsername
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		mToken = token;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * @param tokenExpiration
	 *            the tokenExpiration to set
	 */
	public void setTokenExpiration(Date tokenExpiration) {
		mTokenExpiration = tokenExpiration;
	}

	/**
	 * @return the tokenExpiration
	 */
	public Date getTokenExpiration() {
		return mTokenExpiration;
	}

	/**
	 * @return the pro account status
	 */
	public boolean isProUser() {
		return mProUser;
	}

	@Override
	public String[] getTaskGroupArray() {
		// Includes the empty inbox name. Returns an empty array before fetchProjects has run.
		return CachedProjects == null ? new String[0] : CachedProjects
				.values().toArray(new String[0]);
	}

	public static Date parseDateFromString(String dateStr) {
		Date date = null;
		try {
			// A ParseException is swallowed so callers get null, for example for an empty DueDate.
			date = TodolyDateFormat.parse(dateStr);
		} catch (ParseException e) {
		}
		return date;
	}
}
