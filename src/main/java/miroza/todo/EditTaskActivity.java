package miroza.todo;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * View to edit various attributes for a task. Note that the lists displayed in this view are
 * cached locally. An AsyncTask is invoked in order to synchronize those lists from the server
 * if user explicitly invokes refresh.
 */
public abstract class EditTaskActivity extends ActivityBase
{
    /**
     * Shared by onCreate and by updateStartDate and updateDueDate. The pattern gives the full
     * weekday name, the full month name, a two-digit day and a four-digit year.
     */
    protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
            "EEEEE, MMMMM dd, yyyy");
    /**
     * Twelve-hour clock with an AM/PM marker and no zero padding on the hour, so hour 13 and
     * minute 5 render as "1:05 PM".
     */
    protected static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("h:mm a");
    /**
     * Assigned from the intent extra in onCreate and read by all the setup that follows;
     * saveTaskCallback changes this same object and returns it.
     */
    protected Task mTask = null;
    protected TextView mTaskName;
    protected EditText mStartDate;
    protected EditText mStartTime;
    protected EditText mDueDate;
    protected EditText mDueTime;
    protected Spinner mTaskGroup;
    protected Spinner mPriority;
    protected Spinner mContext;
    protected Spinner mLocation;
    protected Spinner mOwner;
    protected ToggleButton mStar;
    protected EditText mTag;
    protected Spinner mStatus;
    protected Spinner mGoal;
    /**
     * A checked box means the matching attribute has a value; an unchecked box means null is
     * saved. The time boxes are disabled while their date box is unchecked.
     */
    protected CheckBox mStartDateSet;
    protected CheckBox mStartTimeSet;
    protected CheckBox mDueDateSet;
    protected CheckBox mDueTimeSet;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so all five
     * must stay distinct.
     */
    protected static final int DUEDATE_DIALOG_ID = 0;
    protected static final int ERROR_DIALOG_ID = 1;
    protected static final int DUETIME_DIALOG_ID = 2;
    protected static final int STARTDATE_DIALOG_ID = 3;
    protected static final int STARTTIME_DIALOG_ID = 4;
    /**
     * Pending due values, stored in the form that the Date constructor and the pickers use: full
     * year, 0-based month (0 is January), 1-based day, and hours from 0 to 23. They keep their
     * values while the checkbox is unchecked, so checking it again brings back the last value.
     */
    protected int mDueDay;
    protected int mDueMonth;
    protected int mDueYear;
    protected int mDueHours;
    protected int mDueMinutes;
    /**
     * Start-side equivalents of the mDue* fields, with the same units and the same behaviour while
     * unchecked.
     */
    protected int mStartDay;
    protected int mStartMonth;
    protected int mStartYear;
    protected int mStartHours;
    protected int mStartMinutes;
    /**
     * Read by onPrepareDialog, which copies it into the error dialog each time that dialog is
     * shown.
     */
    protected String mErrorMessage = null;
    protected ProgressDialog mProgressDialog;
    /**
     * Created in AsyncRefresh.onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog mRefreshingDialog;

    /**
     * Stores the picked start date as it arrives (month 0-based) and redraws only the start date
     * text.
     */
    protected DatePickerDialog.OnDateSetListener mStartDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    mStartYear = year;
                    mStartMonth = monthOfYear;
                    mStartDay = dayOfMonth;
                    updateStartDate();
                }
            };

    /**
     * hourOfDay runs from 0 to 23; updateStartTime turns it into twelve-hour text.
     */
    protected TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    mStartHours = hourOfDay;
                    mStartMinutes = minute;
                    updateStartTime();
                }
            };

    /**
     * Due-date counterpart of mStartDateSetListener.
     */
    protected DatePickerDialog.OnDateSetListener mDueDateSetListener =
            new DatePickerDialog.OnDateSetListener()
            {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    mDueYear = year;
                    mDueMonth = monthOfYear;
                    mDueDay = dayOfMonth;
                    updateDueDate();
                }
            };

    /**
     * Due-time counterpart of mStartTimeSetListener.
     */
    protected TimePickerDialog.OnTimeSetListener mDueTimeSetListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    mDueHours = hourOfDay;
                    mDueMinutes = minute;
                    updateDueTime();
                }
            };

    /**
     * Template method to initialize content of this view. This method will be called before
     * onInitializeAttributes. Subclass must override this method.
     */
    protected abstract void onInitializeContent();
    
    /**
     * Template method to initialize attributes/properties of the task. This method will be
     * called after onInitializeContent and after the task object has been passed to this
     * activity. Subclass must override this method.
     */
    protected abstract void onInitializeAttributes();

    /**
     * saveTaskCallback calls this factory once per save, so a subclass can return its own
     * TaskChangeSet type.
     */
    protected TaskChangeSet getChangeSetInstance()
    {
        return new TaskChangeSet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout has to be in place before onInitializeContent and the findViewById calls
        // below.
        setContentView(R.layout.activity_edittask);

        // Runs before mTask is read, so this hook cannot use the task.
        onInitializeContent();

        setTitle(R.string.app_name);

        // The launching intent has to carry a Task under "TASK"; if it has no extras, getExtras()
        // returns null and this line throws.
        mTask = (Task) getIntent().getExtras().get("TASK");

        mTaskName = (TextView) findViewById(R.id.edit_taskname);
        mStartDateSet = (CheckBox) findViewById(R.id.edit_startdateset);
        mStartDate = (EditText) findViewById(R.id.edit_startdate);
        mStartTimeSet = (CheckBox) findViewById(R.id.edit_starttimeset);
        mStartTime = (EditText) findViewById(R.id.edit_starttime);
        mDueDateSet = (CheckBox) findViewById(R.id.edit_duedateset);
        mDueDate = (EditText) findViewById(R.id.edit_duedate);
        mDueTimeSet = (CheckBox) findViewById(R.id.edit_duetimeset);
        mDueTime = (EditText) findViewById(R.id.edit_duetime);
        mTaskGroup = (Spinner) findViewById(R.id.edit_taskgroup);
        mPriority = (Spinner) findViewById(R.id.edit_priority);
        mContext = (Spinner) findViewById(R.id.edit_context);
        mLocation = (Spinner) findViewById(R.id.edit_location);
        mOwner = (Spinner) findViewById(R.id.edit_owner);
        mStar = (ToggleButton) findViewById(R.id.edit_star);
        mTag = (EditText) findViewById(R.id.edit_tag);
        mStatus = (Spinner) findViewById(R.id.edit_status);
        mGoal = (Spinner) findViewById(R.id.edit_goal);

        // By this point both the widgets and mTask are set, but the field values and spinner
        // adapters are only filled after this hook returns.
        onInitializeAttributes();
        
        final Button saveBtn = (Button) findViewById(R.id.button_save);
        final Button cancelBtn = (Button) findViewById(R.id.button_cancel);
        final ImageButton addtagBtn = (ImageButton) findViewById(R.id.btn_add_tag);

        mTaskName.setText(mTask.getName());

        if (mTask.getStartDate() != null)
        {
            // Date.getYear counts years since 1900, so 1900 is added back here; updateStartDate
            // and updateTaskAttributes subtract it again.
            mStartYear = mTask.getStartDate().getYear() + 1900;
            mStartMonth = mTask.getStartDate().getMonth();
            mStartDay = mTask.getStartDate().getDate();
            mStartDate.setText(DATE_FORMATTER.format(mTask.getStartDate()));
            mStartDateSet.setChecked(true);
            enableStartDate();
        }
        else
        {
            // With no start date the picker starts at today, but the box stays unchecked, so
            // nothing is saved unless the user checks it.
            Date today = new Date();
            mStartYear = today.getYear() + 1900;
            mStartMonth = today.getMonth();
            mStartDay = today.getDate();
            mStartDateSet.setChecked(false);
            // Besides disabling the field, this unchecks and disables the start-time box.
            disableStartDate();
        }
        if (mTask.getStartTime() != null)
        {
            mStartHours = mTask.getStartTime().getHours();
            mStartMinutes = mTask.getStartTime().getMinutes();
            mStartTime.setText(TIME_FORMATTER.format(mTask.getStartTime()));
            mStartTimeSet.setChecked(true);
            enableStartTime();
        }
        else
        {
            // Zero hours and minutes make the picker start at midnight (12:00 AM).
            mStartHours = 0;
            mStartMinutes = 0;
            mStartTimeSet.setChecked(false);
            disableStartTime();
        }

        // Tapping the field opens the start-date picker; tapping the box switches the field on or
        // off.
        mStartDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editStartDate(v);
            }
        });
        mStartDateSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleStartDate(v);
            }
        });
        mStartTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editStartTime(v);
            }
        });
        mStartTimeSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleStartTime(v);
            }
        });

        // Due date and time follow the same steps as start date and time.
        if (mTask.getDueDate() != null)
        {
            mDueYear = mTask.getDueDate().getYear() + 1900;
            mDueMonth = mTask.getDueDate().getMonth();
            mDueDay = mTask.getDueDate().getDate();
            mDueDate.setText(DATE_FORMATTER.format(mTask.getDueDate()));
            mDueDateSet.setChecked(true);
            enableDueDate();
        }
        else
        {
            Date today = new Date();
            mDueYear = today.getYear() + 1900;
            mDueMonth = today.getMonth();
            mDueDay = today.getDate();
            mDueDateSet.setChecked(false);
            disableDueDate();
        }
        if (mTask.getDueTime() != null)
        {
            mDueHours = mTask.getDueTime().getHours();
            mDueMinutes = mTask.getDueTime().getMinutes();
            mDueTime.setText(TIME_FORMATTER.format(mTask.getDueTime()));
            mDueTimeSet.setChecked(true);
            enableDueTime();
        }
        else
        {
            mDueHours = 0;
            mDueMinutes = 0;
            mDueTimeSet.setChecked(false);
            disableDueTime();
        }

        mDueDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editDueDate(v);
            }
        });
        mDueDateSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleDueDate(v);
            }
        });
        mDueTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                editDueTime(v);
            }
        });
        mDueTimeSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleDueTime(v);
            }
        });

        mTaskGroup.setSelection(0);
        ArrayAdapter<String> taskGroupAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getTaskGroupArray());
        taskGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTaskGroup.setAdapter(taskGroupAdapter);
        // ArrayAdapter.getPosition returns -1 when the task's group is not among the offered
        // values.
        mTaskGroup.setSelection(taskGroupAdapter.getPosition(mTask.getTaskGroup()));

        mPriority.setSelection(0);
        ArrayAdapter<?> priorityAdapter =
                ArrayAdapter.createFromResource(this, R.array.priorityArray,
                        android.R.layout.simple_spinner_item);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPriority.setAdapter(priorityAdapter);
        // Positions come from calculatePositionForPriority, so the entries of
        // R.array.priorityArray must follow the same order as positions 0 to 3 there.
        mPriority.setSelection(calculatePositionForPriority(mTask.getPriority()));

        // Context and owner are built by public methods so that they can be rebuilt after the
        // screen has been created.
        updateContextSpinner();

        mLocation.setSelection(0);
        ArrayAdapter<String> locationAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getLocationArray());
        locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLocation.setAdapter(locationAdapter);
        mLocation.setSelection(locationAdapter.getPosition(mTask.getLocation()));

        updateOwnerSpinner();

        mStar.setChecked(mTask.isStarred());

        // Tags are shown as a comma list; updateTaskAttributes later splits this text on a comma
        // plus optional whitespace.
        mTag.setText(mTask.getTagsAsCommaList());
        addtagBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTagSelection();
            }
        });
        
        mStatus.setSelection(0);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getStatusArray());
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStatus.setAdapter(statusAdapter);
        mStatus.setSelection(statusAdapter.getPosition(mTask.getStatus()));

        mGoal.setSelection(0);
        ArrayAdapter<String> goalAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getGoalArray());
        goalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGoal.setAdapter(goalAdapter);
        mGoal.setSelection(goalAdapter.getPosition(mTask.getGoal()));

        saveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveTaskCallback();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Returns no data; mTask is only changed on the save path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Populates the Spinner for contexts and selects the context of the task.
     */
    public void updateContextSpinner()
    {
        // An empty array leaves the spinner disabled. updateTaskAttributes treats position 0 as
        // clearing the context, so whatever sits at index 0 of the array works as the "none"
        // choice.
        mContext.setSelection(0);
        ArrayAdapter<String> contextAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getContextArray());
        contextAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mContext.setAdapter(contextAdapter);
        mContext.setSelection(contextAdapter.getPosition(mTask.getContext()));
        mContext.setEnabled(contextAdapter.getCount() > 0);
    }

    /**
     * If owner of the task is not in the list of users returned from cache, we need to refresh
     * the content of the Spinner. This method will populate the Spinner for users.
     */
    public void updateOwnerSpinner()
    {
        // Unlike the context spinner, position 0 here is never turned into a null owner by
        // updateTaskAttributes.
        mOwner.setSelection(0);
        ArrayAdapter<String> ownerAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getUserArray());
        ownerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mOwner.setAdapter(ownerAdapter);
        mOwner.setSelection(ownerAdapter.getPosition(mTask.getOwner()));
        mOwner.setEnabled(ownerAdapter.getCount() > 0);
    }

    /**
     * Template method to apply validation for the task. By default an error will be displayed if
     * name of the task is empty. Subclass can override this method to apply some validations on
     * the task.
     * 
     * @return True if the task is valid.
     */
    protected boolean onValidateBeforeSave()
    {
        boolean valid = true;
        // Only an exactly empty name fails; a name made only of spaces passes.
        if ("".equals((mTaskName.getText().toString())))
        {
            showErrorMessageDialog("Task name is empty");
            valid = false;
        }
        return valid;
    }

    private void saveTaskCallback()
    {
        // If validation fails the screen stays open. If it passes, mTask is changed in place and
        // the change set flags only the attributes that differ.
        if (onValidateBeforeSave())
        {
            TaskChangeSet changeSet = getChangeSetInstance();
            updateTaskAttributes(mTask, changeSet);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("TASK", mTask);
            resultIntent.putExtra("CHANGESET", changeSet);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Template method to get the legal value for task group.
     */
    protected String[] getTaskGroupArray()
    {
        // The default empty array gives a spinner with no items; getSelectedItem then returns
        // null, which updateTaskAttributes skips.
        return new String[0];
    }

    /**
     * Template method to get the legal value for owners of the task.
     */
    protected String[] getUserArray()
    {
        return new String[0];
    }

    /**
     * Template method to get the legal values for location.
     */
    protected String[] getLocationArray()
    {
        return new String[0];
    }

    /**
     * Template method to get the legal values for context.
     */
    protected String[] getContextArray()
    {
        return new String[0];
    }

    /**
     * Template method to get the legal values for tags.
     */
    protected String[] getTagArray()
    {
        // Supplies the choices in showTagSelection; the empty default gives an empty list dialog.
        return new String[0];
    }
    
    /**
     * Template method to get the legal values for goals.
     */
    protected String[] getGoalArray()
    {
        return new String[0];
    }
    
    /**
     * Template method to get the legal values for statuses.
     */    
    protected String[] getStatusArray()
    {
        return new String[0];
    }

    /**
     * calculatePriorityForPosition reverses this mapping but sends position 3 and above to "N", so
     * a priority such as "0" comes back as "N" after a save.
     */
    protected int calculatePositionForPriority(String priority)
    {
        // priorities "1".."3" map to positions 0..2, anything else to the last position
        return "1".equals(priority) ? 0 : "2".equals(priority) ? 1 : "3".equals(priority) ? 2 : 3;
    }

    protected String calculatePriorityForPosition(int position)
    {
        String retVal;
        switch (position)
        {
            case 0:
                retVal = "1";
                break;
            case 1:
                retVal = "2";
                break;
            case 2:
                retVal = "3";
                break;
            default:
                retVal = "N";
                break;
        }
        return retVal;
    }

    /**
     * Takes no parameters and reports no progress; the result is the caught exception, or null on
     * success.
     */
    protected class AsyncRefresh extends AsyncTask<Void, Void, TaskApiException>
    {
        @Override
        protected void onPreExecute()
        {
            // Shows an indeterminate progress dialog with an empty title while the lists refresh.
            mRefreshingDialog =
                    ProgressDialog.show(EditTaskActivity.this, "", EditTaskActivity.this
                            .getString(R.string.refreshing), true);
        }

        @Override
        protected TaskApiException doInBackground(Void... params)
        {
            TaskApiException result = null;
            try
            {
                // Runs on the worker thread, so refreshCachedLists must not touch views.
                refreshCachedLists();
            }
            catch (TaskApiException e)
            {
                // Only TaskApiException is caught and handed to onPostExecute; any other exception
                // is not caught here.
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(TaskApiException result)
        {
            try
            {
                // Any exception from dismiss is ignored so that the result below is still handled.
                mRefreshingDialog.dismiss();
            }
            catch (Exception e)
            {
            }
            if (result == null)
            {
                // On success the activity relaunches itself with the same intent, so onCreate runs
                // again and rebuilds the spinners from the refreshed lists. Unsaved edits are lost
                // because the intent still carries the original task.
                Intent intent = EditTaskActivity.this.getIntent();
                EditTaskActivity.this.finish();
                EditTaskActivity.this.startActivity(intent);
            }
            else
            {
                // On failure the form stays as it is and the exception message is shown.
                EditTaskActivity.this.showErrorMessageDialog(result.getMessage());
            }
        }
    }

    /**
     * Called only from AsyncRefresh.doInBackground, off the UI thread; failures should be thrown
     * as TaskApiException so they reach the error dialog.
     */
    protected abstract void refreshCachedLists() throws TaskApiException;

    protected void updateStartDate()
    {
        if (mStartDateSet.isChecked())
        {
            // The Date constructor takes years since 1900 and a 0-based month, which matches how
            // the fields are stored once 1900 is subtracted.
            Date date = new Date(mStartYear - 1900, mStartMonth, mStartDay);
            mStartDate.setText(DATE_FORMATTER.format(date));
        }
        else
        {
            // Unchecked means the field shows empty text, not the value still held in the int
            // fields.
            mStartDate.setText(null);
        }
    }

    protected void updateStartTime()
    {
        if (mStartTimeSet.isChecked())
        {
            // A full Date is built so the formatter has a real instant to format; only the hour
            // and minute appear, so 13:05 shows as "1:05 PM".
            Date date = new Date(mStartYear - 1900, mStartMonth, mStartDay, mStartHours,
                    mStartMinutes);
            mStartTime.setText(TIME_FORMATTER.format(date));
        }
        else
        {
            mStartTime.setText(null);
        }
    }

    protected void updateDueDate()
    {
        if (mDueDateSet.isChecked())
        {
            // Same conversion as updateStartDate, using the due fields.
            Date date = new Date(mDueYear - 1900, mDueMonth, mDueDay);
            mDueDate.setText(DATE_FORMATTER.format(date));
        }
        else
        {
            mDueDate.setText(null);
        }
    }

    protected void updateDueTime()
    {
        if (mDueTimeSet.isChecked())
        {
            // Same as updateStartTime, using the due fields.
            Date date = new Date(mDueYear - 1900, mDueMonth, mDueDay, mDueHours, mDueMinutes);
            mDueTime.setText(TIME_FORMATTER.format(date));
        }
        else
        {
            mDueTime.setText(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editmenu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        boolean retVal = false;
        // Only the refresh item is handled here; every other item is passed to the superclass.
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Each tap starts a new AsyncRefresh.
                new AsyncRefresh().execute();
                retVal = true;
                break;
        }
        if (!retVal)
        {
            retVal = super.onMenuItemSelected(featureId, item);
        }
        return retVal;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case ERROR_DIALOG_ID:
                dialog = buildErrorDialog();
                break;
            case DUEDATE_DIALOG_ID:
                dialog =
                        new DatePickerDialog(this, mDueDateSetListener, mDueYear, mDueMonth,
                                mDueDay);
                break;
            case DUETIME_DIALOG_ID:
                dialog =
                        new TimePickerDialog(this, mDueTimeSetListener, mDueHours, mDueMinutes,
                                false);
                break;
            case STARTDATE_DIALOG_ID:
                dialog =
                        new DatePickerDialog(this, mStartDateSetListener, mStartYear, mStartMonth,
                                mStartDay);
                break;
            case STARTTIME_DIALOG_ID:
                dialog =
                        new TimePickerDialog(this, mStartTimeSetListener, mStartHours,
                                mStartMinutes, false);
                break;
            // Unknown ids return null.
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every show, including reuse of the cached error dialog, so each time the
        // dialog shows the current mErrorMessage.
        switch (id)
        {
            case ERROR_DIALOG_ID:
                ((AlertDialog) dialog).setMessage(mErrorMessage);
                break;
        }
    }

    private AlertDialog buildErrorDialog()
    {
        // Not cancelable, and the OK button only closes it. A message is set at creation so the
        // dialog is built with a message area that onPrepareDialog can later overwrite.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setCancelable(false).setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                }).setIcon(R.drawable.icon).setTitle(R.string.error).setMessage(R.string.error);
        AlertDialog dialog = alt_bld.create();
        return dialog;
    }

    public void editStartDate(View v)
    {
        // Shows the start-date dialog, seeded only on its first creation, as noted in
        // onCreateDialog.
        showDialog(STARTDATE_DIALOG_ID);
    }

    public void editStartTime(View v)
    {
        showDialog(STARTTIME_DIALOG_ID);
    }

    public void toggleStartDate(View v)
    {
        // By the time this runs, the click has already flipped the checkbox, so isChecked gives
        // the new state.
        if (mStartDateSet.isChecked())
        {
            enableStartDate();
        }
        else
        {
            disableStartDate();
        }
    }

    public void toggleStartTime(View v)
    {
        if (mStartTimeSet.isChecked())
        {
            enableStartTime();
        }
        else
        {
            disableStartTime();
        }
    }

    protected void enableStartDate()
    {
        // The start-time box is re-enabled but left unchecked, so the time stays off until the
        // user checks it too.
        mStartDate.setClickable(true);
        mStartDate.setEnabled(true);
        updateStartDate();
        mStartTimeSet.setEnabled(true);
    }

    protected void disableStartDate()
    {
        // The time box is unchecked before disableStartTime runs, so its updateStartTime call
        // clears the time text instead of drawing it again.
        mStartDate.setClickable(false);
        mStartDate.setEnabled(false);
        updateStartDate();
        mStartTimeSet.setChecked(false);
        mStartTimeSet.setEnabled(false);
        disableStartTime();
    }

    protected void enableStartTime()
    {
        mStartTime.setClickable(true);
        mStartTime.setEnabled(true);
        // Text appears only if the start-time box is checked; otherwise it is cleared.
        updateStartTime();
    }

    protected void disableStartTime()
    {
        // Only the field is disabled; the checkbox keeps its state, and updateStartTime decides
        // the text from it.
        mStartTime.setClickable(false);
        mStartTime.setEnabled(false);
        updateStartTime();
    }

    public void editDueDate(View v)
    {
        // Shows the due-date dialog, seeded only on its first creation, as noted in
        // onCreateDialog.
        showDialog(DUEDATE_DIALOG_ID);
    }

    public void editDueTime(View v)
    {
        showDialog(DUETIME_DIALOG_ID);
    }

    public void toggleDueDate(View v)
    {
        // Works like toggleStartDate for the due side.
        if (mDueDateSet.isChecked())
        {
            enableDueDate();
        }
        else
        {
            disableDueDate();
        }
    }

    public void toggleDueTime(View v)
    {
        if (mDueTimeSet.isChecked())
        {
            enableDueTime();
        }
        else
        {
            disableDueTime();
        }
    }

    protected void enableDueDate()
    {
        // Same as enableStartDate: the due-time box is enabled but not checked.
        mDueDate.setClickable(true);
        mDueDate.setEnabled(true);
        updateDueDate();
        mDueTimeSet.setEnabled(true);
    }

    protected void disableDueDate()
    {
        // Same order as disableStartDate: uncheck before disableDueTime so the due-time text is
        // cleared.
        mDueDate.setClickable(false);
        mDueDate.setEnabled(false);
        updateDueDate();
        mDueTimeSet.setChecked(false);
        mDueTimeSet.setEnabled(false);
        disableDueTime();
    }

    protected void enableDueTime()
    {
        mDueTime.setClickable(true);
        mDueTime.setEnabled(true);
        updateDueTime();
    }

    protected void disableDueTime()
    {
        mDueTime.setClickable(false);
        mDueTime.setEnabled(false);
        updateDueTime();
    }

    /**
     * Updates the passed in task with values from the UI components in this view. For each
     * attribute whose UI component is shown, the value of the component is compared with the
     * attribute of the task; if they differ, the setter of the attribute is called and the
     * modified attribute is marked in the change set.
     */
    protected void updateTaskAttributes(Task task, TaskChangeSet changeSet)
    {
        // The name is always compared, whether or not its view is shown.
        String taskName = mTaskName.getText().toString();
        if (!taskName.equals(task.getName()))
        {
            task.setName(mTaskName.getText().toString());
            changeSet.setUpdateName(true);
        }
        // isShown is true only when the view and all its ancestors are visible, so a subclass can
        // hide a widget to leave its attribute untouched.
        if (mTaskGroup.isShown())
        {
            String listName = (String) mTaskGroup.getSelectedItem();
            if ((listName != null) && (!listName.equals(task.getTaskGroup())))
            {
                task.setTaskGroup(listName);
                changeSet.setUpdateTaskGroup(true);
            }
        }
        if (mStartDateSet.isShown())
        {
            // there must be a better way than doing presence, toggle option,
            // and present value/null value
            if (mStartDateSet.isChecked())
            {
                // Date.equals compares milliseconds, so a stored start date that has a time of day
                // does not equal this midnight Date and is saved as changed.
                Date date = new Date(mStartYear - 1900, mStartMonth, mStartDay);
                if ((task.getStartDate() == null) || (!task.getStartDate().equals(date)))
                {
                    task.setStartDate(date);
                    changeSet.setUpdateStartDate(true);
                }
            }
            else if (task.getStartDate() != null)
            {
                task.setStartDate(null);
                changeSet.setUpdateStartDate(true);
            }
        }
        if (mStartTimeSet.isShown())
        {
            if (mStartTimeSet.isChecked())
            {
                // The start time is stored as a full Date that combines the start date fields with
                // the hour and minute. If the date box is unchecked, those fields still hold today
                // or the last picked date.
                Date date =
                        new Date(mStartYear - 1900, mStartMonth, mStartDay, mStartHours,
                                mStartMinutes);
                if ((task.getStartTime() == null) || (!task.getStartTime().equals(date)))
                {
                    task.setStartTime(date);
                    changeSet.setUpdateStartTime(true);
                }
            }
            else if (task.getStartTime() != null)
            {
                task.setStartTime(null);
                changeSet.setUpdateStartTime(true);
            }
        }
        if (mDueDateSet.isShown())
        {
            if (mDueDateSet.isChecked())
            {
                Date date = new Date(mDueYear - 1900, mDueMonth, mDueDay);
                if ((task.getDueDate() == null) || (!task.getDueDate().equals(date)))
                {
                    task.setDueDate(date);
                    changeSet.setUpdateDueDate(true);
                }
            }
            else if (task.getDueDate() != null)
            {
                task.setDueDate(null);
                changeSet.setUpdateDueDate(true);
            }
        }
        if (mDueTimeSet.isShown())
        {
            if (mDueTimeSet.isChecked())
            {
                Date date =
                        new Date(mDueYear - 1900, mDueMonth, mDueDay, mDueHours, mDueMinutes);
                if ((task.getDueTime() == null) || (!task.getDueTime().equals(date)))
                {
                    task.setDueTime(date);
                    changeSet.setUpdateDueTime(true);
                }
            }
            else if (task.getDueTime() != null)
            {
                task.setDueTime(null);
                changeSet.setUpdateDueTime(true);
            }
        }
        // Example: with position 3, the value is "N"; a task whose priority is null or "0" then
        // differs and is marked changed.
        if (mPriority.isShown())
        {
            int position = mPriority.getSelectedItemPosition();
            String priority = calculatePriorityForPosition(position);
            if (!priority.equals(task.getPriority()))
            {
                task.setPriority(priority);
                changeSet.setUpdatePriority(true);
            }
        }
        if (mContext.isShown())
        {
            // Position 0 clears a context that is set. Otherwise a value is written when it
            // differs from a non-null context, or when the task has none and position 0 is not
            // selected. A null context with position 0 stays unchanged.
            if ((task.getContext() != null) && (mContext.getSelectedItemPosition() == 0))
            {
                task.setContext(null);
                changeSet.setUpdateContext(true);
            }
            else
            {
                String contextName = (String) mContext.getSelectedItem();
                if (((contextName != null) && (task.getContext() != null) && (!contextName.equals(task.getContext())))
                        || ((task.getContext() == null) && (mContext.getSelectedItemPosition() != 0)))
                {
                    task.setContext(contextName);
                    changeSet.setUpdateContext(true);
                }
            }
        }
        if (mLocation.isShown())
        {
            if ((task.getLocation() != null) && (mLocation.getSelectedItemPosition() == 0))
            {
                task.setLocation(null);
                changeSet.setUpdateLocation(true);
            }
            else
            {
                String locationName = (String) mLocation.getSelectedItem();
                if (((locationName != null) && (task.getLocation() != null) && (!locationName
                        .equals(task.getLocation())))
                        || ((task.getLocation() == null) && (mLocation.getSelectedItemPosition() != 0)))
                {
                    task.setLocation(locationName);
                    changeSet.setUpdateLocation(true);
                }
            }
        }
        // A set owner changes only to a different non-null name. A null owner is filled only when
        // an entry past position 0 is chosen, and position 0 never clears it.
        if (mOwner.isShown())
        {
            String ownerName = (String) mOwner.getSelectedItem();
            if ((task.getOwner() != null) && (ownerName != null)
                    && (!ownerName.equals(task.getOwner())))
            {
                task.setOwner(ownerName);
                changeSet.setUpdateOwner(true);
            }
            else if (task.getOwner() == null && (mOwner.getSelectedItemPosition() > 0))
            {
                task.setOwner(ownerName);
                changeSet.setUpdateOwner(true);
            }
        }
        if (mStar.isShown())
        {
            // XOR is true only when the stored flag and the toggle differ.
            if (task.isStarred() ^ mStar.isChecked())
            {
                task.setStarred(mStar.isChecked());
                changeSet.setUpdateStar(true);
            }
        }
        if (mTag.isShown())
        {
            Set<String> tagSet = task.getTags();
            Set<String> newTagSet = new TreeSet<String>();
            // Splits on a comma followed by at most one whitespace character. "work, home,,work"
            // gives "work", "home", "" and "work"; the empty piece is dropped, and the TreeSet
            // removes duplicates and sorts, giving {home, work}. Extra spaces, as in "a,  b", stay
            // on the tag.
            String[] tagArr = mTag.getText().toString().split(",\\s?");
            for (int t = 0; t < tagArr.length; t++)
            {
                if (!"".equals(tagArr[t]))
                    newTagSet.add(tagArr[t]);
            }
            // Set.equals compares elements regardless of the set class, so only a real change in
            // tags is flagged; if getTags returns null, the comparison is false and the tags are
            // set.
            if (!newTagSet.equals(tagSet))
            {
                task.setTags(newTagSet);
                changeSet.setUpdateTags(true);
            }
        }
        if (mStatus.isShown())
        {
            // Status uses the same position-0 clearing rule as context.
            if ((task.getStatus() != null) && (mStatus.getSelectedItemPosition() == 0))
            {
                task.setStatus(null);
                changeSet.setUpdateStatus(true);
            }
            else
            {
                String status = (String) mStatus.getSelectedItem();
                if (((status != null) && (task.getStatus() != null) && (!status
                        .equals(task.getStatus())))
                        || (task.getStatus() == null && (mStatus.getSelectedItemPosition() != 0)))
                {
                    task.setStatus(status);
                    changeSet.setUpdateStatus(true);
                }
            }
        }
        if (mGoal.isShown())
        {
            // Goal uses the same position-0 clearing rule as context.
            if ((task.getGoal() != null) && (mGoal.getSelectedItemPosition() == 0))
            {
                task.setGoal(null);
                changeSet.setUpdateGoal(true);
            }
            else
            {
                String goalName = (String) mGoal.getSelectedItem();
                if (((goalName != null) && (task.getGoal() != null) && (!goalName.equals(task.getGoal())))
                        || ((task.getGoal() == null) && (mGoal.getSelectedItemPosition() != 0)))
                {
                    task.setGoal(goalName);
                    changeSet.setUpdateGoal(true);
                }
            }
        }
    }

    protected void showTagSelection()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Held in a final local so the click handler can index into the same array it was given.
        final CharSequence[] items = getTagArray();
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // Adds ", " before the new tag unless the field is empty or already ends in a
                // comma. "home" plus "work" gives "home, work"; "home," gives "home,work", which
                // the split in updateTaskAttributes still reads as two tags.
                if (mTag.length() > 0
                        && mTag.getText().toString()
                                .charAt(mTag.length() - 1) != ',')
                {
                    mTag.append(", ");
                }
                mTag.append(items[item]);
            }
        });
        builder.setTitle(getString(R.string.edit_tag));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
