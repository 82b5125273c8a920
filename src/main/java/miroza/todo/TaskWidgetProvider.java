/*
 * Runs a home-screen widget that shows up to four tasks stored in shared preferences. onUpdate
 * schedules a repeating alarm for each widget id, and the alarm's PendingIntent starts
 * UpdateService. The service reads the stored names and priorities, builds one RemoteViews and
 * pushes it to all instances of the widget. A REFRESH broadcast also starts the service. Deleting
 * a widget cancels its alarm, and disabling the last one stops the service.
 */
package miroza.todo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class TaskWidgetProvider extends AppWidgetProvider {
	static final String TAG = "widget";
	static final String REFRESH = "refresh";
	// How many milliseconds between updates
	final static int UPDATE_RATE = 5000;

	static public class UpdateService extends IntentService {
		public UpdateService() {
			super("TaskWidgetProvider$UpdateService");
		}
		
		/**
		 * Runs on the IntentService worker thread. The update targets the provider component, so
		 * every widget instance gets the same views whatever id the intent carries.
		 */
		@Override
		public void onHandleIntent(Intent intent) {
			ComponentName widget = new ComponentName(this, TaskWidgetProvider.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			appWidgetManager.updateAppWidget(widget, buildUpdate(this, intent));
		}

		/**
		 * Priorities "1" to "6" select matching colors; any other value keeps the widget
		 * background color, e.g. "7" shows as no priority.
		 */
		private void updateTaskDisplay(RemoteViews remoteViews, int priorityViewId, int taskViewId, String taskName, String taskPriority) {		
			int color_id = R.color.color_priority_widget_bg;
			
			if ("1".equals(taskPriority)) {
				color_id = R.color.color_priority_1;
			} else if ("2".equals(taskPriority)) {
				color_id = R.color.color_priority_2;
			} else if ("3".equals(taskPriority)) {
				color_id = R.color.color_priority_3;
			} else if ("4".equals(taskPriority)) {
				color_id = R.color.color_priority_4;
			} else if ("5".equals(taskPriority)) {
				color_id = R.color.color_priority_5;
			} else if ("6".equals(taskPriority)) {
				color_id = R.color.color_priority_6;
			}
			
			// Task name
	        remoteViews.setTextViewText(taskViewId, taskName);

	        setTaskPriorityIndicatorColor(remoteViews, priorityViewId, color_id);
		}
		
		/**
		 * The SDK string is parsed as an int. From API 8 the indicator background is set through
		 * setInt. Below that the color is not applied at all, and the indicator is only hidden
		 * when it would show the default color.
		 */
		private void setTaskPriorityIndicatorColor(RemoteViews remoteViews, int priorityViewId, int color_id) {
			remoteViews.setViewVisibility(priorityViewId, View.VISIBLE);
		    if (Integer.parseInt(Build.VERSION.SDK) >= 8 ) { 
		    	// Froyo+
		    	remoteViews.setInt(priorityViewId, "setBackgroundResource", color_id);
		    } else {
		    	// Cupcake/Donut
		    	if (color_id == R.color.color_priority_widget_bg) {
		    		remoteViews.setViewVisibility(priorityViewId, View.INVISIBLE);    		
		    	}
		    }
		}
		
		protected RemoteViews buildUpdate(Context context, Intent intent) {
			// Build an update that holds the updated widget contents
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);		

			// Get task data
			SharedPreferences pref = context
			.getSharedPreferences(TodoToday.WIDGET_SHARED_PREFS_NAME,
					Context.MODE_PRIVATE);
			
			// Missing keys fall back to the default given here, so unset slots show blank names
			// with the default color; only the first slot gets a placeholder message.
			String t1Name = pref.getString("t1Name", "");
			String t1Priority = pref.getString("t1Priority", "");
			String t2Name = pref.getString("t2Name", "");
			String t2Priority = pref.getString("t2Priority", "");
			String t3Name = pref.getString("t3Name", "");
			String t3Priority = pref.getString("t3Priority", "");
			String t4Name = pref.getString("t4Name", "");
			String t4Priority = pref.getString("t4Priority", "");
			
			// Default Message
			if ("".equals(t1Name)) {
				t1Name = "Nothing to do today";
			}

			// Set task 1
			updateTaskDisplay(updateViews, R.id.taskpriority1, R.id.taskname1, t1Name, t1Priority);

			// Set task 2		
			updateTaskDisplay(updateViews, R.id.taskpriority2, R.id.taskname2, t2Name, t2Priority);

			// Set task 3		
			updateTaskDisplay(updateViews, R.id.taskpriority3, R.id.taskname3, t3Name, t3Priority);

			// Set task 4	
			updateTaskDisplay(updateViews, R.id.taskpriority4, R.id.taskname4, t4Name, t4Priority);


			// When user clicks on widget, go to Activity
			Intent defineIntent;
			// The activity class is named by a string resource. If it cannot be loaded, the error
			// is logged and the widget gets no click action, while the task display still updates.
			try {
				defineIntent = new Intent(
						context,
						Class.forName(getString(R.string.widget_activity)));
				PendingIntent pendingIntent = PendingIntent
				.getActivity(context, 0, defineIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.taskwidget, pendingIntent);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
			
			return(updateViews);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    String action = intent.getAction();
	    // Only the REFRESH action is handled here; every other broadcast goes to the base class,
	    // which dispatches onUpdate, onDeleted and the other callbacks.
	    if (REFRESH.equals(action)) {
	    	Intent startIntent = new Intent(context, UpdateService.class);
	        context.startService(startIntent);	    
	    } else {       
	      super.onReceive(context, intent);
	    }
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// One repeating alarm per widget id, every UPDATE_RATE milliseconds, i.e. every five
		// seconds.
		final int count = appWidgetIds.length;
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];
			setAlarm(context, appWidgetId, UPDATE_RATE);
		}
	}
	
	public static void setAlarm(Context context, int appWidgetId, int interval) {
        PendingIntent pendingIntent = createUpdatePendingIntent(context, REFRESH, appWidgetId);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
     
        // ELAPSED_REALTIME counts time since boot and does not wake a sleeping device. The first
        // trigger is now, and each repeat starts UpdateService directly.
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, pendingIntent);
	}
	
	/**
	 * The data URI is built from the action and the widget id, so PendingIntents for different
	 * widgets stay distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching one.
	 */
	public static PendingIntent createUpdatePendingIntent(Context context, String action, int appWidgetId) {
        Intent active = new Intent(context, UpdateService.class);
        active.setAction(action);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // unique data, otherwise Intent.filterEquals() == true for different instances.
        Uri data = Uri.withAppendedPath(Uri.parse("basicwidget://widget/id/#"+action+appWidgetId), String.valueOf(appWidgetId));
        active.setData(data);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
	}
	
	/**
	 * Rebuilds an intent equal to the scheduled one, so cancel matches and removes that widget's
	 * alarm.
	 */
	public static void clearAlarm(Context context, int appWidgetId) {
        PendingIntent pendingIntent = createUpdatePendingIntent(context, REFRESH, appWidgetId);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pendingIntent);
	}
	
	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            clearAlarm(context, appWidgetId);
        }
    }
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Stops any UpdateService still running once no widget instance remains.
		context.stopService(new Intent(context, UpdateService.class));
	}	
}
