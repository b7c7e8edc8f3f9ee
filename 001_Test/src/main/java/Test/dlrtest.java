/*
 * Initializes the service controller and prints its DELIVERYREPORTSERVICE setting to show which
 * configuration was loaded.
 */
package Test;

import Control.ServiceControl;

public class dlrtest
{
	public static void main(String[] args) throws Exception
	{
		ServiceControl c = new ServiceControl(null);
		c.InitializeController();
		System.out.println(c.getContext().getSystemProperties().getProperty("DELIVERYREPORTSERVICE"));
	}
}
