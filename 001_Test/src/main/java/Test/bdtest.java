/*
 * Starts the service controller in its setup order and fetches a one-row result from a literal
 * select. It moves onto that row before passing the result to the birthday alerts service.
 */
package Test;

import Control.ServiceControl;

import javax.sql.rowset.CachedRowSet;

public class bdtest
{

	public static void main(String[] args) throws Exception 
	{
		ServiceControl c = new ServiceControl(null);
		c.InitializeController();
		c.ReloadSettings();
		c.CreateServices();
		CachedRowSet GetDbResult = c.getDbResult("select 'Jane Doe' as CustomerName, '0700000000' as PhoneNo, '3333333' as CouponNo ");
		GetDbResult.next();
		c.birthdayAlertsService.processBirthdayFromEquinoxData(GetDbResult);
	}

}
