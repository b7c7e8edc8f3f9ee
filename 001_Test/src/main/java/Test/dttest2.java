/*
 * Parses a short month name with a MMMM pattern; when parsing, SimpleDateFormat accepts either
 * form, using the default locale.
 */
package Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class dttest2
{

	public static void main(String[] args) throws ParseException
	{
		String ds = "Sep 27 2013";
		Date date = new SimpleDateFormat("MMMM d yyyy").parse(ds);
		System.out.println(date);
	}
}
