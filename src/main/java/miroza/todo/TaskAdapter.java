/*
 * Binds the tasks of a TaskList to reusable list rows, filling in the title, a short due text,
 * priority colours, status icons, hierarchy indentation and an expandable details panel. getView
 * inflates a row only once and caches its subviews in a ViewHolder stored as the row's tag. Click
 * handlers attached at inflation read the current task back from that holder. Which tasks have
 * their details open is kept in a static set of task ids shared by every instance, and reset()
 * clears it. The display setters change only fields, so they show on rows the next time getView
 * binds them.
 */
package miroza.todo;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TaskAdapter extends BaseAdapter {

	private static final String TAG = "TaskAdapter";

	/**
	 * Caches the subview lookups of one row; the task field is reassigned on every bind, so
	 * listeners attached once at inflation act on whichever task the recycled row now shows.
	 */
	static class ViewHolder {
		View taskinfo;
		TextView title;
		ImageView priority;
		TextView summary;
		TextView due;
		Task task;
		ImageView starred;
		ImageView repeating;
		ImageView group;
		ImageView mine;
		ImageView note;
		TextView detail_status;
		TextView detail_creator;
		TextView detail_owner;
		TextView detail_context;
		TextView detail_location;
		TextView detail_tags;
		TextView detail_start;
        TextView detail_due;
        TextView detail_effort;
        TextView detail_repeat;
        TextView detail_goal;
        View taskexpander;
        ImageView expand_collapsed;
        ImageView expand_expanded;
        ImageView expand_nochildren;
		View taskdetails;
		View detail_note;
		TableLayout detail_note_content;
	}

	/**
	 * Priority values that have their own colours; any other parsed value, including the 0 used
	 * when parsing fails, falls to the priority_0 colours.
	 */
	private static final int P6 = 6;
	private static final int P5 = 5;
	private static final int P4 = 4;
	private static final int P3 = 3;
	private static final int P2 = 2;
	private static final int P1 = 1;

    /**
     * Keyed by task id rather than position, so an opened details panel reopens when its task is
     * bound into a different recycled row or the list is reordered.
     */
    private static Set<String> ExpandedTaskIds = new HashSet<String>();
    private static final SimpleDateFormat DisplayDateFormat = new SimpleDateFormat("E, d MMM yyyy");
    private static final SimpleDateFormat DisplayFullDateFormat = new SimpleDateFormat("EEEE, d MMMMM yyyy");
    /**
     * The pattern begins with a space, so the time can be appended straight after other text.
     */
    private static final SimpleDateFormat DisplayTimeFormat = new SimpleDateFormat(" h:mma");
    private static final SimpleDateFormat DisplayNoteFormat = new SimpleDateFormat("d MMM yyyy h:mma");

    private boolean mShowPriority = true;
    private boolean mColorTitle = false;
    private boolean mHighlightOverdue = true;
    private boolean mShowSeries = true;
	/**
	 * Applied to the title with setTextSize, whose default unit is scaled pixels; it also sets the
	 * priority bar's minimum height.
	 */
	private int mFontSize = 16;
	private boolean mShowStartDate = true;
	private boolean mShowDueTime = true;
    private boolean mShowHierarchy = true;

	private Context context;
	private TaskList elements;

	public TaskAdapter(Context context, TaskList tasks) {
		elements = tasks;
		this.context = context;
	}

	/**
	 * Static, so it collapses the details of every task for all adapters at once.
	 */
	public static void reset() {
        ExpandedTaskIds.clear();
	}

	public void setHighlightOverdue(boolean value) {
		mHighlightOverdue = value;
	}

	public void setShowPriority(boolean value) {
		mShowPriority = value;
	}

	public void setColorTitle(boolean value) {
		mColorTitle = value;
	}

	public void setShowSeries(boolean value) {
		mShowSeries = value;
	}

	public void setFontSize(int value) {
		mFontSize = value;
	}

	public void setShowStartDate(boolean value) {
		mShowStartDate = value;
	}

	public void setShowDueTime(boolean value) {
		mShowDueTime = value;
	}

    public void setShowHierarchy(boolean value) {
        mShowHierarchy = value;
    }

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.getTaskAtPosition(position);
	}

	/**
	 * The position itself is the id, so ids follow rows, not tasks, when the list changes.
	 */
	public long getItemId(int id) {
		return id;
	}

	/**
	 * The id is ignored; the task must already be gone from the TaskList, and this only triggers a
	 * redraw.
	 */
	public void remove(int id) {
		notifyDataSetChanged();
	}

	/**
	 * Recording the id lets getView reopen the panel on later binds; the summary is forced visible
	 * even when series display is off.
	 */
	public void showDetails(View v, Task t) {
        ExpandedTaskIds.add(t.getTaskId());
		View summary = v.findViewById(R.id.tasksummary);
		View moredetails = v.findViewById(R.id.moredetails);
   		summary.setVisibility(View.VISIBLE);
   		moredetails.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves the id in the expanded set; toggleTaskDetails removes it. The summary is hidden only
	 * if the task has none or series display is off, otherwise its current visibility is kept.
	 */
	public void hideDetails(View v, Task t) {
		View summary = v.findViewById(R.id.tasksummary);
		View moredetails = v.findViewById(R.id.moredetails);
		moredetails.setVisibility(View.GONE);
        if(!t.hasSummary() || !mShowSeries)
		    summary.setVisibility(View.GONE);
    }

	public View getView(int position, View convertView, final ViewGroup parent) {
        // Rows past the end of the list get the recycled view back unchanged, which is null when
        // no view was offered.
        if(position >= elements.size())
            return convertView;
		final Task t = elements.getTaskAtPosition(position);
		ViewHolder holder;
		String dueStr;
		// Inflation, holder setup and listener wiring happen only for a new row; recycled rows
		// reuse all of them.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.taskrow, parent, false);
			holder = new ViewHolder();
			holder.taskinfo = convertView.findViewById(R.id.taskinfo);
			holder.title = (TextView) convertView.findViewById(R.id.taskname);
			holder.priority = (ImageView) convertView.findViewById(R.id.taskpriority);
			holder.summary = (TextView) convertView.findViewById(R.id.tasksummary);
			holder.due = (TextView) convertView.findViewById(R.id.taskdue);
			holder.starred = (ImageView) convertView.findViewById(R.id.taskstar);
			holder.repeating = (ImageView) convertView.findViewById(R.id.taskrepeat);
			holder.group = (ImageView) convertView.findViewById(R.id.taskgroup);
			holder.mine = (ImageView) convertView.findViewById(R.id.taskmine);
			holder.note = (ImageView) convertView.findViewById(R.id.tasknote);
			holder.taskdetails = convertView.findViewById(R.id.taskdetails);
			holder.detail_status = (TextView) convertView.findViewById(R.id.detail_status);
			holder.detail_creator = (TextView) convertView.findViewById(R.id.detail_creator);
			holder.detail_owner = (TextView) convertView.findViewById(R.id.detail_owner);
			holder.detail_context = (TextView) convertView.findViewById(R.id.detail_context);
			holder.detail_location = (TextView) convertView.findViewById(R.id.detail_location);
			holder.detail_tags = (TextView) convertView.findViewById(R.id.detail_tags);
			holder.detail_start = (TextView) convertView.findViewById(R.id.detail_start);
            holder.detail_due = (TextView) convertView.findViewById(R.id.detail_due);
			holder.detail_effort = (TextView) convertView.findViewById(R.id.detail_effort);
			holder.detail_repeat = (TextView) convertView.findViewById(R.id.detail_repeat);
			holder.detail_goal = (TextView) convertView.findViewById(R.id.detail_goal);
			holder.detail_note = convertView.findViewById(R.id.detail_note);
			holder.detail_note_content  = (TableLayout) convertView.findViewById(R.id.detail_note_content);
            holder.taskexpander = convertView.findViewById(R.id.taskexpander);
            holder.expand_collapsed = (ImageView) convertView.findViewById(R.id.taskcollapsed);
            holder.expand_expanded = (ImageView) convertView.findViewById(R.id.taskexpanded);
            holder.expand_nochildren = (ImageView) convertView.findViewById(R.id.tasknochildren);

            // Set up required on click events
			holder.taskinfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Details open only where the supports_details resource is true; the holder
					// comes from the clicked view's tag and the clicked view is passed as the root
					// to search for the details panel.
					if(v.getResources().getBoolean(R.bool.supports_details)) {
						Task t = ((ViewHolder)v.getTag()).task;
						toggleTaskDetails(v, (ViewHolder)v.getTag(), t);
					}
				}
            });
			// Returning false leaves the long press unconsumed, so it passes on to any other
			// handler.
			holder.taskinfo.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return false;
				}
            });
            holder.taskexpander.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The holder is read from the expander's parent. Expanding or collapsing asks
                    // the TaskList to show or hide the task's children, which changes the row
                    // count, so the whole list is refreshed.
                    Task task = ((ViewHolder)((View)v.getParent()).getTag()).task;
                    if(task.isExpanded()) {
                        task.setExpanded(false);
                        elements.hide(task);
                    } else {
                        task.setExpanded(true);
                        elements.show(task);
                    }
                    notifyDataSetChanged();
                }
            });

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rebinding the task here is what the listeners rely on after recycling.
		holder.task = t;
		// set what is common across all modes (title, priority, details)
		holder.title.setText(t.getName());
		holder.title.setTextSize(mFontSize);
		// With the default size of 16 the bar is at least 2*16+8 = 40 pixels tall.
		holder.priority.setMinimumHeight(2*mFontSize+8);

        if(!TodoToday.ShowHierarchyPref) {
            // Hide all of the expander icons
            holder.expand_collapsed.setVisibility(View.GONE);
            holder.expand_expanded.setVisibility(View.GONE);
            holder.expand_nochildren.setVisibility(View.GONE);
        } else {
            // Show the expander icon matching the task's children and expanded state
            if(t.hasChildren()) {
                holder.expand_nochildren.setVisibility(View.GONE);

                if(t.isExpanded()) {
                    holder.expand_collapsed.setVisibility(View.GONE);
                    holder.expand_expanded.setVisibility(View.VISIBLE);
                } else {
                    holder.expand_collapsed.setVisibility(View.VISIBLE);
                    holder.expand_expanded.setVisibility(View.GONE);
                }
            } else {
                holder.expand_nochildren.setVisibility(View.VISIBLE);
                holder.expand_collapsed.setVisibility(View.GONE);
                holder.expand_expanded.setVisibility(View.GONE);
            }
        }

		// Both branches set the flags explicitly because a recycled row may still carry the
		// strike-through or bold face of the task it showed before.
		if(t.isComplete())
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			holder.title.setPaintFlags(holder.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if(mHighlightOverdue && t.isOverdue() && !t.isComplete())
			holder.title.setTypeface(Typeface.DEFAULT_BOLD);
		else
			holder.title.setTypeface(Typeface.DEFAULT);
		// The first matching case wins: overdue shows the due date; due with a time shows the
		// time; due without one shows the today string; started shows the due date or
		// started_no_due; a start date shows "starts " and that date; otherwise the due date, or
		// nothing.
		dueStr = "";
		if(t.isOverdue()) {
			Date date = t.getDueDate();
			dueStr += DisplayDateFormat.format(date);
		} else if(t.isDue() && t.getDueTime() != null) {
			Date date = t.getDueTime();
			dueStr += DisplayTimeFormat.format(date);
		} else if(t.isDue()) {
			dueStr += context.getString(R.string.today);
		} else if(t.isStarted()) {
			if(t.getDueDate() == null) {
				dueStr += context.getString(R.string.started_no_due);
			} else {
				dueStr += DisplayDateFormat.format(t.getDueDate());
			}
		} else if(t.getStartDate() != null) {
			dueStr += "starts " + DisplayDateFormat.format(t.getStartDate());
		} else if(t.getDueDate() != null) {
			dueStr += DisplayDateFormat.format(t.getDueDate());
		}
		holder.due.setText(dueStr);

		// A display priority that is not a number leaves 0, which maps to the priority_0 colours.
		int priority = 0;
		try {
			priority = Integer.parseInt(t.getDisplayPriority());
		} catch(NumberFormatException e) {}
		if(mShowPriority) {
			holder.priority.setBackgroundColor(getPriorityBarColor(convertView, priority));
		} else {
			holder.priority.setVisibility(View.GONE);
		}

		if(mColorTitle) {
			holder.title.setTextColor(getPriorityTextColor(convertView, priority));
		}

        if(mShowHierarchy) {
            // add indentation
            float scale = convertView.getResources().getDisplayMetrics().density;
            // Converts 12dp to pixels with rounding; at density 1.5 that is (int)(18 + 0.5) = 18,
            // so an indent of 2 gives 36 pixels of left padding.
            int padding_12dp = (int) (12 * scale + 0.5f);
            holder.taskexpander.setPadding(t.getIndent()*padding_12dp, 0, 0, 0);
        }

		holder.starred.setVisibility(t.isStarred() ? View.VISIBLE : View.GONE);
		holder.repeating.setVisibility(t.isRepeating() ? View.VISIBLE : View.GONE);
		holder.note.setVisibility(t.hasNotes() ? View.VISIBLE : View.GONE);
		holder.group.setVisibility(t.isGroupTask() ? View.VISIBLE : View.GONE);
		holder.mine.setVisibility(t.isMine() ? View.VISIBLE : View.GONE);

		// handle series (summary)
		holder.summary.setText("");
        // The text was cleared first so a recycled row never keeps the previous task's summary.
        if(t.hasSummary())
		    holder.summary.append(t.getSummaryToDisplay());
		holder.summary.setVisibility(mShowSeries ? View.VISIBLE : View.GONE);

		// Details are rendered before being shown so an opened panel never displays another task's
		// data from the recycled row.
		if(ExpandedTaskIds.contains(t.getTaskId())) {
			renderTaskDetails(parent, holder, t);
			showDetails(convertView, t);
		} else {
			hideDetails(convertView, t);
		}
		return convertView;
	}

	/**
	 * Maps priorities 1 to 6 to their bar colour resources; every other value gets
	 * color_priority_0.
	 */
	private int getPriorityBarColor(View convertView, int priority) {
		switch(priority) {
		case P1:
			return convertView.getResources().getColor(R.color.color_priority_1);
		case P2:
			return convertView.getResources().getColor(R.color.color_priority_2);
		case P3:
			return convertView.getResources().getColor(R.color.color_priority_3);
		case P4:
			return convertView.getResources().getColor(R.color.color_priority_4);
		case P5:
			return convertView.getResources().getColor(R.color.color_priority_5);
		case P6:
			return convertView.getResources().getColor(R.color.color_priority_6);
		}
		return convertView.getResources().getColor(R.color.color_priority_0);
	}

	/**
	 * Same mapping as the bar colour, using the text colour resources.
	 */
	private int getPriorityTextColor(View convertView, int priority) {
		switch(priority) {
		case P1:
			return convertView.getResources().getColor(R.color.color_priority_text_1);
		case P2:
			return convertView.getResources().getColor(R.color.color_priority_text_2);
		case P3:
			return convertView.getResources().getColor(R.color.color_priority_text_3);
		case P4:
			return convertView.getResources().getColor(R.color.color_priority_text_4);
		case P5:
			return convertView.getResources().getColor(R.color.color_priority_text_5);
		case P6:
			return convertView.getResources().getColor(R.color.color_priority_text_6);
		}
		return convertView.getResources().getColor(R.color.color_priority_text_0);
	}
	
	/**
	 * Each detail line is hidden when its value is null and otherwise shown with its optional
	 * prefix; resources are read from the parent view.
	 */
	private void renderTaskDetails(View parent, ViewHolder holder, Task t) {
		setViewDetails(holder.detail_status, t.hasStatus() ? t.getStatusToDisplay() : null);
		setViewDetails(holder.detail_creator, parent.getResources().getString(R.string.created_by) + " ", t.hasCreator() ? t.getCreator() : null);
		setViewDetails(holder.detail_owner, parent.getResources().getString(R.string.assigned_to) + " ", t.hasOwner() ? t.getOwner() : null);
		setViewDetails(holder.detail_context, t.hasContext() ? t.getContext() : null);
		setViewDetails(holder.detail_location, t.hasLocation() ? t.getLocation() : null);
		setViewDetails(holder.detail_tags, t.hasTags() ? t.getTagsToDisplay() : null);

        // Don't show start date or due date if none is set
        if(t.getDueDate() == null && t.getStartDate() == null) {
            holder.detail_start.setVisibility(View.GONE);
            holder.detail_due.setVisibility(View.GONE);
        } else {
            // Start date
            if(mShowStartDate || t.getStartDate() != null) {
                holder.detail_start.setText("no start date set");
                if(t.getStartDate() != null) {
                    StringBuffer dateStr = new StringBuffer();
                    dateStr.append(t.getStartDatePrefix());
                    dateStr.append(DisplayFullDateFormat.format(t.getStartDate()));
                    // The start time is controlled by the same mShowDueTime setting as the due
                    // time.
                    if(mShowDueTime && t.getStartTime() != null) {
                        dateStr.append(" ");
                        dateStr.append(DisplayTimeFormat.format(t.getStartTime()));
                    }
                    holder.detail_start.setText(dateStr.toString());
                }
                holder.detail_start.setVisibility(View.VISIBLE);
            } else {
                holder.detail_start.setVisibility(View.GONE);
            }
            // Due date
            if(mShowDueTime || mShowStartDate || t.getDueDate() != null) {
                holder.detail_due.setText("no due date set");
                if(t.getDueDate() != null) {
                    StringBuffer dateStr = new StringBuffer();
                    dateStr.append(t.getDueDatePrefix());
                    dateStr.append(DisplayFullDateFormat.format(t.getDueDate()));
                    if(mShowDueTime && t.getDueTime() != null) {
                        dateStr.append(" ");
                        dateStr.append(DisplayTimeFormat.format(t.getDueTime()));
                    }
                    holder.detail_due.setText(dateStr.toString());
                }
                holder.detail_due.setVisibility(View.VISIBLE);
            } else {
                holder.detail_due.setVisibility(View.GONE);
            }
        }
		// Repeat, effort and goal use the same null-hides rule as the lines above.
		setViewDetails(holder.detail_repeat, t.isRepeating() ? t.getRepeatDescription() : null);
		setViewDetails(holder.detail_effort, t.hasEffort() ? t.getEffort() : null);
		setViewDetails(holder.detail_goal, t.hasGoal() ? t.getGoal() : null);
		// Note views are built only when the task has notes; otherwise the whole note section is
		// hidden.
		if(t.hasNotes()) {
			holder.detail_note.setVisibility(View.VISIBLE);
			renderNotes(parent, holder, t);
		} else {
			holder.detail_note.setVisibility(View.GONE);
		}
	}

	/**
	 * The table is emptied first because it belongs to a recycled row and would otherwise keep the
	 * notes of the task it showed before. Each note adds an optional bold title, an HTML body with
	 * clickable links, an optional owner and date footer, and a spacer before the next note.
	 */
	private void renderNotes(View parent, ViewHolder holder, Task t) {
		holder.detail_note_content.removeAllViews();
		for(Iterator<Task.Note> i = t.getNotes().iterator(); i.hasNext(); ) {
			Task.Note note = i.next();
			if(note.getTitle() != null) {
				TextView noteTitle = new TextView(parent.getContext());
				noteTitle.setTypeface(Typeface.DEFAULT_BOLD);
				noteTitle.setText(note.getTitle());
				holder.detail_note_content.addView(noteTitle);
			}
			TextView noteText = new TextView(parent.getContext());
			// The link movement method makes links in the HTML body respond to taps, and Linkify
			// adds further links for web addresses, email addresses, phone numbers and map
			// addresses found in the text.
			noteText.setMovementMethod(LinkMovementMethod.getInstance());
			noteText.setText(Html.fromHtml(note.getTextAsHtml()));
			Linkify.addLinks(noteText, Linkify.ALL);
			holder.detail_note_content.addView(noteText);
			// The footer is skipped on platform API level 3 and when the note has neither owner
			// nor date; a missing owner becomes empty text so the date still appears.
			if(!"3".equals(Build.VERSION.SDK) && (note.getOwner() != null || note.getDate() != null)) {
				LinearLayout noteFooter = new LinearLayout(parent.getContext());
				TextView noteOwner = new TextView(parent.getContext());
				noteOwner.setText(note.getOwner() == null ? "" : note.getOwner());
				noteOwner.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				// Full width with weight 1 lets the owner take the spare space, pushing the date
				// to the far end of the footer row.
				noteOwner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				noteFooter.addView(noteOwner);
				if(note.getDate() != null) {
					TextView noteDate = new TextView(parent.getContext());
					noteDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					noteDate.setText(DisplayNoteFormat.format(note.getDate()));
					noteFooter.addView(noteDate);
				}
				holder.detail_note_content.addView(noteFooter);
			}
			// Spacers go only between notes, never after the last; 4dp is converted to pixels for
			// the current display density.
			if(i.hasNext()) {
				ImageView padding = new ImageView(parent.getContext());
	    		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, parent.getResources().getDisplayMetrics());
	    		padding.setPadding(0, 0, 0, pad);
				holder.detail_note_content.addView(padding);		
			}
		}
	}
	
	/**
	 * Only a null value hides the view; an empty string still shows it with its prefix.
	 */
	private void setViewDetails(TextView v, String prefix, String text) {
		if(text != null) {
			v.setText(prefix);
			v.append(text);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Overload with no prefix for lines that show only their value.
	 */
	private void setViewDetails(TextView v, String text) {
		setViewDetails(v, "", text);
	}

	/**
	 * Does nothing for tasks without details. isShown is false if the panel or any of its
	 * ancestors is not visible, so that case opens it. Opening records the id and renders before
	 * showing; closing removes the id so later binds keep it closed.
	 */
	public void toggleTaskDetails(View v, ViewHolder holder, Task task) {
		if(task.hasDetails()) {
			if(!v.findViewById(R.id.taskdetails).isShown()) {
	        	ExpandedTaskIds.add(task.getTaskId());
	        	renderTaskDetails(v, holder, task);
                v.invalidate();
				showDetails(v, task);
	        } else {
	        	ExpandedTaskIds.remove(task.getTaskId());
	        	hideDetails(v, task);
	        }
		}
	}
}
