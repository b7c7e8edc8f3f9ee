/*
 * Prints today's weekday as a number counted from Monday.
 */
package Test;

import java.util.Calendar;

public class dttsest
{

	public static void main(String[] args)
	{
		Calendar cal = Calendar.getInstance();
		// Monday is 1 and Sunday is 7
		String ThisDayIndicator = cal.get(Calendar.DAY_OF_WEEK) - 1 == 0 ? "7" : cal.get(Calendar.DAY_OF_WEEK) - 1 + "";
		System.out.println(ThisDayIndicator);
	}
}
