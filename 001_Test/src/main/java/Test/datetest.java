/*
 * Tries commons-lang date helpers: it truncates today to midnight and compares it with a parsed
 * date, then truncates to the first day of the month.
 */
package Test;

import com.rallenex.Moonlight.Core.Utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class datetest
{
	public static void main(String[] args) throws InterruptedException 
	{
		Date txTime = Utils.getDateFromString(StringUtils.trim("16/10/2015"), "dd/MM/yyyy");	
		Date date = new Date();
		System.out.println(date);
		date = DateUtils.truncate(date,Calendar.DATE);
		System.out.println(date);
		System.out.println(date.after(txTime));
		date = DateUtils.truncate(date,Calendar.MONTH);
		System.out.println(date);
		// Two days before the first of the month is the previous month's second-last day;
		// DAY_OF_WEEK prints 1 for Sunday through 7 for Saturday.
		date=DateUtils.addDays(date, -2);
		System.out.println(DateUtils.toCalendar(date).get(Calendar.DAY_OF_WEEK));
		System.out.println(DateUtils.truncate(new Date(), Calendar.DATE));
	}
}
