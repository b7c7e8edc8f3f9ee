package Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class dttsest
{

	public static void main(String[] args)
	{
		SimpleDateFormat sdfDAY = new SimpleDateFormat("E");
		Date Today = new Date();
		Calendar cal = Calendar.getInstance();
		// Monday is 1 and Sunday is 7
		String ThisDayIndicator = cal.get(Calendar.DAY_OF_WEEK) - 1 == 0 ? "7" : cal.get(Calendar.DAY_OF_WEEK) - 1 + "";
		System.out.println(ThisDayIndicator);
	}
}
