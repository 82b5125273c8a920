package miroza.todo.todoly;

import android.os.Bundle;
import android.widget.TextView;

public class TodolyAddTask extends TodolyEditTask {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Reuses the edit screen, changing only its heading to the new-task label.
		TextView title = (TextView) findViewById(R.id.label_title);
		title.setText(getString(R.string.new_task)); 
	}
}
