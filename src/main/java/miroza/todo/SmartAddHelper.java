package miroza.todo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartAddHelper {
	/**
	 * The patterns are matched against the whole word. Abbreviated weekdays need a leading caret;
	 * full names and today/tomorrow/yesterday take it optionally.
	 */
	private static String TODAY = "\\^?[Tt]oday";
	private static String TOMORROW = "\\^?[Tt]omorrow";
	private static String YESTERDAY = "\\^?[Yy]esterday";
	private static String MONDAY = "(\\^[Mm]on|\\^?[Mm]onday)";
	private static String TUESDAY = "(\\^[Tt]ue|\\^?[Tt]uesday)";
	private static String WEDNESDAY = "(\\^[Ww]ed|\\^?[Ww]ednesday)";
	private static String THURSDAY = "(\\^[Tt]hu|\\^?[Tt]hursday)";
	private static String FRIDAY = "(\\^[Ff]ri|\\^?[Ff]riday)";
	private static String SATURDAY = "(\\^[Ss]at|\\^?[Ss]aturday)";
	private static String SUNDAY = "(\\^[Ss]un|\\^?[Ss]unday)";
    /**
     * Must stay outside the legal results of daysFromToday, which are -1, 0, 1 and 1..7.
     */
    public static int ERRORCODE = -2;

    public static int daysFromToday(String dateStr){
        if(dateStr.matches(TODAY))
            return 0;
        else if(dateStr.matches(TOMORROW))
            return 1;
        else if(dateStr.matches(YESTERDAY))
            return -1;
        else {
            int today = new Date().getDay();
            int dueday = 0; // day of week, 0 = Sunday
            if(dateStr.matches(SUNDAY))
                dueday = 0;
            else if(dateStr.matches(MONDAY))
                dueday = 1;
            else if(dateStr.matches(TUESDAY))
                dueday = 2;
            else if(dateStr.matches(WEDNESDAY))
                dueday = 3;
            else if(dateStr.matches(THURSDAY))
                dueday = 4;
            else if(dateStr.matches(FRIDAY))
                dueday = 5;
            else if(dateStr.matches(SATURDAY))
                dueday = 6;
            else
                return ERRORCODE;

            // a weekday always refers to the next occurrence, never today
            return dueday - today < 1 ? dueday - today + 7 : dueday - today;
        }
    }

    public static Date getRelativeDueDate(int offset) {
        Date now = new Date();
        // Keeps the current time of day. An offset of 7 adds 604800000 ms.
        Date due = new Date(now.getTime() + offset*24*60*60*1000L);
        return due;
    }

	
	/**
	 * Used to return both a date and the task with the date removed.
	 *
	 */
	public static class TaskDate {
		public Date date;
		public String task;
	}
	
	/**
	 * Finds a date in a string and returns a TaskDate object. The return value is null if no date
	 * is found. Recognized formats are:
	 * 4 July 2009
	 * 1 Jan 2010
	 * 15 January 2006
	 * and the same without a year, in which case the current year is used.
	 */
	public static TaskDate extractDateFromString(String taskStr) {
		// date, space, month, space, year					
		String year = String.valueOf(new Date().getYear() + 1900);
		
		// Each pattern needs whitespace before the day number, so a date at the very start of the
		// text is not found. The greedy leading .* makes the last date in the text win.
		Pattern ddMMMMMYYYY = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s" +
											  "([Jj]anuary|[Ff]ebruary|[Mm]arch|[Aa]pril|[Mm]ay|" +
											  "[Jj]une|[Jj]uly|[Aa]ugust|[Ss]eptember|" +
											  "[Oo]ctober|[Nn]ovember|[Dd]ecember)\\s" +
											  "([0-9][0-9][0-9][0-9]).*");
		Pattern ddMMMYYYY = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s" +
											"([Jj]an|[Ff]eb|[Mm]ar|[Aa]pr|" +
											"[Mm]ay|[Jj]un|[Jj]ul|[Aa]ug|" +
											"[Ss]ep|[Oo]ct|[Nn]ov|[Dd]ec)\\s" +
											"([0-9][0-9][0-9][0-9]).*");
		Pattern ddMMMMM = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s" +
		"([Jj]anuary|[Ff]ebruary|[Mm]arch|[Aa]pril|[Mm]ay|" +
		"[Jj]une|[Jj]uly|[Aa]ugust|[Ss]eptember|" +
		"[Oo]ctober|[Nn]ovember|[Dd]ecember).*");
		Pattern ddMMM = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s" +
		"([Jj]an|[Ff]eb|[Mm]ar|[Aa]pr|" +
		"[Mm]ay|[Jj]un|[Jj]ul|[Aa]ug|" +
		"[Ss]ep|[Oo]ct|[Nn]ov|[Dd]ec).*");

		// Order matters. The abbreviated patterns would also match inside a full name ("Jan" in
		// "January") and leave "uary" in the task. The year-less patterns would match a dated
		// string and leave the year behind, so full names and years are tried first.
		String dateFormat = "dd MMMMM yyyy";
		TaskDate result = extractDateFromString(ddMMMMMYYYY, dateFormat, taskStr, "");
		
		if(result == null){					
			dateFormat = "dd MMM yyyy";
			result = extractDateFromString(ddMMMYYYY, dateFormat, taskStr, "");
			
			if(result == null) {
				dateFormat = "dd MMMMM yyyy";
				result = extractDateFromString(ddMMMMM, dateFormat, taskStr, year);
				
				if(result == null) {
					dateFormat = "dd MMM yyyy";
					result = extractDateFromString(ddMMM, dateFormat, taskStr, year);
				}
			}
		}
		
		return result;
	}
	
	private static TaskDate extractDateFromString(Pattern regex, String dateFormat, String taskStr, String year) {
		TaskDate result = new TaskDate();
		Matcher m = regex.matcher(taskStr);
		// Month names are English whatever the default locale. The formatter is lenient, so the
		// day range 0-39 the regex allows rolls over: 31 Feb 2010 becomes 3 Mar 2010.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);		
		if (m.matches()) {
			int start = m.start(2);
			int end = m.end(m.groupCount());			
			// With an explicit year the extra "" leaves a trailing space. DateFormat.parse(String)
			// ignores unparsed trailing text.
			String dateStr = taskStr.substring(start, end) + " " + year;

			// start - 1 drops the whitespace or caret just before the day number. The regex
			// guarantees that character exists. For example, "pay rent on 4 July 2009 now" gives
			// "pay rent on", trimmed to "pay rent", plus endStr " now", which makes "pay rent
			// now".
			String startStr = taskStr.substring(0, start - 1);
			if (startStr.endsWith(" on"))
				startStr = startStr.substring(0,	startStr.length() - 3);					
			else if (startStr.endsWith(" due"))
				startStr = startStr.substring(0, startStr.length() - 4);
			String endStr = taskStr.substring(end, taskStr.length());
			String taskWithoutDate = startStr + endStr;
			
			Date date;
			try {
				if (dateStr.startsWith("^"))
					date = formatter.parse(dateStr.substring(1));
				else
					date = formatter.parse(dateStr);
			}
			catch (ParseException e) {
				// Returning null lets the caller fall through to the next pattern.
				return null;
			}
			result.task = taskWithoutDate;
			result.date = date;
		} else {
			result = null;
		}		
		return result;
	}

	/**
	 * This fills in a Task object with information it finds in a string. 
	 * 
	 * Searches for a date, then for a priority, a task group, a context, and tags.
	 * Impossible to enter a date that is also a priority, task group, context, or tag.
	 * e.g. 1 July 2010 will always be treated as a single string
	 * 
	 */
	public static Task createSmartTask(String taskStr, Task task, String prefixPriority, String priorityPattern, String prefixTaskGroup, String prefixContext, String prefixTag, String prefixDate, ListCache cachedTaskGroups, ListCache cachedContexts) throws TaskApiException {
		// Function logic:
		
		// First split the string by spaces
		// Then take each individual string and check its first character
		// if it is equal to any of the prefix characters of pri, task, con or tag
		// parse them accordingly
		// else re-add them into the string buffer
		if (taskStr == null || taskStr.length() == 0)
			return task;
		
		// first check for a date eg. 1 Jan 2008
		TaskDate td = extractDateFromString(taskStr);
		if (td != null) {
			taskStr = td.task;
			task.setDueDate(td.date);
		}
				
		// the final string that constitutes the new task name
		StringBuffer sb = new StringBuffer();
		
		// Splits on single whitespace characters, so doubled spaces yield empty tokens that are
		// kept in the name.
		String[] result = taskStr.split("[\\s]");
		for (int x=0; x<result.length; x++) {
			// get priority - prefixed by the priority prefix and matching the priority pattern
			if (prefixPriority != null && result[x].startsWith(prefixPriority)
					 && result[x].matches(priorityPattern))
			{
				// Assumes each prefix is exactly one character.
				String priority = result[x].substring(1, result[x].length());
				task.setPriority(priority);
				continue;
			}
			if (prefixTaskGroup != null && result[x].startsWith(prefixTaskGroup))
			{				
				String _group = result[x].substring(1, result[x].length());
				// cached task group cannot have spaces?
				// so we replace all _ in task group to be spaces
				String group = _group.replace('_', ' ');
				
				// we check the cache to see if it's a valid task group
				if (cachedTaskGroups.containsValue(group)) {
					task.setTaskGroup(group);
					task.setTaskGroupId(cachedTaskGroups.getIdForItem(group));
					continue;
				}
				else if (cachedTaskGroups.containsValue(_group)) {
					task.setTaskGroup(_group);
					task.setTaskGroupId(cachedTaskGroups.getIdForItem(_group));
					continue;
				}
			}
			if (prefixContext != null && result[x].startsWith(prefixContext))
			{
				String _context = result[x].substring(1, result[x].length());
				// cached context cannot have spaces?
				// so we replace all _ in context to be spaces
				String context = _context.replace('_', ' ');
				
				// we check the cache to see if it's a valid context
				if (cachedContexts.containsValue(context)) {
					task.setContext(context);
					task.setContextId(cachedContexts.getIdForItem(context));
					continue;
				}
				else if (cachedContexts.containsValue(_context)) {
					task.setContext(_context);
					task.setContextId(cachedContexts.getIdForItem(_context));
					continue;
				}
			}
			// unknown task groups and contexts are handled like any other word
			if (prefixTag != null && result[x].startsWith(prefixTag))
			{
				String tag = result[x].substring(1, result[x].length());
				task.addTag(tag);					
			}
			// relative day names are only used when no explicit date was found
			else if (prefixDate != null && td == null) {
                // The caret accepted here comes from the day patterns; prefixDate is only tested
                // for null. If several day words appear, the last one sets the due date.
                int dueIn = daysFromToday(result[x]);
                if(dueIn != ERRORCODE) {
                    Date dueDate = getRelativeDueDate(dueIn);
                    task.setDueDate(dueDate);
                    if (x != 0 && result[x-1].equalsIgnoreCase("on")) {
                        // sb holds the previous word plus its trailing space, so "on " is 3
                        // characters and "due " is 4. For example, "call mom on friday" leaves
                        // "call mom ".
                        sb.setLength(sb.length() - 3);
                    }
                    if (x != 0 && result[x-1].equalsIgnoreCase("due")) {
                        sb.setLength(sb.length() - 4);
                    }
                }
                else {
                    sb.append(result[x]).append(" ");
                }
			}
			else {
				// we want to keep the raw string				
				sb.append(result[x]).append(" ");
			}					
		}
				
		// remove trailing space when appending to buffer
		while (sb.length() > 0 && sb.charAt(sb.length()-1) == ' ')
			sb.setLength(sb.length()-1);

		task.setName(sb.toString());
		
		return task;
	}

	/**
	 * This fills in a Task object with information it finds in a string,
	 * using the default prefixes ! for priority, + for task group, @ for context,
	 * # for tags and ^ for dates.
	 * Finds a priority, a task group, a context, tags and a date.
	 * Impossible to enter a date that is also a priority, task group, context, or tag.
	 * e.g. 1 July 2010 will always be treated as a single string
	 * 
	 */
	public static Task createSmartTask(String taskStr, Task task,
			ListCache cachedTaskGroups, ListCache cachedContexts) throws TaskApiException {
		// Priorities are the digits 1 to 5, stored without the "!".
		return createSmartTask(taskStr, task, "!", "!([1-5])", "+", "@", "#", "^", cachedTaskGroups, cachedContexts);
	}

}
