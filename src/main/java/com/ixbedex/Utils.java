/*
 * Turns task date strings into short relative labels for display, each measured against a
 * reference day. Each status method parses its input with one of the shared static formats and
 * cuts the time to local midnight through the Date(year, month, day) constructor. It then tests
 * exact one-day offsets before falling back to a Calendar week-of-year comparison. The due, set
 * and upcoming methods expect the caller's currentDate to already be a local midnight, since they
 * compare with equals and millisecond arithmetic; the near-day and diary methods build today's
 * midnight themselves.
 */
package com.ixbedex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils 
{
	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000. Tomorrow and yesterday are found by
	 * adding it to or subtracting it from a midnight value, and "within a week" by comparing
	 * against seven times it.
	 */
	public static final long NEXT_DAY = 24*60*60*1000;
	/**
	 * Input format for task dates, e.g. 2014-07-11T09:30:00; callers discard the parsed time part.
	 */
	public static DateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Output as weekday - day month, e.g. "Friday - 11 July"; the next two formats give each part
	 * alone.
	 */
	public static DateFormat upCommingDateFullFormat = new SimpleDateFormat("EEEE - dd MMMM");
	public static DateFormat dayDateFullFormat = new SimpleDateFormat("EEEE");
	public static DateFormat upCommingDatelFormat = new SimpleDateFormat(" - dd MMMM");
	/**
	 * Diary dates in day/month/year order, used only by getDiaryDate.
	 */
	static SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");     
	
	
   /**
    * Copies in 1024-byte chunks until read returns -1. A failed read or write ends the copy and is
    * passed on as an IOException; neither stream is closed here.
    */
   public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              // read may fill fewer than 1024 bytes, so only count bytes are written on each pass.
              int count=is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){ throw new IOException(ex); }
    }
	
	/**
	 * return the due status of task "DUE TODAY", "DUE YESTERDAY" , "DUE TOMORROW", "DUE THIS <day>",
	 *  "DUE NEXT <day>", "DUE LAST <day>", "DUE LATER", "DUE EARLIER"
	 * @param currentDate
	 * @param taskduedate
	 * @return due date status
	 */
	public static String getDueStatus(Date currentDate, String taskduedate){
		String dueDateStatus = "";
		try
		{
		
			// A string that does not fit fullDateFormat goes to the catch and yields DUE EARLIER.
			Date dueDate = fullDateFormat.parse(taskduedate);
			// Rebuilding from year, month and day drops the time, so a task due at 18:00 today
			// equals a midnight currentDate.
			dueDate = new Date(dueDate.getYear(),dueDate.getMonth(),dueDate.getDate());
			// equals compares milliseconds, so currentDate must hold exactly midnight for this
			// branch and the next two to match.
			if(dueDate.equals(currentDate)){
				dueDateStatus = "DUE TODAY";
			}else if(dueDate.getTime() == currentDate.getTime()-NEXT_DAY){
				dueDateStatus = "DUE YESTERDAY";		
			}else if(dueDate.getTime() == currentDate.getTime()+NEXT_DAY){			
				dueDateStatus = "DUE TOMORROW";
			}else if(dueDate.getTime() > currentDate.getTime()+7*NEXT_DAY){
				dueDateStatus = "DUE LATER";
			}else{
				java.util.Calendar calCurrnDate = java.util.Calendar.getInstance();
				calCurrnDate.setTimeInMillis(currentDate.getTime());	
				// Weeks run Monday to Sunday here, and WEEK_OF_YEAR is read with that setting; the
				// getWeekYear check keeps equal week numbers from different years apart.
				calCurrnDate.setFirstDayOfWeek(Calendar.MONDAY);
				java.util.Calendar calDueDate = java.util.Calendar.getInstance();
				calDueDate.setTimeInMillis(dueDate.getTime());	
				calDueDate.setFirstDayOfWeek(Calendar.MONDAY);
				
				long nextDateDiff = calDueDate.getTimeInMillis() - calCurrnDate.getTimeInMillis();
				long lastDateDiff = calCurrnDate.getTimeInMillis() - calDueDate.getTimeInMillis();
				int dueWeek = calDueDate.get(java.util.Calendar.WEEK_OF_YEAR);
				int currentWeek = calCurrnDate.get(java.util.Calendar.WEEK_OF_YEAR);
				if(dueWeek == currentWeek && calCurrnDate.getWeekYear() == calDueDate.getWeekYear()){

					// Sunday closes a Monday-first week, so a Sunday in the current week is
					// labelled LAST: on a Wednesday, a task due that coming Sunday reads "DUE LAST
					// Sunday".
					if(calDueDate.get(java.util.Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					{
						dueDateStatus = "DUE LAST " + dayDateFullFormat.format(dueDate.getTime());
					}
					else
					{
						dueDateStatus = "DUE THIS " + dayDateFullFormat.format(dueDate.getTime());
					}
				}else{
					// Outside the current week, future dates (all within seven days by now) are
					// NEXT, so on a Friday a task due the following Tuesday reads "DUE NEXT
					// Tuesday". Past dates up to seven days back are LAST and older ones EARLIER.
					if(nextDateDiff > 0 && nextDateDiff <= 7*NEXT_DAY){
						dueDateStatus = "DUE NEXT " + dayDateFullFormat.format(dueDate.getTime());
					}else if(lastDateDiff <= 7*NEXT_DAY){
						dueDateStatus = "DUE LAST " + dayDateFullFormat.format(dueDate.getTime());
					}else{
						dueDateStatus = "DUE EARLIER";
					}
				}
				
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
			return "DUE EARLIER";
		}
		return dueDateStatus;
	}
	
	
	
	/**
	 * return the set status of task "SET TODAY", "SET YESTERDAY" , "SET TOMORROW", "SET THIS <day>",
	 *  "SET NEXT <day>", "SET LAST <day>", "SET LATER", "SET EARLIER"
	 * @param currentDate
	 * @param tasksetdate
	 * @return set date status
	 */
	public static String getSetStatus(Date currentDate, String tasksetdate){
		String dueDateStatus = "";
		try
		{
		
			// Same steps as getDueStatus with SET in place of DUE; a parse failure returns SET
			// EARLIER.
			Date dueDate = fullDateFormat.parse(tasksetdate);
			dueDate = new Date(dueDate.getYear(),dueDate.getMonth(),dueDate.getDate());
			if(dueDate.equals(currentDate)){
				dueDateStatus = "SET TODAY";
			}else if(dueDate.getTime() == currentDate.getTime()-NEXT_DAY){
				dueDateStatus = "SET YESTERDAY";		
			}else if(dueDate.getTime() == currentDate.getTime()+NEXT_DAY){			
				dueDateStatus = "SET TOMORROW";
			}else if(dueDate.getTime() > currentDate.getTime()+7*NEXT_DAY){
				dueDateStatus = "SET LATER";
			}else{
				java.util.Calendar calCurrnDate = java.util.Calendar.getInstance();
				calCurrnDate.setTimeInMillis(currentDate.getTime());	
				calCurrnDate.setFirstDayOfWeek(Calendar.MONDAY);
				java.util.Calendar calDueDate = java.util.Calendar.getInstance();
				calDueDate.setTimeInMillis(dueDate.getTime());	
				calDueDate.setFirstDayOfWeek(Calendar.MONDAY);
				
				long nextDateDiff = calDueDate.getTimeInMillis() - calCurrnDate.getTimeInMillis();
				long lastDateDiff = calCurrnDate.getTimeInMillis() - calDueDate.getTimeInMillis();
				int dueWeek = calDueDate.get(java.util.Calendar.WEEK_OF_YEAR);
				int currentWeek = calCurrnDate.get(java.util.Calendar.WEEK_OF_YEAR);
				
				if(dueWeek == currentWeek && calCurrnDate.getWeekYear() == calDueDate.getWeekYear()){
					
					if(calDueDate.get(java.util.Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					{
						dueDateStatus = "SET LAST " + dayDateFullFormat.format(dueDate.getTime());
					}
					else
					{
						dueDateStatus = "SET THIS " + dayDateFullFormat.format(dueDate.getTime());
					}
				}else{
					if(nextDateDiff > 0 && nextDateDiff <= 7*NEXT_DAY){
						dueDateStatus = "SET NEXT " + dayDateFullFormat.format(dueDate.getTime());
					}else if(lastDateDiff <= 7*NEXT_DAY){
						dueDateStatus = "SET LAST " + dayDateFullFormat.format(dueDate.getTime());
					}else{
						dueDateStatus = "SET EARLIER";
					}
				}
			}
						
			
		} catch (ParseException e) {
			e.printStackTrace();
			return "SET EARLIER";
		}
		return dueDateStatus;
	}
	
	
	/**
	 * Return the task upcomming in this week "Today", "Tomorrow - 11 July", "This Friday", "Next Sunday - 13 July",
	 * "Last Monday - 07 July", "Wednesday - 12 July"
	 * @param currentDate
	 * @param startdate
	 * @return
	 */
	public static String getUpcommingNearDayStatus(Date currentDate, String startdate){
		try
		{
			// Null or blank input yields an empty string. Unparseable input is returned unchanged,
			// because the catch leaves startdate as it was given.
			if(startdate == null || startdate.trim().length() == 0)
				return "";
			else
			{
				Date startDate = fullDateFormat.parse(startdate);
			
				Date strtDate = new Date(startDate.getYear(),startDate.getMonth(),startDate.getDate());
					
				if(strtDate.equals(currentDate)){
					startdate = "Today";
				}else if(strtDate.getTime() == currentDate.getTime()+NEXT_DAY){			
					// upCommingDatelFormat begins with " - ", giving e.g. "Tomorrow - 11 July".
					startdate = "Tomorrow " +upCommingDatelFormat.format(strtDate.getTime());
				}else{
					// Unlike the due and set methods, the first day of the week stays at the
					// default locale's, so which days share a week depends on the locale.
					java.util.Calendar calCurrnDate = java.util.Calendar.getInstance();
					calCurrnDate.setTimeInMillis(currentDate.getTime());	
					
					java.util.Calendar calDueDate = java.util.Calendar.getInstance();
					calDueDate.setTimeInMillis(strtDate.getTime());				
					
					long nextDateDiff = calDueDate.getTimeInMillis() - calCurrnDate.getTimeInMillis();
					long lastDateDiff = calCurrnDate.getTimeInMillis() - calDueDate.getTimeInMillis();
					int dueWeek = calDueDate.get(java.util.Calendar.WEEK_OF_YEAR);
					int currentWeek = calCurrnDate.get(java.util.Calendar.WEEK_OF_YEAR);
					
					if(dueWeek == currentWeek && calCurrnDate.getWeekYear() == calDueDate.getWeekYear()){
						if(calDueDate.get(java.util.Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
							startdate = "Last " + dayDateFullFormat.format(strtDate.getTime());
						}else{
							startdate = "This " + dayDateFullFormat.format(strtDate.getTime());
						}
					}else{
						if(nextDateDiff > 0 && nextDateDiff <= 7*NEXT_DAY){
							startdate = "Next " + upCommingDateFullFormat.format(strtDate.getTime());
						}else if(lastDateDiff > 0 && lastDateDiff <= 7*NEXT_DAY){
							startdate = "Last " + upCommingDateFullFormat.format(strtDate.getTime());
						}else{
							startdate =  upCommingDateFullFormat.format(strtDate.getTime());
						}
					}
				}
			}				
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return startdate;
		
	}
	
	
	/**
	 * Return the task upcomming near today "Today", "Tomorrow - 11 July", "Next Sunday - 13 July",
	 * otherwise "Wednesday - 12 July"
	 * @param strtDate
	 * @return
	 */
	public static String getNearDayStatus(Date strtDate){
		String startdate = "";
		try
		{
			strtDate = new Date(strtDate.getYear(),strtDate.getMonth(),strtDate.getDate());
			// Today's midnight is computed here rather than passed in, so the result depends on
			// the device clock and default time zone.
			Date currentDate = new Date(System.currentTimeMillis());
			currentDate = new Date(currentDate.getYear(),currentDate.getMonth(),currentDate.getDate());
			
			if(strtDate.equals(currentDate))
			{
				startdate = "Today";
				return startdate;				
			}
			else if(strtDate.getTime() == currentDate.getTime()+NEXT_DAY)
			{			
				startdate = "Tomorrow " + upCommingDatelFormat.format(strtDate.getTime());
				return startdate;
			}
			else
			{
				java.util.Calendar calCurrnDate = java.util.Calendar.getInstance();
				calCurrnDate.setTimeInMillis(currentDate.getTime());	
										
				java.util.Calendar calDueDate = java.util.Calendar.getInstance();
				// Shifting the start back seven days and finding it in the current week means the
				// start lies in the following week. For example, today is a Wednesday and the
				// start is the next Monday: shifted back, it lands on this week's Monday, so the
				// label is "Next Monday - 14 July".
				calDueDate.setTimeInMillis(strtDate.getTime()-7*NEXT_DAY);				
					
				int dueWeek = calDueDate.get(java.util.Calendar.WEEK_OF_YEAR);
				int currentWeek = calCurrnDate.get(java.util.Calendar.WEEK_OF_YEAR);
				
				if(currentWeek == dueWeek && calCurrnDate.getWeekYear() == calDueDate.getWeekYear())
				{
					startdate = "Next " + upCommingDateFullFormat.format(strtDate.getTime());
					return startdate;					
				}
			}				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for any date that matched no earlier branch and after any caught exception,
		// giving the plain weekday - day month form.
		return upCommingDateFullFormat.format(strtDate.getTime());
	}
	
	
	/**
	 * Return "Today" when the given dd/MM/yyyy date is today, otherwise the given date string
	 * @param strtDate
	 * @return
	 */
	public static String getDiaryDate(String strtDate){
		Date date;
		try
		{
			// Unparseable input is caught and returned unchanged, as is any date other than today.
			date = formatter.parse(strtDate);
			date = new Date(date.getYear(),date.getMonth(),date.getDate());
			Date currentDate = new Date(System.currentTimeMillis());
			currentDate = new Date(currentDate.getYear(),currentDate.getMonth(),currentDate.getDate());
			
			if(date.equals(currentDate))
			{
				strtDate = "Today";				
			}		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strtDate;
	}

	
	/**
	 * Returns true only when the due date's day is strictly before currentDate. The time of day is
	 * dropped first, so a task due earlier today does not count as passed. Null, blank or
	 * unparseable input gives false.
	 */
	public static boolean isDueDatePassed(Date currentDate, String taskduedate){
		try
		{
			if(taskduedate == null || taskduedate.trim().length() == 0)
				return false;
			else
			{
				Date dueDate = fullDateFormat.parse(taskduedate);
				
				dueDate = new Date(dueDate.getYear(),dueDate.getMonth(),dueDate.getDate());
				
				if(dueDate.before(currentDate))
				{
					return true;
				}				
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;		
	}

}
