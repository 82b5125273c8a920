package miroza.todo;

import android.app.Dialog;
import android.content.Context;

/**
	A task dialog box	
**/
public class TaskDialog extends Dialog
{
	/**
	 * Only passes the context on; no theme or content is set here.
	 */
	public TaskDialog(Context context)
	{
		super(context);
	}	
}
