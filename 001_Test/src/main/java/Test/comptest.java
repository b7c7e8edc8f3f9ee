/*
 * Prints 4: the strings first differ at '7' versus '3', and String.compareTo returns the
 * difference between those characters.
 */
package Test;

public class comptest
{

	public static void main(String[] args)
	{
		System.out.println("2013-06-71".compareTo("2013-06-31"));

	}

}
