/*
 * Prints formatAmount applied to a string with a trailing letter, and an account built from a
 * dash-separated string.
 */
package Test;

import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.Services.CairoBankIntegration;

public class tt {

        public static void main(String[] argv)
        {
            System.out.println(Utils.formatAmount("780000.05h"));
            System.out.println( CairoBankIntegration.buildAccountFromComponents("1-16580-101-1-1"));
        }
}
