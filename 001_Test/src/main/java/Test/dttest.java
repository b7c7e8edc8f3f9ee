/*
 * Builds a service controller and an email service, then prints what Utils.getNextTimeSlot returns
 * for the two given times of day.
 */
package Test;

import Control.ServiceControl;

import com.rallenex.Moonlight.Core.MoonlightContext;
import com.rallenex.Moonlight.Core.Utils;
import com.rallenex.Moonlight.Services.EMAILService;

public class dttest
{

	public static void main(String[] args) throws Exception
	{
		ServiceControl controller = new ServiceControl(null);
		EMAILService email = new EMAILService(new MoonlightContext(), null);
		System.out.println(Utils.getNextTimeSlot("23:59:59", "08:00:00"));

	}

}
