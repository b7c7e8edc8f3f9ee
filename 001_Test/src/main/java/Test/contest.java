/*
 * Masks an account number's first seven digits with a regex, which prints XXXXXXX000001, and
 * prints the result of Utils.maskAccount beside it.
 */
package Test;

import com.rallenex.Moonlight.Core.Utils;

public class contest
{
	public static void main(String[] args) throws Exception
	{
		String Account = "0100000000001";
		String regEx = "^\\d\\d\\d\\d\\d\\d\\d";
		String replaceAll = Account.replaceAll(regEx, "XXXXXXX");
		System.out.println(replaceAll);
		System.out.println(Utils.maskAccount(Account, "70"));
	}
}
