/*
 * Task variant that keeps at most one note and counts membership in a shared project as details.
 */
package miroza.todo.todoly;

import miroza.todo.Task;

public class TodolyTask extends Task {
	
	private static final long serialVersionUID = 1L;

	@Override
	public boolean hasDetails() {
		return hasNotes() || isGroupTask();
	}

	@Override
	public void addNote(Note note) {
		// Only 1 note supported. Clear existing notes
		getNotes().clear();
		getNotes().add(note);
	}

}
